/*
 * Builds the row of action buttons under a task or document form and turns button clicks into
 * server actions. The constructor captures the task and optional document of one multi-object, the
 * pending complete action, the edit flag and the field renderers. One of the Render methods then
 * inflates a toolbar layout, detaches its buttons, and moves into the parent only those whose
 * actions are allowed. onClick sends each button id to a save, cancel, complete, delegate or
 * resolution handler, and each handler builds an ActionDispatcher with the security manager's
 * credentials.
 */
package com.sollenor.tasks2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sollenor.tasks2.ActionDispatcher.ActionType;
import com.sollenor.tasks2.Renderers.BaseFieldRenderer;
import com.sollenor.tasks2.Wrappers.DlxFormAttribute;
import com.sollenor.tasks2.Wrappers.DlxMultiObject;
import com.sollenor.tasks2.Wrappers.DlxObject;
import com.sollenor.tasks2.Wrappers.DlxPrincipal;
import com.sollenor.tasks2.Wrappers.DlxTab;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Registers itself as the click listener of every button it places, so all button handling goes
 * through onClick below.
 */
public class FormToolbar implements View.OnClickListener{

	private Context mContext;
	private LayoutInflater mInflater;
	private DlxMultiObject mDlxMultiObject;
	private DlxObject mTaskObject;
	private DlxObject mDocumentObject;
	private SecurityManager mSecurityManager;
	/**
	 * Action name the task is to be completed with. Empty means a plain completion. Its content
	 * picks the toolbar layout in Render and the positive button's title.
	 */
	private String mCompleteAction;
	/**
	 * Selects the save toolbar in Render. It is cleared when editing is cancelled without an undo
	 * checkout.
	 */
	private boolean mEditMode;
	/**
	 * Renderers keyed by attribute ObjectID. UpdateFields reads the user's entered values from
	 * them.
	 */
	private Hashtable<Long, BaseFieldRenderer> mFieldRenderers;
	
	private DlxPrincipal mCurrentPrincipal;
	
	/**
	 * dlxMultiObject must not be null, because its Task and Document are read at once. Document
	 * may be null, and the methods below then treat the form as task-only.
	 */
	public FormToolbar(DlxMultiObject dlxMultiObject, String completeAction, Context context, LayoutInflater inflater, Hashtable<Long, BaseFieldRenderer> fieldRenderers, DlxPrincipal currentPrincipal, boolean bEditMode){
		mContext = null;
		mInflater = null;
		mDlxMultiObject = null;
		mTaskObject = null;
		mDocumentObject = null;
		mSecurityManager = null;
		mCompleteAction = "";
		
		mEditMode = false;
		
		mDlxMultiObject = dlxMultiObject;
		mTaskObject = dlxMultiObject.Task;
		mDocumentObject = dlxMultiObject.Document; 
		mCompleteAction = completeAction;
		mContext = context;
		mInflater = inflater;
		mFieldRenderers = fieldRenderers;
		
		// Credentials are fetched from this manager again for each dispatched action.
		mSecurityManager = new SecurityManager(mContext, mInflater, null);
		
		mEditMode = bEditMode;
		
		mCurrentPrincipal = currentPrincipal;
	}//FormToolbar

