/*
 * Shows a screen where the user enters a comment and confirms one task action, then completes that
 * action on the server. onCreate reads the action name, ids and optional texts from the intent
 * extras. AttachButtonByAction then sets the title, the button text and the required-comment
 * marker. On click, IsCommentValid checks the comment. Without signing data the action goes
 * straight to PerformAction. With signing data, a signing step must succeed first: either
 * SigningActionPerformer alone, or ControlCodeLoader followed by FinalizeSigningActionPerformer.
 * PerformAction hands the work to ActionManager with this activity as listener, and
 * OnAsyncTaskComplete returns to the task list on success.
 */
package com.sollenor.tasks2;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sollenor.tasks2.Wrappers.DlxAction;
import com.sollenor.tasks2.Wrappers.DlxObject;
import com.sollenor.tasks2.sign.ControlCodeLoader;
import com.sollenor.tasks2.sign.FinalizeSigningActionPerformer;
import com.sollenor.tasks2.sign.SigningActionPerformer;
import com.sollenor.tasks2.sign.models.DlxControlCode;
import com.sollenor.tasks2.sign.models.DlxSigningData;
import com.sollenor.tasks2.sign.models.DlxSigningResult;
import com.sollenor.tasks2.utils.ServerVersionUtils;

import org.apache.http.auth.NTCredentials;

public class ActionComment extends BaseActivity implements View.OnClickListener, IAsyncTaskListener<AsyncTaskResult<DlxObject>>, ILoginSuccessfulListener
{
	/**
	 * Id sent both as the action's ObjectID and as the completed object's ObjectID; mTaskID below
	 * identifies the task itself.
	 */
	private long mObjectID = 0;
	/**
	 * Created at the end of onCreate; onClick, PerformAction and the signing helpers read
	 * credentials from it for their server calls.
	 */
	private SecurityManager mSecurityManager = null;
	/**
	 * Action name such as "Action.Document.ApproveReject"; it picks the default title and button
	 * text and decides whether a comment is mandatory.
	 */
	private String mCompleteAction = "";

	private String mCommentRequiredText = null;
	private String mActionButtonText = null;
	private String mTitleText = null;
	private boolean mRequireComment = false;
	private String mInProgressMessage = null;
	private long mTaskID = 0;
	/**
	 * Set only when the starter put DLX_SIGNING_DATA in the extras. Its presence switches onClick
	 * to the signing path and sets RequireSignature on the task sent to the server.
	 */
	private DlxSigningData _signingData;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SettingsManager.UpdateLocale(this);
		Bundle extras = getIntent().getExtras();

		// get the task info
		this.mCompleteAction = extras.getString("DLX_COMPLETE_ACTION");
		this.mObjectID = extras.getLong("DLX_OBJECT_ID");
		this.mTaskID = extras.getLong("DLX_TASK_ID");
		if (extras.containsKey("DLX_SIGNING_DATA"))
		{
			this._signingData = extras.getParcelable("DLX_SIGNING_DATA");
		}

		// The layout must be set before AttachButtonByAction, which looks up its views by id.
		setContentView(R.layout.action_comment);

		// get needed extras
		this.mCommentRequiredText = extras.getString("DLX_COMMENT_REQUIRED_TEXT", null);
		// A missing key gives null or false, which AttachButtonByAction and PerformAction treat as
		// "keep the default".
		this.mActionButtonText = extras.getString("DLX_ACTION_BUTTON_TEXT", null);
		this.mTitleText = extras.getString("DLX_TITLE_TEXT", null);
		this.mRequireComment = extras.getBoolean("DLX_REQUIRE_COMMENT", false);
		this.mInProgressMessage = extras.getString("DLX_IN_PROGRESS_MESSAGE", null);

		// attach the 'correct' button to the screen
		AttachButtonByAction();

		// get the credentials on load
		mSecurityManager = new SecurityManager(this, this.getLayoutInflater(), this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Reapplies the locale through SettingsManager, as onCreate does, since a configuration
		// change handled here does not rerun onCreate.
		SettingsManager.UpdateLocale(this);
	}

