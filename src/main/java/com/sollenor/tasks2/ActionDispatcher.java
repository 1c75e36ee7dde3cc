/*
 * Turns a user's choice of task, document or resolution action into either a new screen (Sign,
 * ActionComment, DelegateTask, DelegateResolution) or a background server call through
 * ActionPerformer or ActionManager. Each Dispatch method first stores the action type in
 * mActionType. The background calls report back to this object's OnAsyncTaskComplete, which reads
 * that field to decide whether to reload, show a toast, open the task list, recreate or finish the
 * screen. The context is cast to Activity throughout, so it must be the activity that started the
 * dispatch.
 */
package com.sollenor.tasks2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.sollenor.tasks2.Wrappers.DlxAction;
import com.sollenor.tasks2.Wrappers.DlxMultiObject;
import com.sollenor.tasks2.Wrappers.DlxObject;
import com.sollenor.tasks2.Wrappers.DlxPrincipal;
import com.sollenor.tasks2.sign.Sign;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.auth.NTCredentials;

public class ActionDispatcher implements IAsyncTaskListener<AsyncTaskResult<DlxObject>>
{
	/**
	 * Used both as a Context and, by cast, as the Activity that starts screens and is reloaded or
	 * finished after a call completes.
	 */
	private Context mContext;
	private NTCredentials mCredentials;
	/**
	 * Written by every Dispatch method and read only in OnAsyncTaskComplete; a new dispatch before
	 * a pending call finishes changes how that call's result is handled.
	 */
	private ActionType mActionType;
	
	/**
	 * Set only by the three-argument constructor; it is passed to the Sign screen as DLX_PRINCIPAL
	 * and is null otherwise.
	 */
	private DlxPrincipal mCurrentPrincipal = null;

	public ActionDispatcher(Context context, NTCredentials credentials)
	{
		this.mContext = context;
		this.mCredentials = credentials;
	}

	public ActionDispatcher(Context context, NTCredentials credentials, DlxPrincipal operationPrincipal)
	{
		this.mContext = context;
		this.mCredentials = credentials;
		this.mCurrentPrincipal = operationPrincipal;
	}
	
	/**
	 * Handles only TaskComplete and ObjectSave; any other type stores mActionType and does nothing
	 * else.
	 */
	public void DispatchAction(DlxMultiObject multiObject, ActionType actionType, String completeAction)
	{
		this.mActionType = actionType;

		switch (actionType)
		{
		case TaskComplete:
			CompleteTask(multiObject, completeAction);
			break;
		case ObjectSave:
			SaveObject(multiObject);
			break;
		}
	}
	
	/**
	 * Handles only the checkout, checkin, undo-checkout and delegate types; taskPerformers is used
	 * only for delegation.
	 */
	public void DispatchAction(DlxObject dlxObject, ActionType actionType, String completeAction, String taskPerformers)
	{
		this.mActionType = actionType;
		
		switch(actionType)
		{
			case DocumentCheckout:
				CheckOutDocument(dlxObject);
				break;
			case DocumentCheckin:
				CheckInDocument(dlxObject);
				break;
			case DocumentUndoCheckout:
				UndoCheckOutDocument(dlxObject);
				break;
			case TaskDelegate:
				DelegateTask(dlxObject, taskPerformers);
				break;
		}
	}