	public void Render(LinearLayout parent){
		
		LinearLayout formToolbar = null;
		
		// Layout precedence is draft, then resolution, then edit mode, then a non-empty complete
		// action, then the plain complete toolbar. For example, "Action.Document.EndorseReject"
		// contains "action.document.endorse" once lowercased, so the endorse layout wins.
		// "Action.Document.ApproveReject" reaches the approve layout. A complete action matching
		// neither leaves formToolbar null, so no buttons are added.
		if(mTaskObject.IsTaskDraft){
			formToolbar = (LinearLayout)mInflater.inflate(R.layout.toolbar_for_resolution_draft, null);
		}			
		else if(mTaskObject.IsResolution){
			formToolbar = (LinearLayout)mInflater.inflate(R.layout.toolbar_for_resolution, null);
		}
		else if(mEditMode){
			formToolbar = (LinearLayout)mInflater.inflate(R.layout.toolbar_for_save, null);
		}
		else if(mCompleteAction != null && mCompleteAction.length() > 0){
			
			if (mCompleteAction.toLowerCase().contains("action.document.endorse")) {
				formToolbar = (LinearLayout) mInflater.inflate(R.layout.toolbar_for_endorse, null);
			}					
			else if (mCompleteAction.toLowerCase().contains("action.document.approve")) {
				formToolbar = (LinearLayout) mInflater.inflate(R.layout.toolbar_for_approve, null);
			} 					
			
		}//else if
		else{
			formToolbar = (LinearLayout)mInflater.inflate(R.layout.toolbar_for_complete, null);
		}
			
		if(formToolbar != null){
			
			// Each button is taken out of the inflated layout before it is added to parent,
			// because Android refuses to add a view that still has a parent. The list keeps the
			// buttons in layout order.
			ArrayList<Button> movingViews = new ArrayList<Button>();
			
			for(int i = 0; i < formToolbar.getChildCount(); i++){
				Button buttonView = (Button)formToolbar.getChildAt(i);						
				buttonView.setOnClickListener(this);						
				movingViews.add(buttonView);						
			}								
				formToolbar.removeAllViews();
					
			// Holds the lowercase action names of task and document joined together. Every test
			// below is a substring search in this text.
			String actions = GetActionsString();
			
			// A button that matches no branch is left out of parent.
			for(int i = 0; i < movingViews.size(); i++){
				Button buttonView = movingViews.get(i);
				
				int buttonId = buttonView.getId();
				
				// Cancel is shown whenever the layout contains it. Every other button needs a
				// matching allowed action.
				if(buttonId == R.id.btnSave  && actions.contains("action.task.save")){
					parent.addView(buttonView);
				}
				else if(buttonId == R.id.btnCancel){
					parent.addView(buttonView);
				}
				else if(buttonId == R.id.btnTaskComplete && actions.contains("action.task.complete") && !actions.contains("action.document.checkin") && (mCompleteAction == null || mCompleteAction.length() == 0)){
					parent.addView(buttonView);
				}
				else if(actions.contains("action.task.complete") && (buttonId == R.id.btnApprove || 
																	buttonId == R.id.btnReject || 
																	buttonId == R.id.btnEndorse || 
																	buttonId == R.id.btnEndorseReject || 
																	buttonId == R.id.btnEndorseAbstain)
						){
					parent.addView(buttonView);
				}//else if
				else if(LoadResolutionButton(buttonId, actions)){
					parent.addView(buttonView);
				}
				else if(LoadResolutionDraftButton(buttonId, actions)){
					parent.addView(buttonView);
				}
								
			}//for(int i = 0; i < movingViews.size(); i++)			
			
		}
	}//Render
	
	/**
	 * Pairs each resolution button id with the action that must be allowed for it, so a button is
	 * shown only if its own action is present.
	 */
	private boolean LoadResolutionButton(int buttonId, String actions){
		return (actions.contains("action.task.accept") && buttonId == R.id.btnResolutionAccept) ||
				(actions.contains("action.task.complete") && buttonId == R.id.btnResolutionComplete) ||
					(actions.contains("action.task.delegate") && buttonId == R.id.btnResolutionDelegate) ||
						(actions.contains("action.task.reject") && buttonId == R.id.btnResolutionReject);
	}
	
	/**
	 * Applies the same pairing to the two draft buttons.
	 */
	private boolean LoadResolutionDraftButton(int buttonId, String actions){
		return (actions.contains("action.task.approvedraft") && buttonId == R.id.btnResolutionDraftApprove) ||
				(actions.contains("action.task.rejectdraft") && buttonId == R.id.btnResolutionDraftReject);
	}
	
	/**
	 * Alternative entry point that picks the task or document toolbar by form type. Any other
	 * ObjectType adds nothing.
	 */
	public void Render(LinearLayout parent, ObjectForm.ObjectType objectType){
		switch(objectType){
			case Task:
				RenderTaskToolbar(parent);
				break;
			case Document:
				RenderDocumentToolbar(parent);
				break;
		}
	}
	
