/*
 * Runs a server action for a task, first asking the server whether the action needs the user's
 * password confirmed. ActionManager wraps an ActionPerformer, which sends the actual request.
 * PerformActionWithPasswordCheck either calls PerformAction at once or runs a
 * PasswordConfirmationChecker. That checker's callback either performs the action or opens
 * PasswordConfirmationDlg. On the dialog path, the manager is stored in the application map under
 * ActionManagerKey and the performer is switched to use the identity cookie, both before the
 * dialog starts.
 */
package com.sollenor.tasks2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sollenor.tasks2.PasswordConfirmation.Models.DlxPasswdConfirmationRequest;
import com.sollenor.tasks2.PasswordConfirmation.Models.DlxPasswdConfirmationResult;
import com.sollenor.tasks2.PasswordConfirmation.PasswordConfirmationChecker;
import com.sollenor.tasks2.PasswordConfirmation.PasswordConfirmationDlg;
import com.sollenor.tasks2.Wrappers.DlxAction;
import com.sollenor.tasks2.Wrappers.DlxObject;
import com.sollenor.tasks2.utils.ServerVersionUtils;

import org.apache.http.auth.NTCredentials;

public class ActionManager {
	public static final String ActionManagerKey = "ActionManagerKey";
	
	private ActionPerformer mActionPerformer;
	private DlxAction mAction;
	private DlxObject mTask;
	
	public ActionManager(ActionPerformer actionPerformer, DlxAction action, DlxObject task) {
		mActionPerformer = actionPerformer;
		mAction = action;
		mTask = task;
	}
	
	public ActionManager(DlxObject parentObject, ActionDispatcher.ActionType actionType, Context context, NTCredentials credentials, 
			IAsyncTaskListener<AsyncTaskResult<DlxObject>> listener, String inProgressMessage, DlxAction action, DlxObject task) {
		this(new ActionPerformer(parentObject, actionType, context, credentials, listener, inProgressMessage), action, task);
	}
	
	public void PerformActionWithPasswordCheck() {
		// The check is skipped, and the action is sent directly, when the server version does not
		// support password confirmation or when the task requires a signature.
		if (!ServerVersionUtils.isActionPasswordConfirmationSupported(getServerVersion()) || mTask.RequireSignature) {
			PerformAction();	
			return;
		}
		
		// Kept in a local so the anonymous listener can hand this manager to the application map.
		final ActionManager manager = this;
		
		PasswordConfirmationChecker checker = new PasswordConfirmationChecker(mActionPerformer.getContext(), new IAsyncTaskListener<AsyncTaskResult<DlxPasswdConfirmationResult>>() {
			
			@Override
			public void OnAsyncTaskComplete(AsyncTaskResult<DlxPasswdConfirmationResult> result) {
				DlxPasswdConfirmationResult confirmationResult = result.GetResult();
				
				if (confirmationResult.isNeedPasswdConfirmation()) {
					Intent intent = new Intent(mActionPerformer.getContext(), PasswordConfirmationDlg.class);
					intent.putExtra("DLX_ACTION", confirmationResult.getActionID());
					// The dialog gets the action ID from the server's answer, but the object ID
					// from mAction.
					intent.putExtra("DLX_OBJECT_ID", manager.mAction.ObjectID);
					
					// Set before the dialog opens so that the performer's later request adds the
					// identity cookie.
					mActionPerformer.setUseIdentityCookie(true);
					
					// the confirmation dialog picks this manager up from the application map
					GetApp().AddToMap(ActionManagerKey, manager);
					((Activity) mActionPerformer.getContext()).startActivityForResult(intent, 0);
				} else {
					PerformAction();
				}
			}
		}, mActionPerformer.getCredentials());
		
		// The check carries the action name, the action's object ID and the task's ID.
		DlxPasswdConfirmationRequest request = new DlxPasswdConfirmationRequest();
		request.setActionName(mAction.ActionName);
		request.setObjectID(mAction.ObjectID);
		request.setTaskID(mTask.ObjectID);
		
		checker.execute(request);
	}
	
	public void PerformAction() {
		PerformAction(mAction);
	}
	
	private void PerformAction(DlxAction action) {
		// Stamps the task's ID on the action before sending, so callers need not set TaskID
		// themselves.
		action.TaskID = mTask.ObjectID;
		mActionPerformer.execute(action);
	}
	
	private int getServerVersion() {
		return GetApp().getServerVersion();
	}
	
	private DlxApplication GetApp() {
		// Requires the performer's context to be an Activity, or this cast fails.
		return ((DlxApplication) ((Activity) mActionPerformer.getContext()).getApplication());
	}
	
	public DlxAction GetActionParam() {
		return mAction;
	}
}
