/*
 * Fetches one object's action, task or performer log from the REST service on a background thread
 * and turns it into a list adapter. The title, compared without case against three string
 * resources, picks the endpoint, and params[0] supplies the object id appended to it. Each entry
 * of the JSON LogRows array is parsed with Gson, reshaped into three display columns of a
 * MatrixCursor, and bound to the log_row layout. onPostExecute closes the progress dialog and
 * hands the listener an AsyncTaskResult holding either the adapter or the exception.
 */
package com.sollenor.tasks2;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.SimpleCursorAdapter;

import com.sollenor.tasks2.Wrappers.DlxLogRow;
import com.sollenor.tasks2.rest.RequestMethod;
import com.sollenor.tasks2.rest.RestClient;
import com.google.gson.Gson;

import org.apache.http.auth.NTCredentials;
import org.json.JSONArray;
import org.json.JSONObject;

public class LogReader extends AsyncTask<String, Void, AsyncTaskResult<SimpleCursorAdapter>>{
	
	private String mTitle;
	private Context mContext = null;
	private ProgressDialog mDialog = null;
	private NTCredentials mCredentials = null;
	private IAsyncTaskListener<AsyncTaskResult<SimpleCursorAdapter>> mListener = null;
	/**
	 * Returned by the adapter's isEnabled for every row. The four-argument constructor leaves it
	 * false.
	 */
	private boolean mClickable = false;
	
	public LogReader(String title, Context context, IAsyncTaskListener<AsyncTaskResult<SimpleCursorAdapter>> listener, NTCredentials credentials){
		mTitle = title;
		mContext = context;
		mListener = listener;
		mCredentials = credentials;
	}
	
	public LogReader(String title, Context context, IAsyncTaskListener<AsyncTaskResult<SimpleCursorAdapter>> listener, NTCredentials credentials, boolean clickable){
		mTitle = title;
		mContext = context;
		mListener = listener;
		mCredentials = credentials;
		mClickable = clickable;
	}
	
	@Override
	protected void onPreExecute(){
		// The progress dialog is shown only when credentials are set, and onPostExecute dismisses
		// it only if it was created.
		if(mCredentials != null){
			mDialog = new ProgressDialog(mContext);
			mDialog.setMessage(mContext.getString(R.string.log_loading) + "...");
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(false);
			mDialog.show();
		}//if(mCredentials != null)
	}//onPreExecute
	