	/**
	 * Appends the names without separators, so a search tells only whether some text occurs, not
	 * which object allowed it. A null document contributes nothing, but the task's AllowedActions
	 * must be non-null to iterate.
	 */
	private String GetActionsString(){
		
		StringBuilder sb = new StringBuilder();
		
		for(String oneAction:mTaskObject.AllowedActions){
			sb.append(oneAction.toLowerCase());
		}//foreach
		
		if(mDocumentObject != null){
			for(String oneAction:mDocumentObject.AllowedActions){
				sb.append(oneAction.toLowerCase());
			}//foreach
		}
		
		return sb.toString();
	}//GetActionsString
	
	/**
	 * Uses the same detach-and-filter pattern as Render, over task_toolbar. The positive button
	 * appears only with a pending complete action and takes its title from GetButtonTitleByAction.
	 */
	private void RenderTaskToolbar(LinearLayout parent){
		
		LinearLayout taskToolbar = (LinearLayout)mInflater.inflate(R.layout.task_toolbar, null);
		
		ArrayList<Button> movingViews = new ArrayList<Button>();
		
		for(int i = 0; i < taskToolbar.getChildCount(); i++){
			
			Button buttonView = (Button)taskToolbar.getChildAt(i);
			
			buttonView.setOnClickListener(this);
			
			movingViews.add(buttonView);

		}
		
		taskToolbar.removeAllViews();
		
		String actions = GetActionsString(); 
		
		for(int i = 0; i < movingViews.size(); i++){
			Button buttonView = movingViews.get(i);
			
			int buttonId = buttonView.getId();
			
			if(buttonId == R.id.btnTaskSave && actions.contains("action.task.save")){
				parent.addView(buttonView);
			}
			else if(buttonId == R.id.btnTaskComplete && actions.contains("action.task.complete") && mCompleteAction.length() == 0){
				parent.addView(buttonView);
			}
			else if(buttonId == R.id.btnTaskPositive && actions.contains("action.task.complete") && mCompleteAction.length() > 1){
				
				buttonView.setText(GetButtonTitleByAction());				
				parent.addView(buttonView);
			}//else if(buttonId == R.id.btnTaskPositive && actions.contains("action.task.complete"))
			else if(buttonId == R.id.btnTaskDelegate && actions.contains("action.task.delegate")){
				parent.addView(buttonView);
			}
			
		}//for(int i = 0; i < movingViews.size(); i++)
	}//RenderTaskToolbar
	
	/**
	 * Document counterpart of RenderTaskToolbar. Save here needs the document save action, while
	 * complete and delegate still test task actions.
	 */
	private void RenderDocumentToolbar(LinearLayout parent){
		
		
		LinearLayout documentToolbar = (LinearLayout)mInflater.inflate(R.layout.document_toolbar, null);
		
		ArrayList<Button> movingViews = new ArrayList<Button>();
		
		for(int i = 0; i < documentToolbar.getChildCount(); i++){
			
			Button buttonView = (Button)documentToolbar.getChildAt(i);
			
			buttonView.setOnClickListener(this);
			
			movingViews.add(buttonView);
			
		}
		
		documentToolbar.removeAllViews();
		
		String actions = GetActionsString();
		
		for(int i = 0; i < movingViews.size(); i++){
			Button buttonView = movingViews.get(i);
			
			int buttonId = buttonView.getId();
			
			if(buttonId == R.id.btnDocumentSave && actions.contains("action.document.save")){
				parent.addView(buttonView);
			}
			else if(buttonId == R.id.btnDocumentComplete && actions.contains("action.task.complete") && mCompleteAction.length() == 0){
				parent.addView(buttonView);
			}
			else if(buttonId == R.id.btnDocumentPositive && actions.contains("action.task.complete") && mCompleteAction.length() > 1){
				
				buttonView.setText(GetButtonTitleByAction());				
				parent.addView(buttonView);
			}
			else if(buttonId == R.id.btnDocumentDelegate && actions.contains("action.task.delegate")){
				parent.addView(buttonView);
			}
			
		}//for(int i = 0; i < movingViews.size(); i++)		
		
	}//RenderDocumentToolbar
	
