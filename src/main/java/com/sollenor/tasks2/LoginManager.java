/*
 * Runs one login check in the background and shows a non-cancelable progress dialog while it
 * works. It sends an authenticated GET to the Principal endpoint of the configured server and
 * passes the outcome to the listener on the UI thread. Any exception from building or executing
 * the request comes back as an error result rather than being thrown.
 */
package com.sollenor.tasks2;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.sollenor.tasks2.rest.RequestMethod;
import com.sollenor.tasks2.rest.RestClient;


import org.apache.http.auth.NTCredentials;

public class LoginManager extends AsyncTask<NTCredentials, Void, AsyncTaskResult<RestClient>>  {
	
	private ProgressDialog mDialog;
	private Context mContext;
	private ILoginAttemptedListener<AsyncTaskResult<RestClient>> mListener;
	
	public LoginManager(Context context, ILoginAttemptedListener<AsyncTaskResult<RestClient>> listener)
	{
		mContext = context;
		mListener = listener;
	}

	@Override
	protected void onPreExecute() {
        mDialog = new ProgressDialog(mContext);
        
        mDialog.setMessage(mContext.getString(R.string.login_progress) + "...");
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(false) ;
        mDialog.show();
    }
	
	@Override
	protected AsyncTaskResult<RestClient> doInBackground(NTCredentials... credentials) {
		
		RestClient rest = null;
		
		try {
			rest = new RestClient(SettingsManager.GetServerURL(mContext) + "/WebServices/RESTService.svc/Principal");
			// Only the first credentials argument is used, so execute must be given at least one.
			rest.SetCredentials(credentials[0]);
			rest.Execute(RequestMethod.GET);
		}
		catch (Exception e)
		{
			return new AsyncTaskResult<RestClient>(e);
		}
		
		return new AsyncTaskResult<RestClient>(rest);
	}
	
	@Override
	protected void onPostExecute(AsyncTaskResult<RestClient> result) {
		// The dialog is dismissed in every outcome, since errors also arrive here as a result.
		mDialog.dismiss();
		mListener.OnLoginAttempted(result);
    }

}