	@Override
	protected AsyncTaskResult<SimpleCursorAdapter> doInBackground(String... params) {
		
		SimpleCursorAdapter logAdapter = null;
		RestClient rest = null;
		
		String strObjectID = params[0];
		
		String serviceURL = SettingsManager.GetServerURL(mContext);
		
		// A title matching none of the three leaves the server URL with only the object id
		// appended.
		if(mTitle.equalsIgnoreCase(mContext.getString(R.string.action_log_title))){
			serviceURL += "/webservices/RESTService.svc/ActionLogRows/";
		}//if(mTitle.equalsIgnoreCase(mContext.getString(R.string.action_log_title)))
		else if(mTitle.equalsIgnoreCase(mContext.getString(R.string.task_log_title))){
			serviceURL += "/webservices/RESTService.svc/TaskLogRows/";
		}//if(mTitle.equalsIgnoreCase(mContext.getString(R.string.task_log_title)))
		else if(mTitle.equalsIgnoreCase(mContext.getString(R.string.performers_log_title))){
			serviceURL += "/webservices/RESTService.svc/PerformersLogRows/";
		}//else if(mTitle.equalsIgnoreCase(mContext.getString(R.string.performers_log_title)
		
		serviceURL += strObjectID;
		
		try{
			
			// Background threads have no Looper by default, so one is prepared if missing. It is
			// quit after a request answered 200, but not after an error.
			if (Looper.myLooper() == null) {
		        Looper.prepare();
		    }
			
			rest = new RestClient(serviceURL);
			rest.SetCredentials(mCredentials);
			rest.Execute(RequestMethod.GET);
			
			// Any status other than 200 yields an error with the server's answer.
			if(rest.getResponseCode() == 200){
				
				// CursorAdapter needs an _id column, filled here with the row index. The displayed
				// columns leave it out and map in order to the date, main and extra views.
				String [] logColumns = {"_id", "Row1", "Row2and3", "Row4"};
				String[] logDisplayedColumns = {"Row1", "Row2and3", "Row4"};			
				MatrixCursor cursor = new MatrixCursor(logColumns);				
				
				JSONObject jsonObj = new JSONObject(rest.getResponse());
				JSONArray logRowsJSON = jsonObj.getJSONArray("LogRows");
				
				for(int i = 0; i < logRowsJSON.length(); i++){
					
					final DlxLogRow logRow = new Gson().fromJson(logRowsJSON.getJSONObject(i).toString(), DlxLogRow.class);
					
					// For the task log, a non-empty Row2 joins Row1: "A" and "B" become "A - B".
					if(serviceURL.toLowerCase().contains("tasklog") && logRow.Row2.length() > 0){
						logRow.Row1 += " - " + logRow.Row2;
					}//if task log
					
					String row2and3 = "";
					
					// Other logs show "Row2: Row3" in the middle column, and Row3 is dropped when
					// Row2 is empty. The task log uses "Row3: Row4" instead and then clears Row4
					// so it is not shown twice.
					if(!serviceURL.toLowerCase().contains("tasklog")){
						row2and3 = logRow.Row2;
						if(row2and3.length() > 0){
							if(logRow.Row3.length() > 0){
								row2and3 += ": " + logRow.Row3;
							}
						}
					}//if(!serviceURL.toLowerCase().contains("tasklog")) 
					else{
						row2and3 = logRow.Row3;
						if(row2and3.length() > 0){
							if(logRow.Row4.length() > 0){
								row2and3 += ": " + logRow.Row4;
							}//if(logRow.Row4.length() > 0)
						}//if(row2and3.length() > 0)
						logRow.Row4 = "";
					}//else for(!serviceURL.toLowerCase().contains("tasklog")) 					


					// An action or performer log comment without a colon gets the comment label,
					// so "ok" becomes the label followed by ": ok". Text that already contains a
					// colon is kept as is.
					if(logRow.Row4.length() > 0 && !logRow.Row4.contains(":") && (serviceURL.toLowerCase().contains("actionlog") || serviceURL.toLowerCase().contains("performerslog"))){
						logRow.Row4 = mContext.getString(R.string.log_comment_label) + ": " + logRow.Row4;
					}//if(logRow.Row4.length() > 0 && !logRow.Row4.contains(":") && (serviceURL.toLowerCase().contains("actionlog") || serviceURL.toLowerCase().contains("performerslog")))
					
					cursor.addRow(new Object[]{i, logRow.Row1, row2and3, logRow.Row4});				
					
				}//for(int i = 0; i < logRowsJSON.length(); i++)
				
				 logAdapter = new SimpleCursorAdapter(
						mContext, R.layout.log_row, 
						cursor,
						logDisplayedColumns,
						new int[] { R.id.logDateRow, R.id.logMainRow, R.id.logExtraRow })
						{
						 
						 @Override
					        public boolean isEnabled(int position) {
					            return mClickable;
					        }//isEnabled
					        
						};//SimpleCursorAdapter
				
			
			}//if(rest.getResponseCode() == 200)
			else{
				return new AsyncTaskResult<SimpleCursorAdapter>(new Exception(rest.getErrorMessage()));
			}
			
			Looper.myLooper().quit();
			
		}//try
		catch(Exception ex){
			// Failures in the request, JSON parsing or row building also end as an error result
			// instead of propagating.
			return new AsyncTaskResult<SimpleCursorAdapter>(ex);
		}
		
		return new AsyncTaskResult<SimpleCursorAdapter>(logAdapter);
		
		
	}//doInBackground
	
	@Override
	protected void onPostExecute(AsyncTaskResult<SimpleCursorAdapter> result) {
		
		if(mDialog != null){
			mDialog.dismiss();						
		}
		
		// Called on the UI thread with either the adapter or the error. The listener must be
		// non-null.
		mListener.OnAsyncTaskComplete(result);
	}//onPostExecute	
	
}