	/**
	 * The approve group uses the btn_approve text and the endorse group btn_endorse; any other
	 * action yields an empty title.
	 */
	private String GetButtonTitleByAction(){
		// Matching ignores case but needs the whole name to be equal, unlike Render's substring
		// test.
		String buttonTitle = "";
		
		if(mCompleteAction.equalsIgnoreCase("Action.Document.Approve") || mCompleteAction.equalsIgnoreCase("Action.Document.ApproveReject")){
			buttonTitle = mContext.getString(R.string.btn_approve);
		}
		else if(mCompleteAction.equalsIgnoreCase("Action.Document.Endorse") || mCompleteAction.equalsIgnoreCase("Action.Document.EndorseReject") || mCompleteAction.equalsIgnoreCase("Action.Document.EndorseAbstain")){
			buttonTitle = mContext.getString(R.string.btn_endorse);
		}
		
		return buttonTitle;
	}//GetButtonTitleByAction

	@Override
	public void onClick(View v) {
		// The positive buttons complete with the stored action. The approve, endorse, reject and
		// abstain buttons pass fixed action names instead, and the plain complete buttons pass an
		// empty one.
		int buttonID = v.getId();
		switch(buttonID){
		
			case R.id.btnSave:
			case R.id.btnTaskSave:
			case R.id.btnDocumentSave:
				HandleSave();
				break;
			case R.id.btnTaskPositive:
			case R.id.btnDocumentPositive:
				HandleTaskComplete(mCompleteAction);
				break;
			case R.id.btnTaskDelegate:
			case R.id.btnDocumentDelegate:
				// Delegation dispatches on the task and passes its current performers.
				new ActionDispatcher(mContext, mSecurityManager.GetCredentials()).DispatchAction(mTaskObject, ActionType.TaskDelegate, "", mTaskObject.TaskPerformers);
				break;
			case R.id.btnApprove: //Approve
				HandleTaskComplete("Action.Document.Approve");
				break;
			case R.id.btnEndorse: //Endorse
				HandleTaskComplete("Action.Document.Endorse");
				break;
			case R.id.btnEndorseReject: //Reject
				HandleTaskComplete("Action.Document.EndorseReject");
				break;
				
			case R.id.btnCancel: //Cancel																	
				HandleCancelEditMode();
				break;
				
			case R.id.btnTaskComplete: // Task complete button
			case R.id.btnDocumentComplete:
				HandleTaskComplete("");
				break;
			case R.id.btnReject: // Approve reject
				HandleTaskComplete("Action.Document.ApproveReject");
				break;
			case R.id.btnEndorseAbstain: // Endorse abstain
				HandleTaskComplete("Action.Document.EndorseAbstain");
				break;
				
			case R.id.btnResolutionAccept: //Resolution accept
				HandleResolutionAction(ActionType.ResolutionAccept);
				break;
			case R.id.btnResolutionComplete: //Resolution complete
				HandleResolutionAction(ActionType.ResolutionComplete);
				break;
			case R.id.btnResolutionReject: //Resolution reject
				HandleResolutionAction(ActionType.ResolutionReject);
				break;
			case R.id.btnResolutionDelegate: // Resolution delegate
				HandleResolutionAction(ActionType.ResolutionDelegate);
				break;
			case R.id.btnResolutionDraftApprove: // Resolution draft approve
				HandleResolutionDraftAction(ActionType.ResolutionDraftApprove);
				break;
			case R.id.btnResolutionDraftReject: //Resolution draft reject
				HandleResolutionDraftAction(ActionType.ResolutionDraftReject);
				break;				
				
		}//switch(buttonID)		
	}
	
