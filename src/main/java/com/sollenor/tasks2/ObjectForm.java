package com.sollenor.tasks2;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollenor.tasks2.Wrappers.DlxMultiObject;
import com.sollenor.tasks2.Wrappers.DlxObject;
import com.sollenor.tasks2.Wrappers.DlxPrincipal;

/**
 * Shows a task and an optional related document. Data loads through FormLoader, and the view is
 * built by FormRenderer on each render.
 */
public class ObjectForm extends Activity 
	implements IAsyncTaskListener<AsyncTaskResult<DlxMultiObject>>, ILoginSuccessfulListener
{
	private FormLoader mFormLoader;
	private SecurityManager mSecurityManager;
	
	private String mObjectID = "";
	private String mRelatedID = ""; //currently for Documents only
	private ObjectType mObjectType = ObjectType.Undefined;
	private DlxMultiObject mMultiObject = null;
	private DlxObject mTaskObject = null;
	private DlxObject mDocumentObject = null;
	private String mRelatedTitle = "";
	private String mCompleteAction = "";
	private String mObjectTitle = "";
	
	private FormRenderer mFormRenderer = null;
	private boolean mTaskFormExpanded = false;
	private boolean mDocumentFormExpanded = false;
	private boolean mEditMode = false; 
	public boolean IsTaskOverdue = false;
	
	private DlxPrincipal mCurrentPrincipal = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SettingsManager.UpdateLocale(this);
		setContentView(R.layout.empty);
        
        //we will need it later, when new objects are retrieved
		mSecurityManager= new SecurityManager(this, getLayoutInflater(), this);
		
		//first, we need to find out what object and related task are to be loaded
	    Bundle extras = getIntent().getExtras();
	    
	    mObjectID = extras.getString("DLX_OBJECT_ID");
	    mRelatedID = extras.getString("DLX_RELATED_ID");
	    
	    // DLX_OBJECT_TYPE must be present, or onCreate throws. Any value other than document or
	    // task leaves Undefined, and the loading message stays empty.
	    String strObjectType = extras.getString("DLX_OBJECT_TYPE").toUpperCase();	    
	    if (strObjectType.equalsIgnoreCase("DOCUMENT"))
	    	mObjectType = ObjectType.Document;
	    else if (strObjectType.equalsIgnoreCase("TASK"))
	    	mObjectType = ObjectType.Task;
	    
	    mObjectTitle = extras.getString("DLX_OBJECT_TITLE");
	    mRelatedTitle = extras.getString("DLX_RELATED_TITLE");
	    mCompleteAction = extras.getString("DLX_COMPLETE_ACTION");
	    mEditMode = extras.getBoolean("DLX_EDIT_MODE");
	    IsTaskOverdue = extras.getBoolean("DLX_TASK_OVERDUE");
	    // Handed to every FormRenderer this activity creates.
	    mCurrentPrincipal = extras.getParcelable("DLX_PRINCIPAL");
	    
	    // Loading starts only after all extras are read, since the loader and later renders use
	    // them.
	    LoadObjectData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the menu hidden until the form data has loaded.
		if (mMultiObject == null)
			return false;
		
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.object_form, menu);
		
		AdjustMenuForActions(menu); //perhaps redundant here
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Items removed for an earlier mode or earlier actions come back before the check.
		menu.clear();
		getMenuInflater().inflate(R.menu.object_form, menu);
		AdjustMenuForActions(menu);
		return true;
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SettingsManager.UpdateLocale(this);
    }
	
	private void AdjustMenuForActions(Menu menu)
	{
		if (mMultiObject != null)
		{			
			//analyze the actions
			//add all allowed actions for both Tasks and Documents
			StringBuilder sb = new StringBuilder();
			// mTaskObject is assumed non-null whenever mMultiObject is set. Actions are joined
			// without separators, so the later checks are substring matches on this combined
			// string.
			for (String action : mTaskObject.AllowedActions)			
				sb.append(action.toLowerCase());			
			
			if (mDocumentObject != null)
			{
				for (String action : mDocumentObject.AllowedActions)
					sb.append(action.toLowerCase());
			}
			
			String actions = sb.toString();
			
			//first, let's define an array of IDs to be removed
			int[] removingIds = new int[menu.size()];
			
			for (int i=0; i<menu.size(); i++)
			{
				MenuItem item = menu.getItem(i);
				
				int itemId = item.getItemId();
				
				// Edit is hidden when already editing or when no save action is allowed. Delegate
				// is hidden without the delegate action or for resolutions. Document logs are
				// hidden when there is no document.
				if (itemId == R.id.miEditMode && (mEditMode || (!actions.contains("action.task.save") && !actions.contains("action.document.save"))))
					removingIds[i] = itemId; //turn off Edit Mode in editable form
				else if (itemId == R.id.miDelegate && (!actions.contains("action.task.delegate") || mTaskObject.IsResolution)) //disable delegation for resolutions
					removingIds[i] = itemId;				
				else if (itemId == R.id.miDocumentLogs && mDocumentObject == null)
					removingIds[i] = itemId;
			}
			
			for (int i : removingIds)
				menu.removeItem(i);
		}
	}
	
	private void SwitchToEditMode()
	{	
		//open Edit mode
		mEditMode = true;
		
		LinearLayout taskForm = (LinearLayout)findViewById(R.id.taskForm);
		taskForm.removeAllViews();
		
		LinearLayout documentForm = (LinearLayout)findViewById(R.id.documentForm);
		documentForm.removeAllViews();
		
		RenderForm();
	}
	
	public void SwitchToReadOnlyMode()
	{
		mEditMode = false;
		
		LinearLayout taskForm = (LinearLayout)findViewById(R.id.taskForm);
		taskForm.removeAllViews();
		
		LinearLayout documentForm = (LinearLayout)findViewById(R.id.documentForm);
		documentForm.removeAllViews();
		
		RenderForm();
	}
		
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //available options - Edit, Delegate, Logs
        //this method is invoked for both Task & Document
    	
    	int menuItemID = item.getItemId();
    	
    	// Built per selection with the credentials current at that moment.
    	ActionDispatcher dispatcher = new ActionDispatcher(this, mSecurityManager.GetCredentials());
    	
    	switch (menuItemID)
    	{
    		case R.id.miEditMode:

    			//if we are in the Document/Read-only form, then we will need to perform a CheckOut  			
    			boolean bCheckOutPerformed = false;
    			
    			// If the document allows checkout, the checkout is dispatched instead of switching
    			// to the editable form.
    			if (mDocumentObject != null)
    			{
    				for (String s : mDocumentObject.AllowedActions)
    				{
    					if (s.equalsIgnoreCase("action.document.checkout"))
    					{
    						dispatcher.DispatchAction(mDocumentObject, ActionDispatcher.ActionType.DocumentCheckout, ""/*completeAction*/, ""/*performers*/); 
    			    		bCheckOutPerformed = true;
    					}
    				}    				
    			}
    			
    			if (!bCheckOutPerformed) //switch to the Editable Form
    				SwitchToEditMode();
    				
    			break;
    		case R.id.miDelegate:
    			// The task's current performers are passed along.
    			dispatcher.DispatchAction(mTaskObject, ActionDispatcher.ActionType.TaskDelegate, ""/*completeAction*/, mTaskObject.TaskPerformers);
    			break;
    		case R.id.miTaskLogs: 
    			ShowLog(getString(R.string.task_logs_title));
    			break;
    		case R.id.miDocumentLogs:
    			ShowLog(getString(R.string.document_logs_title));
    			break;
    	}
    	
    	return super.onOptionsItemSelected(item);
    }
	
	private void ShowLog(String title)
    {
    	Intent i = new Intent(this, LogViewer.class);
		
		i.putExtra("DLX_TITLE", title);
		// Task logs use the object ID and document logs use the related ID. LogViewer matches the
		// same title strings.
		if (getString(R.string.task_logs_title).equals(title))
			i.putExtra("DLX_OBJECT_ID", this.mObjectID);
		else if (getString(R.string.document_logs_title).equals(title))
			i.putExtra("DLX_OBJECT_ID", this.mRelatedID);
		
		try
		{
			startActivityForResult(i, 0); //we don't wait for data to be loaded and simply return
		}
		catch (Exception ex)
		{
			ErrorDialog err = new ErrorDialog(this, getLayoutInflater());
			err.ShowError(ex);
		}    	
    }
	
	private void SetFormHeader(String text)
	{
		TextView taskHeader = (TextView) findViewById(R.id.lbTaskHeader);
		taskHeader.setText(text);
	}
	
	private void LoadObjectData()
	{
		String loadingMessage = "";
		
		if (mObjectType == ObjectType.Document)
			loadingMessage = getString(R.string.document_form_loading);
		else if (mObjectType == ObjectType.Task)
			loadingMessage = getString(R.string.task_form_loading);
		
		// A new loader per load, since an AsyncTask executes once. This lets OnLoggedIn load
		// again.
		mFormLoader = new FormLoader(this, 
									 this.mSecurityManager.GetCredentials(), 
									 this,
									 loadingMessage);
		
		try {
			// The order is object ID, then related ID.
			mFormLoader.execute(mObjectID, mRelatedID);
		}
		catch (Exception ex)
		{
			ErrorDialog err = new ErrorDialog(this, getLayoutInflater());
			err.ShowError(ex);
		}
	
	}
	
	@Override
	public void OnLoggedIn() {
		//new credentials retrieved, repeat loading form
		LoadObjectData();	
	}
	
	@Override
	public void OnAsyncTaskComplete(AsyncTaskResult<DlxMultiObject> result) {
		if (result.GetError() != null)
		{
			//errors
			ErrorDialog err = new ErrorDialog(this, getLayoutInflater());
			err.ShowError(result.GetError());
		}
		else 
		{
			// The check is made on the loader instance. mMultiObject is left as is, so on the
			// first load the form renders from null.
			if (mFormLoader.WasAccessDenied())
			{
				//render empty form
				RenderForm();
				TextView emptyLabel = (TextView)findViewById(R.id.emptyFormLabel);
				// The rendered layout may lack this label.
				if (emptyLabel != null)
					emptyLabel.setText(R.string.access_denied); //set appropriate label text
			}
			else
			{			
				// The menu is rebuilt from these objects the next time it is prepared.
				mMultiObject = result.GetResult(); 
			
				mTaskObject = mMultiObject.Task;
				mDocumentObject = mMultiObject.Document;
			
				//prepare or re-prepare the UI here as well (e.g. add fields, etc.)
				RenderForm(); 
			}
		}
	}
	
	/**
	 * Builds a new renderer and replaces the whole content view on every call.
	 */
	private void RenderForm()
	{
		//this method will render and replace the known forms whenever the object had been loaded from external source
		//either initially or after refresh
		
		mFormRenderer = new FormRenderer(this, getLayoutInflater(), mCurrentPrincipal);	
		
		View formBody = mFormRenderer.Render(mMultiObject, mObjectTitle, mRelatedTitle, mCompleteAction, !this.mEditMode);
		
		if (formBody != null)
		{
			// The expand handlers are attached only after this, because findViewById searches the
			// newly set view.
			setContentView(formBody);
			
			//attach handlers for the expand buttons and lines
			InitExpandButtons();
		}
		else
			setContentView(R.layout.empty_form);		
		
		// Needs lbTaskHeader in whichever layout was just set. Without it, setText throws.
		SetFormHeader(mObjectTitle);		
	}
	
	private void InitExpandButtons()
	{
		//attach the methods to the buttons
		Button btnExpandTask = (Button)findViewById(R.id.btnExpandTask);
		if (btnExpandTask != null)
		{
			btnExpandTask.setOnClickListener(new View.OnClickListener() {
			
				public void onClick(View v) {
					ObjectForm.this.ExpandCollapseTaskForm();		
				}
			});
		}
		
		ImageView taskExpand = (ImageView)findViewById(R.id.taskExpandLine);
		if (taskExpand != null)
		{
			taskExpand.setOnClickListener(new View.OnClickListener() {
			
				public void onClick(View v) {
					ObjectForm.this.ExpandCollapseTaskForm();		
				}
			});
		}
		
		Button btnExpandDocument = (Button)findViewById(R.id.btnExpandDocument);
		if (btnExpandDocument != null)
		{
			btnExpandDocument.setOnClickListener(new View.OnClickListener() {
			
				public void onClick(View v) {
					ObjectForm.this.ExpandCollapseDocForm();		
				}
			});
		}
		
		ImageView docExpand = (ImageView)findViewById(R.id.docExpandLine);
		if (docExpand != null)
		{
			docExpand.setOnClickListener(new View.OnClickListener() {
			
				public void onClick(View v) {
					ObjectForm.this.ExpandCollapseDocForm();		
				}
			});
		}
	}
	
	/**
	 * Expanding shows all children. Collapsing hides those from index 9 on, so the first nine stay
	 * visible: with 14 children, indices 9 to 13 (five views) are hidden.
	 */
	private void ExpandCollapseTaskForm()
	{
		LinearLayout formView = (LinearLayout)findViewById(R.id.taskForm); 
		
		if (!mTaskFormExpanded)
		{
			//show all form elements
			for (int i=0; i< formView.getChildCount(); i++)
			{
				View element = formView.getChildAt(i);
				element.setVisibility(LinearLayout.VISIBLE);
			}
			
			mTaskFormExpanded = true;
			
			//change the button text and the arrow
			Button btnExpand = (Button)findViewById(R.id.btnExpandTask);
			btnExpand.setText(getString(R.string.btn_collapse));
			btnExpand.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrowup, 0);
		}
		else 
		{
			//hide all elements after the first nine
			for (int i=9; i< formView.getChildCount(); i++)
			{
				View element = formView.getChildAt(i);
				element.setVisibility(LinearLayout.GONE);
			}
			
			mTaskFormExpanded = false;
			
			//change the button text and the arrow
			Button btnExpand = (Button)findViewById(R.id.btnExpandTask);
			btnExpand.setText(getString(R.string.btn_expand));
			btnExpand.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrowdown, 0);
		}
	}
	
