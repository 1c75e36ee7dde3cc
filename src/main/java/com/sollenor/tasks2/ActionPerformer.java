/*
 * Sends one action to the server's REST Action endpoint in the background, behind a non-cancelable
 * progress dialog, and hands the outcome to a listener on the UI thread. A performer is built
 * around one of two inputs. With a parent object, that object receives the server's parsed reply.
 * With a task-and-document pair for ObjectSave, it sends a task save and then a document save or
 * check-in over the same client. Exceptions thrown during the requests come back as an
 * AsyncTaskResult carrying the exception.
 */
package com.sollenor.tasks2;

import android.app.ProgressDialog;
import android.content.Context;

import com.sollenor.tasks2.Wrappers.DlxAction;
import com.sollenor.tasks2.Wrappers.DlxMultiObject;
import com.sollenor.tasks2.Wrappers.DlxObject;
import com.sollenor.tasks2.Wrappers.DlxPerformActionResponse;
import com.sollenor.tasks2.rest.RequestMethod;
import com.sollenor.tasks2.rest.RestClient;
import com.google.gson.Gson;

import org.apache.http.auth.NTCredentials;

public class ActionPerformer extends BaseAsyncLoader<DlxAction, DlxObject> {
	private Context mContext;
	private NTCredentials mCredentials;
	private IAsyncTaskListener<AsyncTaskResult<DlxObject>> mListener;
	private ProgressDialog mDialog;
	private String mInProgressMessage;
	private ActionDispatcher.ActionType mActionType;
	private DlxObject mDlxObject;
	private DlxMultiObject mDlxMultiObject;
	
	/**
	 * Used for ObjectSave; mDlxObject stays null, so the listener receives a result holding no
	 * object.
	 */
	public ActionPerformer(DlxMultiObject dlxMultiObject, ActionDispatcher.ActionType actionType, Context context, NTCredentials credentials, 
			IAsyncTaskListener<AsyncTaskResult<DlxObject>> listener, String inProgressMessage) {
		super(context, listener, credentials);
		
		mInProgressMessage = "";
		mDlxObject = null;
		this.mDlxMultiObject = null;
		this.mDlxMultiObject = dlxMultiObject;
		mActionType = actionType;
		mContext = context;
		mCredentials = credentials;
		mListener = listener;
		mInProgressMessage = inProgressMessage;
	}
	
	/**
	 * Used for other action types; the parent object gets PerformActionResponse filled in when the
	 * server reply is parsed.
	 */
	public ActionPerformer(DlxObject parentObject, ActionDispatcher.ActionType actionType, Context context, NTCredentials credentials, 
			IAsyncTaskListener<AsyncTaskResult<DlxObject>> listener, String inProgressMessage) {
		super(context, listener, credentials);
		
		mInProgressMessage = "";
		mDlxObject = null;
		mDlxMultiObject = null;
		mDlxObject = parentObject;
		mActionType = actionType;
		mContext = context;
		mCredentials = credentials;
		mListener = listener;
		mInProgressMessage = inProgressMessage;
	}

	@Override
	protected void onPreExecute() {
		mDialog = new ProgressDialog(mContext);
		mDialog.setMessage(mInProgressMessage + "...");
		mDialog.setIndeterminate(true);
		mDialog.setCancelable(false);
		mDialog.show();
	}

	@Override
	protected String ServerUrlEnd() {
		return "/WebServices/RESTService.svc/Action";
	}

	@Override
	protected AsyncTaskResult<DlxObject> doInBackground(DlxAction... params) {
		Gson gson = new Gson();
		DlxAction action = null;
		
		// Only the first parameter is used, and for ObjectSave it is replaced below.
		if (params != null) {
			action = params[0];
		}
	
		String serviceURL = SettingsManager.GetServerURL(mContext);
		serviceURL += ServerUrlEnd();
		RequestMethod actionMethod = RequestMethod.POST;
		String actionData;
		
		// ObjectSave needs the multi-object constructor, since mDlxMultiObject.Task is read here,
		// before the try block.
		if (mActionType == ActionDispatcher.ActionType.ObjectSave) {
			action = new DlxAction();
			action.ObjectID = mDlxMultiObject.Task.ObjectID;
			action.ObjectData = mDlxMultiObject.Task;
			action.ActionName = "Action.Task.Save";
			actionData = gson.toJson(action);
		} else {
			actionData = gson.toJson(action);	
		}

		RestClient rest = new RestClient(serviceURL);		
		rest.AddHeader("Content-type", "application/json; charset=utf-8");		
		rest.SetCredentials(mCredentials);
		rest.SetData(actionData);
		
		// mUseIdentityCookie is set through setUseIdentityCookie, which ActionManager calls before
		// showing a password confirmation.
		if (mUseIdentityCookie) {
			SetIdentityCookie(rest);
		}

		try {
			rest.Execute(actionMethod);
			
			// The reply is parsed only above a server version threshold, on HTTP 200, and when a
			// parent object was given; otherwise the object is returned unchanged.
			if (getServerVersion() > 756 && rest.getResponseCode() == 200 && mDlxObject != null) {
				mDlxObject.PerformActionResponse = gson.fromJson(rest.getResponse(), DlxPerformActionResponse.class);
			}
			
			// saving a task also saves (or checks in) its document
			if (mActionType == ActionDispatcher.ActionType.ObjectSave && mDlxMultiObject.Document != null) {				
				action = new DlxAction();
				action.ObjectID = mDlxMultiObject.Document.ObjectID;
				action.ObjectData = mDlxMultiObject.Document;
				action.ActionName = "Action.Document.Save";
				
				// The name becomes CheckIn if any allowed action matches action.document.checkin,
				// ignoring case; otherwise it stays Save.
				for (String actionEl : mDlxMultiObject.Document.AllowedActions) {
					if (actionEl.equalsIgnoreCase("action.document.checkin")) {
						action.ActionName = "Action.Document.CheckIn";
					}
				}
				
				// Reuses the same client, headers and credentials for the document request.
				rest.SetData(gson.toJson(action));
				rest.Execute(actionMethod);
			
			}
	
		} catch (Exception ex) {
			return new AsyncTaskResult<DlxObject>(ex);
		}

		// With the multi-object constructor this result holds null.
		return new AsyncTaskResult<DlxObject>(mDlxObject);
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<DlxObject> result) {
		if (mDialog != null) {
			mDialog.dismiss();
		}

		mListener.OnAsyncTaskComplete(result);
	}
	
	public NTCredentials getCredentials() {
		return mCredentials;
	}

	public Context getContext() {
		return mContext;
	}
}
