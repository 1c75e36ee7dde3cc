/*
 * Drives login. It serves credentials from memory or preferences, and shows a login dialog when
 * none are stored but a server URL is set. Dismissing the dialog with a username and password
 * starts a LoginManager task, whose result comes back through OnLoginAttempted. Success saves the
 * credentials and notifies the listener; failure shows an alert whose retry button reopens the
 * dialog. mLoginDlg is non-null only while a dialog is open, which keeps a second one from being
 * stacked.
 */
package com.sollenor.tasks2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.LayoutInflater;

import com.sollenor.tasks2.rest.RestClient;

import java.util.Locale;

import org.apache.http.auth.NTCredentials;
import org.apache.commons.lang3.math.NumberUtils;

public class SecurityManager implements DialogInterface.OnDismissListener, ILoginAttemptedListener<AsyncTaskResult<RestClient>> {
	
	private Context mContext;
	private NTCredentials mCredentials;
	private LoginDialog mLoginDlg;
	private LayoutInflater mInflater;
	private ILoginSuccessfulListener mListener;
	
	
	
	public SecurityManager(Context context, LayoutInflater inflater, ILoginSuccessfulListener listener){
		
		mContext = context;
		mInflater = inflater;
		mListener = listener;
	}
	
	/**
	 * Returns null while no credentials exist. The dialog shown in that case delivers credentials
	 * later through OnLoginAttempted, not through this return value.
	 */
	public NTCredentials GetCredentials() {			

		if(mCredentials == null){
			mCredentials = SettingsManager.ReadCredentials(mContext);
		}
		
		if(mCredentials == null && SettingsManager.GetServerURL(mContext) != null && SettingsManager.GetServerURL(mContext).length() > 0){
			
			ShowLoginDialog();
		}

		return mCredentials;
	}
	
	
	public void ClearCredentials(){
		
		// Storing these empty credentials leaves the stored username empty, so ReadCredentials
		// returns null until the next successful login.
		NTCredentials cred = new NTCredentials("");
		mCredentials = null;
		SettingsManager.SaveCredentials(cred, mContext);
		
	}
	
	
	public void DoLogin(){
		
		ShowLoginDialog();
		
	}
	
	private void ShowLoginDialog() {
		// GetCredentials, DoLogin and the retry button all end up here, and the null check stops
		// them from opening a second dialog.
		if(mLoginDlg == null){
			mLoginDlg = new LoginDialog(mContext,mInflater);
			mLoginDlg.show().setOnDismissListener(this);
		}
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
		// If either value is null, no login is attempted. The field is still cleared so that a
		// later call can show the dialog again.
		String username = mLoginDlg.GetUserName();
		String password = mLoginDlg.GetPassword();		
		if(username != null && password != null){
			
			AttemptLogin(username, password);
			
		}
		mLoginDlg = null;
		
	}

	/**
	 * Reapplies the stored language, then splits the name at the first backslash. For example,
	 * "CORP\ann" gives domain "CORP" and user "ann", while a name without a backslash keeps an
	 * empty domain. The resulting credentials go to a LoginManager task, and its outcome returns
	 * through OnLoginAttempted.
	 */
	private void AttemptLogin(String apUsername, String password) {
		
		//Set default locale 
		Locale preferredLocale = SettingsManager.GetCurrentLocale(mContext);
		// Requires mContext to be an Activity, because the resources of its base context are
		// updated below.
		Locale.setDefault(preferredLocale);
		Configuration config = new Configuration(); 
		config.locale = preferredLocale; 
		((Activity) mContext).getBaseContext().getResources().updateConfiguration(config, ((Activity) mContext).getBaseContext().getResources().getDisplayMetrics()); 		
		
		String username = "";
		String domain = "";
		if(apUsername.contains("\\")){
			
			domain = apUsername.substring(0,apUsername.indexOf("\\"));
			username = apUsername.substring(apUsername.indexOf("\\")+1);		
			
		}else{
			
			username = apUsername;
			
		}
								
		
		LoginManager manager = new LoginManager(mContext,this);
		NTCredentials credentials = new NTCredentials(username, password, "", domain);				
		manager.execute(credentials);
	
		
			
	}


	@Override
	public void OnLoginAttempted(AsyncTaskResult<RestClient> result) {
				
		if(result.GetError() != null){
			
			//Log in error
			ErrorDialog err = new ErrorDialog(mContext,mInflater);
			err.ShowError(result.GetError());
			
		}else{	
		
			int responseCode = 0;
			String responseBody = "";
		
			RestClient restResult = result.GetResult();
			if(result != null){
				
				responseCode = restResult.getResponseCode();				
				responseBody = restResult.getResponse();
				
				// Keeps only the first line for the numeric check below; for example, "42\nok"
				// becomes "42".
				if(responseBody.contains("\n")){
					
					responseBody = responseBody.substring(0,responseBody.indexOf("\n"));
					
				}
				
			}			
			
			// Success needs HTTP 200 and a first line that parses to a number above zero; any other
			// first line counts as 0.
			if(responseCode == 200 && NumberUtils.toLong(responseBody) > 0){
				
				//Logged in
				mCredentials = restResult.GetCredentials();				
				// Persisted so that later GetCredentials or ReadCredentials calls find the
				// credentials without showing a dialog.
				SettingsManager.SaveCredentials(mCredentials, mContext);
				
				if(mListener != null){
					mListener.OnLoggedIn();				
				}
				
				
			}else{
				
				//Log in error
								
				AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);		
				dialog.setTitle(mContext.getString(R.string.login_failed_title));
		        dialog.setMessage(mContext.getString(R.string.login_failed_message));
		        dialog.setCancelable(true);
		        // The retry button reopens the login dialog, and the negative button only closes
		        // the alert.
		        dialog.setPositiveButton(mContext.getString(R.string.login_retry), new DialogInterface.OnClickListener() {	        	
		            public void onClick(DialogInterface dialog, int buttonId) {
		            	
		            	if (buttonId == DialogInterface.BUTTON_POSITIVE) {
		            		
		            		ShowLoginDialog();
		            		
		            	}else{
		            		
		            		dialog.dismiss();
		            		
		            	}	            	
		            	
		            }
		        });
		        
		        dialog.setNegativeButton(mContext.getString(R.string.login_cancel), null);
		        dialog.show();
				
			}
			
		}		
		
	}
}