	/**
	 * Defaults come from the action name first and explicit extras are applied last, so a passed
	 * title or button text wins. An action name matching none of the five cases keeps the layout's
	 * own texts unless extras supply them.
	 */
	private void AttachButtonByAction()
	{
		// get the title section
		TextView lblTitle = (TextView) findViewById(R.id.lbDialogTitle);

		// get the action button and set the click listener
		Button actionButton = (Button) findViewById(R.id.btnActionComplete);
		actionButton.setOnClickListener(this);

        // Set only for the two reject variants, mirroring IsCommentValid, so the label marker
        // matches the validation rule.
        boolean bCommentRequired = false;

		// Approve option
		if (this.mCompleteAction.equalsIgnoreCase("Action.Document.Approve"))
		{
			lblTitle.setText(R.string.action_title_approve);
			actionButton.setText(R.string.btn_approve);
		}

		// Approve/Reject option
		else if (this.mCompleteAction.equalsIgnoreCase("Action.Document.ApproveReject"))
		{
			lblTitle.setText(R.string.action_title_approve_reject);
			actionButton.setText(R.string.btn_approve_reject);
            bCommentRequired = true;
		}

		// Endorse option
		else if (this.mCompleteAction.equalsIgnoreCase("Action.Document.Endorse"))
		{
			lblTitle.setText(R.string.action_title_endorse);
			actionButton.setText(R.string.btn_endorse);
		}

		// Endorse/Reject option
		else if (this.mCompleteAction.equalsIgnoreCase("Action.Document.EndorseReject"))
		{
			lblTitle.setText(R.string.action_title_endorse_reject);
			actionButton.setText(R.string.btn_endorse_reject);
            bCommentRequired = true;
		}

		// Endorse/Abstain option
		else if (this.mCompleteAction.equalsIgnoreCase("Action.Document.EndorseAbstain"))
		{
			lblTitle.setText(R.string.action_title_endorse_abstain);
			actionButton.setText(R.string.btn_endorse_abstain);
		}

        // Reflect that the comment is actually required.
        if ( bCommentRequired || mRequireComment )
        {
            final TextView commentLabel = (TextView) findViewById( R.id.lblComment );
            if ( commentLabel != null )
            {
                // A label reading X becomes "X *".
                commentLabel.setText(commentLabel.getText().toString() + " *");
            }
        }

		// set the 'must comment' option
		if ( this.mCommentRequiredText != null )
		{
			final TextView commentExplanation = (TextView) findViewById( R.id.lblCommentExplanation );
			commentExplanation.setText( this.mCommentRequiredText );
		}

		// if something was passed in (like title, button text) use it!
		if ( this.mActionButtonText != null )
		{
			actionButton.setText( this.mActionButtonText );
		}
		if ( this.mTitleText != null )
		{
			lblTitle.setText( this.mTitleText );
		}
	}

	public void onClick(View v)
	{
		// Validation happens here, before any signing request, so an empty required comment never
		// reaches the signing service; PerformAction checks again after signing succeeds.
		if (_signingData != null)
		{
			// get the comment
			final EditText txtComment = (EditText) findViewById(R.id.txtComment);
			String actionComment = txtComment.getText().toString();

			// make sure the comment is entered (if necessary)
			if (!IsCommentValid(mCompleteAction, actionComment))
			{
				ShowCommentRequiredMsg();
				return;
			}

			// servers older than version 753 sign directly; newer ones need a control code first
			if (!ServerVersionUtils.isNewSigningAPISupported(getServerVersion()))
			{
				PerformSigning(_signingData);
			}
			else
			{
				// The loader fetches a control code for the signing data. The listener stores it
				// on the shared _signingData before finalizing, so PerformFinalizeSigning receives
				// data that already holds the code.
				ControlCodeLoader controlCodeLoader = new ControlCodeLoader(this, new IAsyncTaskListener<AsyncTaskResult<DlxControlCode>>()
				{
					@Override
					public void OnAsyncTaskComplete(AsyncTaskResult<DlxControlCode> result)
					{
						DlxControlCode controlCodeResult = result.GetResult();
						if (controlCodeResult.isSuccess())
						{
							_signingData.setControlCode(controlCodeResult.getControlCode());
							//perform signing
							PerformFinalizeSigning(_signingData);
						}
						else
						{
							// On failure the server message is shown and, once it is dismissed,
							// the user goes to the task list without the action being completed.
							showErrorDialog(controlCodeResult.getMessage(), new DialogInterface.OnDismissListener()
							{
								@Override
								public void onDismiss(DialogInterface dialog)
								{
									goToTaskList();
								}
							});
						}
					}
				}, mSecurityManager.GetCredentials());
				controlCodeLoader.execute(_signingData);
			}
		}
		else
		{
			// Without signing data the action is completed directly; PerformAction does its own
			// comment check.
			PerformAction(mCompleteAction);
		}
	}

