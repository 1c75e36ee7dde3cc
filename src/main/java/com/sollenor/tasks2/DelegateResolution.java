/*
 * Reuses the delegation form for resolutions. It hides the comment controls and sends the action
 * through the DelegateResolution endpoint performer. On success it returns RESULT_OK to the
 * calling activity and finishes, instead of opening the task list.
 */
package com.sollenor.tasks2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sollenor.tasks2.Wrappers.DlxObject;

import org.apache.http.auth.NTCredentials;

public class DelegateResolution extends DelegateTask
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// These lookups must follow super.onCreate, which sets the content view; before that,
		// findViewById would return null.
		TextView commentExplanation = (TextView)findViewById(R.id.lblCommentExplanation);
		EditText comment = (EditText)findViewById(R.id.txtComment);

		commentExplanation.setVisibility(View.GONE);
		comment.setVisibility(View.GONE);
	}

	@Override
	protected ActionPerformer GetActionPerformer(DlxObject dlxObject,
			NTCredentials credentials, String inProgressMessage)
	{
		return new DelegateResolutionActionPerformer(dlxObject, ActionDispatcher.ActionType.ResolutionDelegate, this, credentials, this, inProgressMessage);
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
			Intent returnIntent = new Intent();
            setResult(RESULT_OK, returnIntent);
            finish();
		}
	}
}