/**
 * The same toggle for the document form, using its own expanded flag and the same index-9 cutoff.
 */
private void ExpandCollapseDocForm()
{
	LinearLayout formView = (LinearLayout)findViewById(R.id.documentForm); 
	
	if (!mDocumentFormExpanded)
	{
		//show all form elements
		for (int i=0; i< formView.getChildCount(); i++)
		{
			View element = formView.getChildAt(i);
			element.setVisibility(LinearLayout.VISIBLE);
		}
		
		mDocumentFormExpanded = true;
		
		//change the button text and the arrow
		Button btnExpand = (Button)findViewById(R.id.btnExpandDocument);
		btnExpand.setText(getString(R.string.btn_collapse));
		btnExpand.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrowup, 0);
	}
	else 
	{
		//hide all elements after the first nine
		for (int i=9; i< formView.getChildCount(); i++)
		{
			View element = formView.getChildAt(i);
			element.setVisibility(LinearLayout.GONE);
		}
		
		mDocumentFormExpanded = false;
		
		//change the button text and the arrow
		Button btnExpand = (Button)findViewById(R.id.btnExpandDocument);
		btnExpand.setText(getString(R.string.btn_expand));
		btnExpand.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrowdown, 0);
	}
}
	
	/**
	 * Undefined when DLX_OBJECT_TYPE matches neither type.
	 */
	public enum ObjectType { Document, Task, Undefined }
	
	/**
	 * Public with a single View parameter, the signature an android:onClick attribute needs.
	 */
	public void OnClickMethod(View v)
	{
		//whenever button is pressed, open the Options menu so that user will be able to take actions
		openOptionsMenu();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data)
	{
		// Compared with the ResolutionDelegate ordinal, so reordering that enum changes which
		// request matches. recreate reruns onCreate with the same extras and reloads the form.
		if (requestCode == ActionDispatcher.ActionType.ResolutionDelegate.ordinal() && resultCode == RESULT_OK)
		{
			//reload the form by recreating the activity
			this.recreate();
		}
	}
}
