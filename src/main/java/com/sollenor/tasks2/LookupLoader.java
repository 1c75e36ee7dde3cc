/*
 * Fetches lookup objects for one attribute from the server in the background and returns them as a
 * spinner-ready ArrayAdapter. The task is executed with the attribute name and a filter string.
 * The JSON response's LookupObjects array is parsed item by item with Gson, and objects whose
 * ObjectID is in the exclusion list are dropped. The listener receives either the adapter or the
 * caught exception through OnAsyncTaskComplete on the UI thread.
 */
package com.sollenor.tasks2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ArrayAdapter;

import com.sollenor.tasks2.Wrappers.DlxLookupObject;
import com.sollenor.tasks2.rest.RequestMethod;
import com.sollenor.tasks2.rest.RestClient;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.auth.NTCredentials;
import org.json.JSONArray;
import org.json.JSONObject;

public class LookupLoader extends
		AsyncTask<String, Void, AsyncTaskResult<ArrayAdapter<DlxLookupObject>>> {

	private Context mContext;
	
	private IAsyncTaskListener<AsyncTaskResult<ArrayAdapter<DlxLookupObject>>> mListener;
	private NTCredentials mCredentials;
	/**
	 * IDs to leave out of the results; it must be non-null, since contains is called on it for
	 * every item.
	 */
	private List<Long> mExcludeObjects;
	
	public LookupLoader(Context context, IAsyncTaskListener<AsyncTaskResult<ArrayAdapter<DlxLookupObject>>> listener, NTCredentials credentials, List<Long> excludeObjects)
	{
		mContext = context;
		mListener = listener;
		mCredentials = credentials;
		mExcludeObjects = excludeObjects;
	}
	
	/** The system calls this to perform work in a worker thread and
	  * delivers it the parameters given to AsyncTask.execute() */
	protected AsyncTaskResult<ArrayAdapter<DlxLookupObject>> doInBackground(String... params)
	{
		ArrayAdapter<DlxLookupObject> adapter = null;
		List<DlxLookupObject> autoCompleteItems = new ArrayList<DlxLookupObject>();
		
		try {
						
			// A Looper is prepared on the worker thread if it has none, and quit once the adapter
			// is built.
			if(Looper.myLooper()==null) {                   
                Looper.prepare();
            }
			
			// execute must receive two strings: the attribute name first, then the filter.
			String strAttribute = params[0];
			String filter = params[1];
			
			String serviceURL = SettingsManager.GetServerURL(mContext) + "/WebServices/RESTService.svc/LookupObjects/" + strAttribute;
			
			// The filter is URL-encoded so spaces or ampersands in it cannot break the query
			// string; for example "a b" becomes a+b.
			serviceURL += "?filter=" + URLEncoder.encode(filter);
			
			RestClient rest = new RestClient(serviceURL);
			
			rest.SetCredentials(mCredentials);
			
			rest.Execute(RequestMethod.GET);
			
			JSONObject response = new JSONObject(rest.getResponse());
			JSONArray lookupObjects = response.getJSONArray("LookupObjects");
			
			for (int i=0; i<lookupObjects.length(); i++)			
			{			
				DlxLookupObject lookupObject = new Gson().fromJson(lookupObjects.getJSONObject(i).toString(), DlxLookupObject.class);
				
				if (!mExcludeObjects.contains(lookupObject.ObjectID))
					autoCompleteItems.add(lookupObject);
			}
			
			adapter = new ArrayAdapter<DlxLookupObject>(mContext, android.R.layout.simple_spinner_item, autoCompleteItems); 
			
			Looper.myLooper().quit();
		}
		catch (Exception e)
		{
			return new AsyncTaskResult<ArrayAdapter<DlxLookupObject>>(e);			
		}
		
		return new AsyncTaskResult<ArrayAdapter<DlxLookupObject>>(adapter); 
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<ArrayAdapter<DlxLookupObject>> result) {
		mListener.OnAsyncTaskComplete(result);
	}

}
