/*
 * Activity for delegating a task to other performers. onCreate reads the object ID and current
 * performers from the intent, builds the form with a multiselect performers picker, and creates
 * the SecurityManager. Pressing Delegate checks that a performer is chosen, builds a DlxObject and
 * a DlxAction, and runs them through ActionManager's password-checked path. The activity is both
 * context and completion listener for the ActionPerformer, so OnAsyncTaskComplete either shows an
 * ErrorDialog or returns to TaskList.
 */
package com.sollenor.tasks2;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sollenor.tasks2.Renderers.MultiselectRenderer;
import com.sollenor.tasks2.Wrappers.DlxAction;
import com.sollenor.tasks2.Wrappers.DlxFormAttribute;
import com.sollenor.tasks2.Wrappers.DlxObject;

import org.apache.http.auth.NTCredentials;

public class DelegateTask extends Activity implements View.OnClickListener, IAsyncTaskListener<AsyncTaskResult<DlxObject>>, ILoginSuccessfulListener
{
	private long mObjectID = 0;
	private SecurityManager mSecurityManager = null;
	private MultiselectRenderer mPerformers = null;
	private String mTaskPerformers = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		SettingsManager.UpdateLocale(this);

		Bundle extras = getIntent().getExtras();
		// A missing extras bundle throws here; a missing ID reads as 0 and missing performers as
		// null.
		mObjectID = extras.getLong("DLX_OBJECT_ID");
		mTaskPerformers = extras.getString("DLX_TASK_PERFORMERS");

		// InitForm runs before the SecurityManager exists; it needs only the inflater and the
		// performers string read above.
		InitForm();

		mSecurityManager = new SecurityManager(this, getLayoutInflater(), this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		SettingsManager.UpdateLocale(this);
	}

	@Override
	public void OnLoggedIn()
	{
		// do nothing

	}

	@Override
	public void OnAsyncTaskComplete(AsyncTaskResult<DlxObject> result)
	{
		if (result.GetError() != null)
		{
			ErrorDialog err = new ErrorDialog(this, getLayoutInflater());
			err.ShowError(result.GetError());
		}
		else
		{
			Intent intent = new Intent(this, TaskList.class);
			// CLEAR_TOP brings back an existing TaskList in the back stack and closes the
			// activities above it, including this one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btnDelegate:
				PerformDelegation();
				break;
		}
	}

	/**
	 * Hook for subclasses to choose the performer and action type; DelegateResolution overrides
	 * it.
	 */
	protected ActionPerformer GetActionPerformer(DlxObject dlxObject, NTCredentials credentials, String inProgressMessage)
	{
		return new ActionPerformer(dlxObject, ActionDispatcher.ActionType.TaskDelegate, this, credentials, this, inProgressMessage);
	}

	private void PerformDelegation()
	{
        //validation
		if (mPerformers.GetValue() == null || mPerformers.GetValue().length() == 0)
		{
			// A null or empty performer value stops here with a toast, and nothing is sent.
			String msg = getString(R.string.delegation_missing_performers);
			Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
			toast.show();
			return;
		}

        DlxObject dlxObject = new DlxObject();
		dlxObject.ObjectID = mObjectID;

        String inProgressMessage = getString(R.string.delegating_task);
        NTCredentials credentials = mSecurityManager.GetCredentials();
        ActionPerformer actionPerformer = GetActionPerformer(dlxObject, credentials, inProgressMessage);

		DlxAction action = new DlxAction();
		action.ObjectID = mObjectID;
        // The comment is read even when a subclass has hidden the field.
        action.Comment = ((EditText) findViewById(R.id.txtComment)).getText().toString();
		action.ActionName = "Action.Task.Delegate";
		action.RelatedObjects = mPerformers.GetValue();

		new ActionManager(actionPerformer, action, dlxObject).PerformActionWithPasswordCheck();
	}

	private void InitForm()
	{
		LayoutInflater inflater = getLayoutInflater();

		// Editable attribute without a value for the performers renderer.
		DlxFormAttribute formAttribute = new DlxFormAttribute();
		formAttribute.IsReadOnly = false;
		formAttribute.Value = null;

		LinearLayout mainForm = (LinearLayout) inflater.inflate(R.layout.delegate_task, null);
		LinearLayout scrollingContent = (LinearLayout) mainForm.findViewById(R.id.scrollingContent);
		Button btnDelegate = (Button)mainForm.findViewById(R.id.btnDelegate);
		btnDelegate.setOnClickListener(this);

		mPerformers = new MultiselectRenderer(this, inflater, "Task.ResponsibleID", mTaskPerformers);
		View performersView = mPerformers.Render(formAttribute, false);
		// Index 1 inserts the picker after the first child of scrollingContent, so the layout must
		// already hold at least one child or addView throws.
		scrollingContent.addView(performersView, 1);

		setContentView(mainForm);
	}
}