	/**
	 * Chooses among four routes, checked in this order: no action name; a signature-required
	 * action that is not reject or abstain; a reject or abstain action; and any other named
	 * action.
	 */
	private void CompleteTask(DlxMultiObject multiObject, String completeAction)
	{
		String inProgressMessage = mContext.getString(R.string.completing_task);
		boolean isRejectOrAbstain = false;

		// determine if the action chosen is a "reject" or "abstain"
		if (StringUtils.containsIgnoreCase(completeAction, "reject") || StringUtils.containsIgnoreCase(completeAction, "abstain"))
		{
			isRejectOrAbstain = true;
		}

		// give options based on the action
		if (completeAction == null || completeAction.length() == 0)
		{
			// With no named action, the task itself is completed with "Action.Task.Complete",
			// going through the comment screen only when the task requires a comment.
			if (multiObject.Task.RequireComment == true)
			{
				PerformActionWithComment(multiObject.Task, 
										"Action.Task.Complete", 
										true, 
										mContext.getString( R.string.comment_required ), 
										mContext.getString(R.string.btn_complete), 
										mContext.getString(R.string.completing_task),
										null, 
										multiObject.Task);
			}
			else
			{
				PerformAction(inProgressMessage, multiObject.Task, ActionType.TaskComplete, "Action.Task.Complete", multiObject.Task);
			}
		}
		else if ((multiObject.Task.RequireSignature == true) && !isRejectOrAbstain)
		{
			// Signing happens in the Sign screen. It receives the document and version ids, the
			// task id, the comment rule, the principal and the document attachments.
			Intent intent = new Intent(mContext, Sign.class);
			intent.putExtra("DLX_OBJECT_ID", multiObject.Document.ObjectID);
			intent.putExtra("DLX_VERSION_ID", multiObject.Document.VersionID);
			intent.putExtra("DLX_COMPLETE_ACTION", completeAction);
			intent.putExtra("DLX_TASK_ID", multiObject.Task.ObjectID);
			intent.putExtra("DLX_REQUIRE_COMMENT", multiObject.Task.RequireComment);
			intent.putExtra("DLX_PRINCIPAL", mCurrentPrincipal);
			intent.putParcelableArrayListExtra("DLX_ATTACHMENTS", multiObject.Document.getAttachments(false));
			((Activity) mContext).startActivityForResult(intent, 0);
		}
		else if (isRejectOrAbstain)
		{
			// Only the id, action and task id are sent. ActionComment still demands a comment for
			// the ApproveReject and EndorseReject actions by name, while an abstain action can go
			// through without one because DLX_REQUIRE_COMMENT defaults to false.
			Intent i = new Intent(mContext, ActionComment.class);

			// send the complete action to the action comment dialog
			i.putExtra("DLX_OBJECT_ID", multiObject.Document.ObjectID);
			i.putExtra("DLX_COMPLETE_ACTION", completeAction);
			i.putExtra("DLX_TASK_ID", multiObject.Task.ObjectID);

			((Activity) mContext).startActivityForResult(i, 0);
		}
		else
		{
			// Passes the document, not the task, so DLX_OBJECT_ID is the document id, and
			// ActionComment picks its texts from the action name.
			PerformActionWithComment(multiObject.Document, 
									completeAction, 
									multiObject.Task.RequireComment, 
									null, 
									null, 
									null,
									null,
									multiObject.Task);
		}
	}

	/**
	 * Saves the whole multi-object; on success, OnAsyncTaskComplete reloads the screen outside
	 * edit mode.
	 */
	private void SaveObject(DlxMultiObject dlxMultiObject)
	{
		// get the in progress message
		String inProgressMessage = mContext.getString(R.string.object_saving);

		// run the action performer
		ActionPerformer actionPerformer =
			new ActionPerformer(dlxMultiObject, 
								ActionType.ObjectSave, 
								mContext, 
								mCredentials, 
								this, 
								inProgressMessage
								);

		// The cast makes the varargs array itself null; casting null to DlxAction instead would
		// pass a one-element array holding null.
		actionPerformer.execute((DlxAction[]) null);
	}

	/**
	 * Opens the delegation screen with the object id, principal id and performer list; any
	 * exception while building or starting the intent is shown in an ErrorDialog instead of
	 * propagating.
	 */
	private void DelegateTask(DlxObject dlxObject, String taskPerformers)
	{
		try
		{
			// create the intent and start activity
			Intent i = new Intent(mContext, DelegateTask.class);
			i.putExtra("DLX_OBJECT_ID", dlxObject.ObjectID);
			i.putExtra("DLX_PRINCIPAL_ID", dlxObject.PrincipalID);
			i.putExtra("DLX_TASK_PERFORMERS", taskPerformers);
			((Activity) mContext).startActivityForResult(i, 0);
		}
		catch (Exception ex)
		{
			ErrorDialog err = new ErrorDialog(mContext, ((Activity) mContext).getLayoutInflater());
			err.ShowError(ex);
		}
	}

	/**
	 * The performer is built with TaskComplete, but the callback is steered by mActionType, which
	 * DispatchAction set to DocumentCheckout, so success reloads the screen in edit mode.
	 */
	private void CheckOutDocument(DlxObject dlxObject)
	{
		String inProgressMessage = mContext.getString(R.string.checking_out_document);
		
		ActionPerformer actionPerformer =
			new ActionPerformer(dlxObject, 
								ActionType.TaskComplete, 
								mContext,
								mCredentials, 
								this, 
								inProgressMessage
								);

		// create a document action to check out the document
		DlxAction action = new DlxAction();
		action.ObjectID = dlxObject.ObjectID;
		action.ActionName = "Action.Document.CheckOut";
		actionPerformer.execute(action);
	}
	