	/**
	 * Reads the comment and the in-progress text, taking DLX_IN_PROGRESS_MESSAGE if given and the
	 * completing_task string otherwise. An invalid comment gets a toast. Otherwise it builds the
	 * action and task objects and starts ActionManager with a password check; the result arrives
	 * in OnAsyncTaskComplete.
	 */
	private void PerformAction(String actionInternalName)
	{
		// get the comment
		final EditText txtComment = (EditText) findViewById(R.id.txtComment);
		String actionComment = txtComment.getText().toString();
		String inProgressMessage = getString(R.string.completing_task);
		if (mInProgressMessage != null)
		{
			inProgressMessage = mInProgressMessage;
		}

		// make sure the comment is entered (if necessary)
		if (!IsCommentValid(mCompleteAction, actionComment))
		{
			ShowCommentRequiredMsg();
		}
		else
		{
			// get the task to complete
			DlxObject dlxObject = new DlxObject();
			dlxObject.ObjectID = mObjectID;

			// get the credentials
			NTCredentials credentials = mSecurityManager.GetCredentials();

			// create the action
			DlxAction action = new DlxAction();
			action.ObjectID = mObjectID;
			action.Comment = actionComment;
			action.ActionName = actionInternalName;

			// A second object carries the task id and the signing flag, separate from dlxObject,
			// which carries the object id.
			DlxObject task = new DlxObject();
			task.ObjectID = mTaskID;
			// True exactly when this screen was opened with signing data.
			task.RequireSignature = _signingData == null ? false : true;

			// get an appropriate action performer
			final ActionManager actionManager = new ActionManager(dlxObject, ActionDispatcher.ActionType.TaskComplete, this, credentials, this, inProgressMessage, action, task);
			actionManager.PerformActionWithPasswordCheck();
		}
	}

	/**
	 * Signs in one request on servers without the new signing API. Only on success does it
	 * continue to PerformAction, so the action is never completed after a failed signature.
	 */
	private void PerformSigning(final DlxSigningData signingData)
	{
		SigningActionPerformer performer = new SigningActionPerformer(this, new IAsyncTaskListener<AsyncTaskResult<DlxSigningResult>>()
		{
			@Override
			public void OnAsyncTaskComplete(AsyncTaskResult<DlxSigningResult> result)
			{
				DlxSigningResult signingResult = result.GetResult();
				if (signingResult.isSuccess())
				{
					PerformAction(mCompleteAction);
				}
				else
				{
					showErrorDialog(signingResult.getMessage(), new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							goToTaskList();
						}
					});
				}
			}
		}, mSecurityManager.GetCredentials(), signingData);

		performer.execute(signingData);
	}

	/**
	 * Second step of the newer signing flow. It expects signingData to already hold the control
	 * code set in onClick's loader callback, and on success completes the action just as
	 * PerformSigning does.
	 */
	private void PerformFinalizeSigning(final DlxSigningData signingData)
	{
		FinalizeSigningActionPerformer performer = new FinalizeSigningActionPerformer(this, new IAsyncTaskListener<AsyncTaskResult<DlxSigningResult>>()
		{
			@Override
			public void OnAsyncTaskComplete(AsyncTaskResult<DlxSigningResult> result)
			{
				DlxSigningResult signingResult = result.GetResult();
				if (signingResult.isSuccess())
				{
					PerformAction(mCompleteAction);
				}
				else
				{
					showErrorDialog(signingResult.getMessage(), new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							goToTaskList();
						}
					});
				}
			}
		}, mSecurityManager.GetCredentials(), signingData);

		performer.execute(signingData);
	}

	/**
	 * Callback from ActionManager for PerformAction. An error is shown in an ErrorDialog and the
	 * screen stays; a result that Helpers.AssertDlxObject accepts sends the user to the task list.
	 */
	public void OnAsyncTaskComplete(AsyncTaskResult<DlxObject> result)
	{
		if (result.GetError() != null)
		{
			ErrorDialog err = new ErrorDialog(this, getLayoutInflater());
			err.ShowError(result.GetError());
		}
		else
		{
			// make sure the object returned isn't null or has an error message
			if (Helpers.AssertDlxObject(result.GetResult(), this) == true)
			{
				// go to the task list
				goToTaskList();
			}
		}
	}

	/**
	 * Login callback from SecurityManager; nothing happens here because credentials are fetched
	 * from mSecurityManager at each call.
	 */
	public void OnLoggedIn()
	{
		return;
	}

	/**
	 * A comment is needed for the ApproveReject and EndorseReject actions, or when
	 * DLX_REQUIRE_COMMENT was true; otherwise any text, even empty, passes. Example:
	 * "Action.Document.EndorseReject" with "" gives false, while "Action.Document.Endorse" with ""
	 * and mRequireComment false gives true. Whitespace-only text counts as entered.
	 */
	private boolean IsCommentValid(String actionInternalName, String actionComment)
	{
		return ( !actionInternalName.equalsIgnoreCase( "Action.Document.ApproveReject" )
                  && !actionInternalName.equalsIgnoreCase( "Action.Document.EndorseReject" )
                  && !mRequireComment )
              || actionComment.length() != 0;
	}

	/**
	 * Only a toast is shown; the screen stays open so the user can type a comment and click again.
	 */
	private void ShowCommentRequiredMsg()
	{
		String errMsg = getString(R.string.comment_required);
		Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
	}
}
