/*
 * Asks the server whether an action on an object needs password confirmation, and parses the JSON
 * reply. As a BaseAsyncLoader subclass it supplies only the progress text, the endpoint path and
 * the parsing. Sending the request and notifying the listener passed to the constructor are left
 * to the base class.
 */
package com.sollenor.tasks2.PasswordConfirmation;

import android.content.Context;

import com.sollenor.tasks2.AsyncTaskResult;
import com.sollenor.tasks2.BaseAsyncLoader;
import com.sollenor.tasks2.IAsyncTaskListener;
import com.sollenor.tasks2.PasswordConfirmation.Models.DlxPasswdConfirmationRequest;
import com.sollenor.tasks2.PasswordConfirmation.Models.DlxPasswdConfirmationResult;
import com.sollenor.tasks2.R;
import com.sollenor.tasks2.rest.RestClient;
import com.google.gson.Gson;

import org.apache.http.auth.NTCredentials;

public class PasswordConfirmationChecker extends BaseAsyncLoader<DlxPasswdConfirmationRequest, DlxPasswdConfirmationResult>{
	
	public PasswordConfirmationChecker (Context context, IAsyncTaskListener<AsyncTaskResult<DlxPasswdConfirmationResult>> notifyOnCompleteListener, NTCredentials credentials){
		super(context, notifyOnCompleteListener, credentials); 
	}
	
	@Override
	protected void onPreExecute() {
    	// The progress label is the localised text with "..." appended, and it is shown before the
    	// background work starts.
    	showProgressDialog(context.getString(R.string.checking_passwd_confirmation) + "...");	
	}
	
	@Override
	protected String ServerUrlEnd() {
		return "/webservices/RESTService.svc/NeedPasswdConfirmation"; 
	}

	@Override
	protected DlxPasswdConfirmationResult doInBackgroundCore(RestClient client) {
		String jsonResponse = client.getResponse();
		
		Gson gson = new Gson();
		// Gson maps the keys NeedPasswdConfirmation and ActionID by field name. A missing key
		// leaves false or 0, and an empty body gives null instead of a result.
		return gson.fromJson(jsonResponse, DlxPasswdConfirmationResult.class);
	}
}