	/**
	 * Unlike checkout, this also sends the object itself as ObjectData. After DocumentCheckin,
	 * OnAsyncTaskComplete opens TaskList when the caller is ObjectForm and otherwise finishes the
	 * screen.
	 */
	private void CheckInDocument(DlxObject dlxObject)
	{
		String inProgressMessage = mContext.getString(R.string.checking_in_document);
		
		ActionPerformer actionPerformer =
			new ActionPerformer(dlxObject, 
								ActionType.TaskComplete, 
								mContext,
								mCredentials, 
								this, 
								inProgressMessage
								);
		
		// create a document action to check in the document
		DlxAction action = new DlxAction();
		action.ObjectID = dlxObject.ObjectID;
		action.ActionName = "Action.Document.CheckIn";
		action.ObjectData = dlxObject;
		actionPerformer.execute(action);
	}
	
	/**
	 * Also sends the object as ObjectData. DocumentUndoCheckout makes OnAsyncTaskComplete reload
	 * the screen with edit mode off.
	 */
	private void UndoCheckOutDocument(DlxObject dlxObject)
	{
		String inProgressMessage = mContext.getString(R.string.undoing_check_out);
		
		ActionPerformer actionPerformer =
				new ActionPerformer(dlxObject, 
									ActionType.TaskComplete, 
									mContext,
									mCredentials, 
									this, 
									inProgressMessage
									);
		
		// create a document action to undo a document check out
		DlxAction action = new DlxAction();
		action.ObjectID = dlxObject.ObjectID;
		action.ActionName = "Action.Document.UndoCheckOut";
		action.ObjectData = dlxObject;
		actionPerformer.execute(action);
	}
	