	/**
	 * Dispatches an undo checkout for each check-in entry among the document's allowed actions.
	 * Only when none is found does it switch the form to read-only itself. The context must be an
	 * ObjectForm, or the cast throws.
	 */
	private void HandleCancelEditMode() {
		
		boolean bUndoCheckOutPerformed = false;

		if (mDocumentObject != null) {
			for (String s : mDocumentObject.AllowedActions) {
				if (s.equalsIgnoreCase("action.document.checkin")) {
					

					ActionDispatcher dispatcher = new ActionDispatcher(mContext, mSecurityManager.GetCredentials());
					dispatcher.DispatchAction(mDocumentObject, ActionType.DocumentUndoCheckout, "", "");

					bUndoCheckOutPerformed = true;
				}
			}
		}

		if (!bUndoCheckOutPerformed) {
			ObjectForm objForm = (ObjectForm) mContext;
			objForm.SwitchToReadOnlyMode();
			mEditMode = false;
		}
	}//HandleCancelEditMode
	
	private void HandleSave(){
		
		boolean bRequiredFieldsFilled = UpdateFields(mTaskObject);
		
		if(mDocumentObject != null){
			// The document is checked even after the task check fails, because UpdateFields is
			// called before the && test. Both objects therefore receive the user's values, and
			// each failing one shows its own toast. Nothing is dispatched unless both pass.
			bRequiredFieldsFilled = UpdateFields(mDocumentObject) && bRequiredFieldsFilled;
		}
		
		if(bRequiredFieldsFilled){
			ActionDispatcher dispatcher = new ActionDispatcher(mContext, mSecurityManager.GetCredentials());
			
			dispatcher.DispatchAction(mDlxMultiObject, ActionType.ObjectSave, null);
		}
	}//HandleSave
	
	/**
	 * Copies each rendered value into its attribute and stops at the first required attribute that
	 * is null or empty, showing a toast and returning false. Attributes after that one keep their
	 * old values. An attribute without a renderer is still checked against its stored value.
	 */
	private boolean UpdateFields(DlxObject dlxObject){
		
		for(DlxTab dlxTab : dlxObject.FormTabs){
			for(DlxFormAttribute formAttr : dlxTab.Attributes){
				
				if(mFieldRenderers.containsKey(formAttr.ObjectID)){
					formAttr.Value = mFieldRenderers.get(formAttr.ObjectID).GetValue();
				}
				
				if(formAttr.IsRequired && (formAttr.Value == null || formAttr.Value.length() == 0)){
					
					String msg = mContext.getString(R.string.required_attribute) + formAttr.Title + mContext.getString(R.string.is_required);
					Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
					return false;
				}
			}			
		}
		
		return true;
	}//UpdateFields
	
	/**
	 * Public so other code can complete the task with a given document action. The action is
	 * forwarded only when a document exists, and is empty otherwise. Unlike the other handlers,
	 * this dispatcher also receives the current principal.
	 */
	public void HandleTaskComplete(String documentAction){
		
		ActionDispatcher dispatcher = new ActionDispatcher(mContext, mSecurityManager.GetCredentials(), mCurrentPrincipal);
		if(mDocumentObject != null){
			dispatcher.DispatchAction(mDlxMultiObject, ActionType.TaskComplete, documentAction);
		}
		else{
			dispatcher.DispatchAction(mDlxMultiObject, ActionType.TaskComplete, "");
		}		
	}//HandleTaskComplete
	
	/**
	 * Resolution and draft actions are dispatched on the task alone, never on the document.
	 */
	private void HandleResolutionAction(ActionType actionType){
		ActionDispatcher dispatcher = new ActionDispatcher(mContext, mSecurityManager.GetCredentials());
		dispatcher.DispatchResolutionAction(mDlxMultiObject.Task, actionType);
	}//HandleResolutionAction
	
	private void HandleResolutionDraftAction(ActionType actionType){
		ActionDispatcher dispatcher = new ActionDispatcher(mContext, mSecurityManager.GetCredentials());
		dispatcher.DispatchResolutionDraftAction(mDlxMultiObject.Task, actionType);
	}//HandleResolutionDraftAction
	
	

}
