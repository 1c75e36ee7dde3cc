/*
 * Sends an encrypted password check to the password service and decodes the reply, which is itself
 * encrypted. The constructor sets the inherited identity-cookie flag. getIdentityCookieValue then
 * supplies the AES key that is used both by the caller to encrypt the password and here to decrypt
 * the response. The result carries the parsed validity and the raw encrypted reply.
 */
package com.sollenor.tasks2.PasswordConfirmation;

import android.content.Context;

import com.sollenor.tasks2.AsyncTaskResult;
import com.sollenor.tasks2.BaseAsyncLoader;
import com.sollenor.tasks2.Cryptography.AESCryptography;
import com.sollenor.tasks2.IAsyncTaskListener;
import com.sollenor.tasks2.PasswordConfirmation.Models.DlxPasswdValidationRequest;
import com.sollenor.tasks2.PasswordConfirmation.Models.DlxPasswdValidationResult;
import com.sollenor.tasks2.R;
import com.sollenor.tasks2.rest.RestClient;
import com.google.gson.Gson;

import org.apache.http.auth.NTCredentials;

public class PasswordValidityChecker extends BaseAsyncLoader<DlxPasswdValidationRequest, DlxPasswdValidationResult>{
	
	public PasswordValidityChecker (Context context, IAsyncTaskListener<AsyncTaskResult<DlxPasswdValidationResult>> notifyOnCompleteListener, NTCredentials credentials){
		super(context, notifyOnCompleteListener, credentials); 
		
		// The flag is set in the constructor so that it is in place before the caller reads the
		// key or calls execute.
		mUseIdentityCookie = true;
	}
	
	@Override
	protected void onPreExecute() {
    	showProgressDialog(context.getString(R.string.checking_passwd_validity) + "...");	
	}
	
	@Override
	protected String ServerUrlEnd() {
		return "/webservices/RESTServices/PasswordService.svc/IsPasswordValid"; 
	}

	@Override
	protected DlxPasswdValidationResult doInBackgroundCore(RestClient client) {
		String jsonResponseEnc = client.getResponse();
		
        // The key must be the same one the caller used to encrypt the password, or the reply
        // cannot be read.
        AESCryptography aesCryptography = new AESCryptography(getIdentityCookieValue());
        
        String jsonResponse = aesCryptography.Decrypt(jsonResponseEnc);
		
		Gson gson = new Gson();
		DlxPasswdValidationResult passwdValidationResult = gson.fromJson(jsonResponse, DlxPasswdValidationResult.class);
		// PasswordResult keeps the still-encrypted reply with JSON quoting removed, not the
		// decrypted text.
		passwdValidationResult.PasswordResult = CleanBase64(jsonResponseEnc);
		
		return passwdValidationResult;
	}
	
	private String CleanBase64(String s){
		if (s != null && !s.isEmpty()){
			// This strips the JSON string quotes and escape backslashes: "Qk\/x==" in quotes
			// becomes Qk/x==. Null or empty input is returned unchanged.
			return s.replace("\"", "").replace("\\", "");
		} else {
			return s;		
		}
	}
}
