/*
 * Fetches the current account's principals from the REST service under the configured server URL
 * on a background thread, authenticating with the given NT credentials. On HTTP 200 it reads the
 * "principals" JSON array and maps each element to a DlxPrincipal with Gson. Other status codes
 * and any thrown exception turn into an error result. onPostExecute passes the result to the
 * TaskList listener on the UI thread.
 */
package com.sollenor.tasks2;

import android.content.Context;
import android.os.AsyncTask;

import com.sollenor.tasks2.Wrappers.DlxPrincipal;
import com.sollenor.tasks2.rest.RequestMethod;
import com.sollenor.tasks2.rest.RestClient;
import com.google.gson.Gson;

import org.apache.http.auth.NTCredentials;
import org.json.JSONArray;
import org.json.JSONObject;

public class PrincipalLoader extends
		AsyncTask<String, Void, AsyncTaskResult<DlxPrincipal[]>> {

	private Context mContext;
	private TaskList mListener = null;
	private boolean mAccessDenied = false;
	private NTCredentials mCredentials;

	public PrincipalLoader(Context context, TaskList listener, NTCredentials credentials) {

		mContext = context;
		mListener = listener;
		mCredentials = credentials;

	}

	@Override
	protected AsyncTaskResult<DlxPrincipal[]> doInBackground(String... params) {

		try {

			// GetServerURL strips one trailing slash, so the service path joins with a single
			// slash.
			String serviceURL = SettingsManager.GetServerURL(mContext)
					+ "/WebServices/RESTService.svc/GetCurrentAccountPrincipals";

			RestClient rest = new RestClient(serviceURL);
			
			rest.SetCredentials(mCredentials);
			
			rest.Execute(RequestMethod.GET);

			DlxPrincipal[] principals = null;

			// On 401 the result is built from the still-null array instead of an error, so the
			// listener receives a null result with no error. Any other non-200 code becomes an
			// error carrying the client's message.
			if (rest.getResponseCode() == 200) {

				JSONObject jsonObject = new JSONObject(rest.getResponse());
				
				JSONArray principalsJSON = jsonObject.getJSONArray("principals");

				// Sized from the JSON array, so an empty "principals" list gives an empty,
				// non-null array.
				principals = new DlxPrincipal[principalsJSON.length()];

				for (int i = 0; i < principalsJSON.length(); i++) {

					principals[i] = new Gson().fromJson(
							principalsJSON.getJSONObject(i).toString(),
							DlxPrincipal.class);

				}

			} else {

				if (rest.getResponseCode() == 401) {
					mAccessDenied = true;
				} else {

					return new AsyncTaskResult<DlxPrincipal[]>(new Exception(rest.getErrorMessage()));

				}
			}

			return new AsyncTaskResult<DlxPrincipal[]>(principals);

		} catch (Exception ex) {

			// Catches JSON errors, such as a missing "principals" key, together with anything
			// thrown by the client.
			return new AsyncTaskResult<DlxPrincipal[]>(ex);

		}
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<DlxPrincipal[]> result) {
		
		mListener.OnAllPrincipalsLoaded(result);

	}

}
