/*
 * Asks the REST service for the server's feature list on a background thread, using the supplied
 * NT credentials, and passes the outcome to TaskList.OnAllFeaturesLoaded on the UI thread. An HTTP
 * 200 body must hold a "Features" array (capital F), and Gson turns each element into a
 * DlxFeature. A 401 gives a result with a null array and no error. Other failing codes give an
 * error built from the client's message, and any exception becomes an error result.
 */
package com.sollenor.tasks2;

import android.content.Context;
import android.os.AsyncTask;

import com.sollenor.tasks2.Wrappers.DlxFeature;
import com.sollenor.tasks2.rest.RequestMethod;
import com.sollenor.tasks2.rest.RestClient;
import com.google.gson.Gson;

import org.apache.http.auth.NTCredentials;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServerFeatureLoader extends AsyncTask<String, Void, AsyncTaskResult<DlxFeature[]>> {

	private Context mContext;
	private TaskList mListener = null;
	private boolean mAccessDenied = false;
	private NTCredentials mCredentials;

	public ServerFeatureLoader(Context context, TaskList listener, NTCredentials credentials) {

		mContext = context;
		mListener = listener;
		mCredentials = credentials;

	}

	@Override
	protected AsyncTaskResult<DlxFeature[]> doInBackground(String... params) {

		try {

			String serviceURL = SettingsManager.GetServerURL(mContext)
					+ "/WebServices/RESTService.svc/GetServerFeatures";

			RestClient rest = new RestClient(serviceURL);
			
			rest.SetCredentials(mCredentials);
			
			rest.Execute(RequestMethod.GET);

			DlxFeature[] features = null;

			if (rest.getResponseCode() == 200) {
				
				JSONObject jsonObject = new JSONObject(rest.getResponse());
				JSONArray featuresJSON = jsonObject.getJSONArray("Features");
				// An empty "Features" array gives an empty, non-null array rather than null.
				features = new DlxFeature[featuresJSON.length()];
				for (int i = 0; i < featuresJSON.length(); i++) {
					features[i] = new Gson().fromJson(featuresJSON.getJSONObject(i).toString(), DlxFeature.class);
				}

			} else {

				if (rest.getResponseCode() == 401) {
					mAccessDenied = true;
				} else {
					return new AsyncTaskResult<DlxFeature[]>(new Exception(rest.getErrorMessage()));
				}
			}

			return new AsyncTaskResult<DlxFeature[]>(features);

		} catch (Exception ex) {

			return new AsyncTaskResult<DlxFeature[]>(ex);

		}
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<DlxFeature[]> result) {		
		// Runs on the UI thread. mListener is used without a null check, so the constructor must
		// be given a listener.
		mListener.OnAllFeaturesLoaded(result);

	}
	
}