	/**
	 * Errors are shown and the screen stays. For a result accepted by Helpers.AssertDlxObject, the
	 * branches are tried in order, so the type-specific reloads and the save toast come before the
	 * caller check. A ResolutionAccept started from ObjectForm therefore goes to TaskList rather
	 * than recreating the screen.
	 */
	public void OnAsyncTaskComplete(AsyncTaskResult<DlxObject> result)
	{
		// display the error if there is one.
		if (result.GetError() != null)
		{
			ErrorDialog err = new ErrorDialog(this.mContext, ((Activity)this.mContext).getLayoutInflater());
			err.ShowError(result.GetError());
		}
		else
		{
			// make sure the object returned isn't null or has an error message
			if (Helpers.AssertDlxObject(result.GetResult(), this.mContext) == true)
			{
				// get the context which called this class
				String parentName = "";
				// getCallingActivity is non-null only when this activity was started for a result;
				// the lower-cased class name is compared with "com.sollenor.tasks2.objectform"
				// below.
				if (((Activity) this.mContext).getCallingActivity() != null)
				{
					parentName = ((Activity) this.mContext).getCallingActivity().getClassName().toLowerCase();
				}

				// the document was checked out
				if (this.mActionType == ActionType.DocumentCheckout)
				{
					// reload the page using edit mode
					Intent i = ((Activity) this.mContext).getIntent();
					// Restarting with the activity's own intent keeps all its extras and changes
					// only DLX_EDIT_MODE; CLEAR_TOP removes any activities above it in the stack.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("DLX_EDIT_MODE", true);
					mContext.startActivity(i);
				}
				// the document check-out was undone
				else if (this.mActionType == ActionType.DocumentUndoCheckout
						|| this.mActionType == ActionType.ObjectSave)
				{
					// reload the page not using edit mode
					Intent i = ((Activity) this.mContext).getIntent();
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("DLX_EDIT_MODE", false);
					mContext.startActivity(i);
				}
				else if (this.mActionType == ActionType.DocumentSave
						|| this.mActionType == ActionType.TaskSave)
				{
					// Show a toast or something or not. Just don't end the activity.
					Toast.makeText(mContext, mContext.getString(R.string.save_complete), Toast.LENGTH_SHORT).show();
				}
				else if (parentName.equals("com.sollenor.tasks2.objectform"))
				{
					// go to the list of tasks as a result of selecting an action on
					// the object details.
					Intent intent = new Intent(this.mContext, TaskList.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					this.mContext.startActivity(intent);
				}
				else if ( this.mActionType == ActionType.ResolutionAccept )
				{
					( (Activity) this.mContext ).recreate();
				}
				else
				{
					// return to the calling page
					((Activity) this.mContext).finish();
				}
			}
		}
	}
	
	// actions for resolution tasks
	
	public void DispatchResolutionAction( DlxObject dlxObject, ActionType actionType )
	{
		// Stored before the switch so the server calls started by Accept and Complete report back
		// under a resolution type.
		mActionType = actionType;
		
		switch(actionType)
		{
			case ResolutionAccept:
				AcceptResolution(dlxObject);
				break;
			case ResolutionComplete:
				CompleteResolution(dlxObject);
				break;
			case ResolutionDelegate:
				// Performers come from the object itself here, unlike DelegateTask, which takes
				// them as a parameter.
				DelegateResolution(dlxObject, dlxObject.TaskPerformers);
				break;
			case ResolutionReject:
				RejectResolution(dlxObject);
				break;
		}	
		
	}
	
	private void AcceptResolution(DlxObject dlxObject)
	{
		PerformAction(
					  mContext.getString(R.string.accepting_resolution),
					  dlxObject, 
					  ActionType.ResolutionAccept, 
					  "Action.Task.Accept", 
					  dlxObject
					  );
	}
		
	/**
	 * The two conditions on one boolean cover every case: a required comment opens ActionComment,
	 * and otherwise the task is completed directly.
	 */
	private void CompleteResolution(DlxObject dlxObject)
	{
		if ( dlxObject.RequireComment == true )
			PerformActionWithComment(
									 dlxObject,
								     "Action.Task.Complete",
									 true,
									 mContext.getString(R.string.comment_required),
									 mContext.getString(R.string.btn_complete),
									 mContext.getString(R.string.completing_task),
								     null,
								     dlxObject
								);
		else if ( dlxObject.RequireComment == false )
			PerformAction(
						  mContext.getString(R.string.completing_task),
						  dlxObject,
						  ActionType.ResolutionComplete,
						  "Action.Task.Complete",
						  dlxObject
						  );
			 
	}
	
	/**
	 * Always goes through the comment screen with a mandatory comment, using the rejecting_task
	 * string as both title and in-progress message; exceptions while starting the screen are shown
	 * in an ErrorDialog.
	 */
	private void RejectResolution(DlxObject dlxObject)
	{
		
		try
		{
			PerformActionWithComment(
									 dlxObject,
									 "Action.Task.Reject",
									 true,
									 mContext.getString(R.string.comment_required),
									 mContext.getString(R.string.btn_reject_resolution),
									 mContext.getString(R.string.rejecting_task),
									 mContext.getString(R.string.rejecting_task),
									 dlxObject
									 );
		}
		catch(Exception ex)
        {
            ErrorDialog err = new ErrorDialog(mContext, ((Activity) mContext).getLayoutInflater());
            err.ShowError(ex);
        }	
	}
	
	/**
	 * Uses the ResolutionDelegate ordinal as the request code, so the value reaching the calling
	 * activity's onActivityResult depends on that constant's position in ActionType.
	 */
	private void DelegateResolution(DlxObject dlxObject, String taskPerformers)
	{
		try
        {
            // create the intent and start activity
            Intent i = new Intent(this.mContext, DelegateResolution.class);
            i.putExtra("DLX_OBJECT_ID", dlxObject.ObjectID);
            i.putExtra("DLX_PRINCIPAL_ID", dlxObject.PrincipalID);
            i.putExtra("DLX_TASK_PERFORMERS", taskPerformers);
            ((Activity)this.mContext).startActivityForResult(i, ActionDispatcher.ActionType.ResolutionDelegate.ordinal());
        }
        catch(Exception ex)
        {
            ErrorDialog err = new ErrorDialog(this.mContext, ((Activity)this.mContext).getLayoutInflater());
            err.ShowError(ex);
        }
	}
	
	//Actions for resolution drafts
	public void DispatchResolutionDraftAction( DlxObject dlxObject, ActionType actionType )
	{
		mActionType = actionType;
		
		switch( actionType )
		{
			case ResolutionDraftApprove:
				ApproveResolutionDraft( dlxObject );
				break;
			case ResolutionDraftReject:
				RejectResolutionDraft( dlxObject );
				break;
		}	
		
	}
	
	/**
	 * Same pattern as RejectResolution, but with the RejectDraft action and draft-specific texts.
	 */
	private void RejectResolutionDraft( DlxObject dlxObject )
	{
		try
		{
			PerformActionWithComment(
									 dlxObject, 
									 "Action.Task.RejectDraft",
									 true, 
									 mContext.getString(R.string.comment_required), 
									 mContext.getString(R.string.btn_reject_resolution_draft),
									 mContext.getString(R.string.rejecting_resolution_draft),
									 mContext.getString(R.string.rejecting_resolution_draft), 
									 dlxObject
									 );
		}
		catch(Exception ex)
        {
            ErrorDialog err = new ErrorDialog(mContext, ((Activity) mContext).getLayoutInflater());
            err.ShowError(ex);
        }	
	}
	
	/**
	 * Runs without a comment screen; the ResolutionDraftApprove result falls through to the caller
	 * check or to finish in OnAsyncTaskComplete.
	 */
	private void ApproveResolutionDraft( DlxObject dlxObject )
	{
		PerformAction(
					  mContext.getString(R.string.approving_resolution_draft), 
					  dlxObject, 
					  ActionType.ResolutionDraftApprove, 
					  "Action.Task.ApproveDraft", 
					  dlxObject
					  );
	}
	
	// perform action and perform action with comment
	 private void PerformAction(String inProgressMessage, 
             					DlxObject dlxObject, 
             					ActionType actionType, 
             					String actionName,
             					DlxObject dlxTaskObject)
	 {
         // get the action to complete
         DlxAction action = new DlxAction();
         action.ObjectID = dlxObject.ObjectID;
         action.ActionName = actionName;

         // The action names what it applies to through the object id, while dlxTaskObject is
         // passed separately. ActionManager runs the action after its password check and reports
         // to OnAsyncTaskComplete.
         ActionManager actionManager = 
        		 new ActionManager(dlxObject, 
        				 			actionType, 
        				 			mContext, 
        				 			mCredentials, 
        				 			this, 
           	                		inProgressMessage, 
           	                		action, 
           	                		dlxTaskObject
           	                		);
       
         actionManager.PerformActionWithPasswordCheck();    
	 }
	 
	 /**
	  * Every argument becomes an ActionComment extra. A null text leaves ActionComment's
	  * action-based default in place, and dlxTaskObject must be non-null because its id is read.
	  */
	 private void PerformActionWithComment(
             							   DlxObject dlxObject, 
             							   String actionName, 
             							   boolean commentRequired, 
             							   String commentRequiredTxt, 
             							   String actionBtnText, 
             							   String title,
             							   String inProgressMsg,
             							   DlxObject dlxTaskObject
             							   ) 
	 {
         // create the intent
         Intent i = new Intent(mContext, ActionComment.class);

         // set the intent extras
         i.putExtra("DLX_OBJECT_ID", dlxObject.ObjectID);
         i.putExtra("DLX_COMPLETE_ACTION", actionName);
         i.putExtra("DLX_REQUIRE_COMMENT", commentRequired);
         i.putExtra("DLX_COMMENT_REQUIRED_TEXT", commentRequiredTxt);
         i.putExtra("DLX_ACTION_BUTTON_TEXT", actionBtnText);
         i.putExtra("DLX_TITLE_TEXT", title);
         i.putExtra("DLX_IN_PROGRESS_MESSAGE", inProgressMsg);
         i.putExtra("DLX_TASK_ID", dlxTaskObject.ObjectID);
         
         // start the action comment activity
         ((Activity) this.mContext).startActivityForResult(i, 0);	        
     
	 }

	/**
	 * Order matters: ResolutionDelegate's ordinal, 14, is used as a request code, so inserting or
	 * moving constants before it changes that code.
	 */
	public static enum ActionType
	{
		ObjectSave,
		TaskSave,
		DocumentSave,
		TaskComplete,
		TaskReject,
		TaskDelegate,
		DocumentCheckout,
		DocumentCheckin,
		DocumentTask,
		TaskDocument,
		DocumentUndoCheckout,
		ResolutionAccept,
		ResolutionComplete,
		ResolutionReject,
		ResolutionDelegate,
		ResolutionDraftApprove,
		ResolutionDraftReject
	}
}
