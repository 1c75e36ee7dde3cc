/*
 * Screen that collects the user's password for a pending action and has the server check it. The
 * action and object IDs come from intent extras, and the button sends them with the password,
 * which is AES-encrypted using the identity cookie value of the same PasswordValidityChecker that
 * then runs the request. When a valid reply arrives, the encrypted password result is handed to
 * the ActionManager stored in the app map, which performs the action, and the screen closes with
 * RESULT_OK. A missing manager sends the user to the task list instead. An empty or rejected
 * password only shows a toast.
 */
package com.sollenor.tasks2.PasswordConfirmation;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sollenor.tasks2.ActionManager;
import com.sollenor.tasks2.AsyncTaskResult;
import com.sollenor.tasks2.BaseActivity;
import com.sollenor.tasks2.Cryptography.AESCryptography;
import com.sollenor.tasks2.IAsyncTaskListener;
import com.sollenor.tasks2.ILoginSuccessfulListener;
import com.sollenor.tasks2.PasswordConfirmation.Models.DlxPasswdValidationRequest;
import com.sollenor.tasks2.PasswordConfirmation.Models.DlxPasswdValidationResult;
import com.sollenor.tasks2.R;
import com.sollenor.tasks2.SettingsManager;
import com.sollenor.tasks2.Wrappers.DlxAction;

import org.apache.http.auth.NTCredentials;

public class PasswordConfirmationDlg extends BaseActivity implements View.OnClickListener, 
																	 IAsyncTaskListener<AsyncTaskResult<DlxPasswdValidationResult>>,
																	 ILoginSuccessfulListener {
	
	private com.sollenor.tasks2.SecurityManager mSecurityManager = null;
	private long mObjectID = 0;
	private long mAction = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SettingsManager.UpdateLocale(this);

		setContentView(R.layout.password_confirmation);
		
		Bundle bundle = getIntent().getExtras();
		// Bundle.getLong gives 0 for a missing key, so an absent extra becomes ID 0 rather than an
		// error.
		mAction = bundle.getLong("DLX_ACTION");
		mObjectID = bundle.getLong("DLX_OBJECT_ID");
		
		AttachButtonByAction();
		
		// The manager is created once here and supplies the credentials for every later check; its
		// login callback, OnLoggedIn, does nothing.
		mSecurityManager = new com.sollenor.tasks2.SecurityManager(this, getLayoutInflater(), this);
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        SettingsManager.UpdateLocale(this);
    }
    
    private void AttachButtonByAction(){
		Button actionButton = (Button)findViewById(R.id.btnPassConfirm);
		actionButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		PerformAction();
	}
	
	private void PerformAction(){
		
		NTCredentials creds = mSecurityManager.GetCredentials();
		
		EditText et = (EditText)findViewById(R.id.txtPassword);
		String passwdPlain = et.getText().toString();
		
		// An empty field sends nothing and shows the same toast as a rejected password.
		if (passwdPlain != null && !passwdPlain.isEmpty()){
			DlxPasswdValidationRequest request = new DlxPasswdValidationRequest();
			request.setActionID(mAction);
			request.setObjectID(mObjectID);
			
			PasswordValidityChecker passwordValidityChecker = new PasswordValidityChecker(this, PasswordConfirmationDlg.this, creds);
			// The key has to come from this same checker instance, because it decrypts the reply
			// with its own identity cookie value.
			String key = passwordValidityChecker.getIdentityCookieValue();
			
			AESCryptography aesCryptography = new AESCryptography(key);
			// Only the encrypted form of the password is placed in the request; the plain text
			// never leaves this method.
			String passwdEnc = aesCryptography.Encrypt(passwdPlain);
			
			request.setPassword(passwdEnc);
			passwordValidityChecker.execute(request);	
		} else {
			ShowPasswdNotValidMsg();
		}		
	}

	@Override
	public void OnAsyncTaskComplete(AsyncTaskResult<DlxPasswdValidationResult> result) {
		DlxPasswdValidationResult passwdValidationResult = result.GetResult();
		
		if (passwdValidationResult.isValid()){
			// Without a stored ActionManager there is no action left to finish, so the user goes
			// back to the task list.
			ActionManager actionManager = (ActionManager) getApp().TakeFromMap(ActionManager.ActionManagerKey);
			if (actionManager == null){
				goToTaskList();
			} else {		
				DlxAction action = actionManager.GetActionParam();			
				// The encrypted result from the server rides along on the action, so the action
				// can prove the password check.
				action.PasswordResult = passwdValidationResult.PasswordResult;
				
				actionManager.PerformAction();
				
				// RESULT_OK tells the calling screen that the action went ahead.
				setResult(RESULT_OK);
				finish();
			}
		} else {			
			ShowPasswdNotValidMsg();
		}
	}

	@Override
	public void OnLoggedIn() {
		
	}
	
	private void ShowPasswdNotValidMsg(){
		String msg = getString(R.string.pri_password_incorrect);
		Toast toast = Toast.makeText(PasswordConfirmationDlg.this, msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);            		
		toast.show();
	}
}
