/*
 * Checks a server URL by calling its VersionCheck service with a GET in the background, showing a
 * progress dialog when credentials are present. The RestClient is handed back so the listener can
 * read the response. Any exception from building or executing the request comes back as an error
 * result.
 */
package com.sollenor.tasks2;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.sollenor.tasks2.rest.RequestMethod;
import com.sollenor.tasks2.rest.RestClient;

import org.apache.http.auth.NTCredentials;

public class SolleNorURLValidator extends AsyncTask<String, Void, AsyncTaskResult<RestClient>>
{
	final private int HTTP_CONNECTION_TIMEOUT = 20000;
	private Context mContext = null;
	private IAsyncTaskListener<AsyncTaskResult<RestClient>> mListener = null;
	private NTCredentials mCredentials = null;
	private ProgressDialog mDialog;

	public SolleNorURLValidator(Context context, IAsyncTaskListener<AsyncTaskResult<RestClient>> listener, NTCredentials credentials)
	{
		mContext = context;
		mListener = listener;
		mCredentials = credentials;
	}

	@Override
	protected void onPreExecute()
	{
		if (mCredentials != null)
		{
			mDialog = new ProgressDialog(mContext);

			mDialog.setMessage(mContext.getString(R.string.setup_connecting) + "...");
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(false);
			mDialog.show();
		}
	}

	@Override
	protected AsyncTaskResult<RestClient> doInBackground(String... URL)
	{
		String serverURL = URL[0];
		// Only one trailing slash is removed before the service path is appended, so a/b/ becomes
		// a/b and a/b// becomes a/b/.
		if (serverURL.endsWith("/"))
		{
			serverURL = serverURL.substring(0, serverURL.lastIndexOf("/"));
		}

		RestClient rest;

		try
		{
			rest = new RestClient(serverURL + "/webservices/RESTService.svc/VersionCheck");
			rest.SetCredentials(mCredentials);
			rest.SetTimeOut(HTTP_CONNECTION_TIMEOUT);
			rest.Execute(RequestMethod.GET);
		}
		catch (Exception e)
		{
			return new AsyncTaskResult<RestClient>(e);
		}
		// Returned whatever the response code is; judging the reply is left to the listener.
		return new AsyncTaskResult<RestClient>(rest);
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<RestClient> result)
	{
		SettingsManager.UpdateLocale(mContext);

		if (mDialog != null && mDialog.isShowing())
		{
			mDialog.dismiss();
		}

		mListener.OnAsyncTaskComplete(result);
	}
}
