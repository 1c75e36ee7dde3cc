/*
 * Switches the primary account on the server as an AsyncTask. onPreExecute shows a blocking
 * progress dialog when credentials were given. doInBackground posts the account ID as JSON to the
 * ChangePrimaryAccount service. onPostExecute closes the dialog and hands the result, whether
 * success or error, to the TaskList listener.
 */
package com.sollenor.tasks2;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.sollenor.tasks2.rest.RequestMethod;
import com.sollenor.tasks2.rest.RestClient;
import com.google.gson.Gson;

import org.apache.http.auth.NTCredentials;

/**
 * Switches active account in SolleNor server.
 * */
public class ChangeAccount extends AsyncTask<String, Void, AsyncTaskResult<String>>
{
	final private int HTTP_CONNECTION_TIMEOUT = 20000;
	private Context mContext = null;
	private TaskList mListener = null;
	/**
	 * These credentials only decide whether the progress dialog is shown; doInBackground sends
	 * credentials read fresh from settings.
	 */
	private NTCredentials mCredentials = null;
	private ProgressDialog mDialog;

	public ChangeAccount(Context context, TaskList listener, NTCredentials credentials)
	{
		mContext = context;
		mListener = listener;
		mCredentials = credentials;
	}

	/**
	 * Shows progress dialog.
	 */
	@Override
	protected void onPreExecute()
	{
		if (mCredentials != null)
		{
			mDialog = new ProgressDialog(mContext);

			mDialog.setMessage(mContext.getString(R.string.changing_account_dialog_text) + "...");
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(false);
			mDialog.show();
		}
	}

	/**
	 * Change primary account
	 */
	@Override
	protected AsyncTaskResult<String> doInBackground(String... accountID)
	{
		Gson gson = new Gson();

		String serviceURL = SettingsManager.GetServerURL(mContext) + "/WebServices/RESTService.svc/ChangePrimaryAccount";

		// Gson serializes the single ID as a JSON string literal, so the argument 42 is sent as
		// the quoted text "42"; only the first argument is used.
		String actionData = gson.toJson(accountID[0]);

		RestClient rest = new RestClient(serviceURL);
		RequestMethod actionMethod = RequestMethod.POST;

		rest.AddHeader("Content-type", "application/json; charset=utf-8");
		NTCredentials credentials = SettingsManager.ReadCredentials(mContext);
		rest.SetCredentials(credentials);
		rest.SetData(actionData);
		rest.SetTimeOut(HTTP_CONNECTION_TIMEOUT);

		try
		{
			rest.Execute(actionMethod);
		}
		catch (Exception e)
		{
			return new AsyncTaskResult<String>(e);
		}

		// The response code is not inspected here; any call that returns from Execute without
		// throwing yields the account ID as the result.
		return new AsyncTaskResult<String>(accountID[0]);
	}

	/**
	 * Hides progress dialog and notifies listener.
	 */
	@Override
	protected void onPostExecute(AsyncTaskResult<String> result)
	{
		SettingsManager.UpdateLocale(mContext);

		if (mDialog != null && mDialog.isShowing())
		{
			mDialog.dismiss();
		}

		mListener.OnPrimaryAccountSwitched(result);
	}
}
