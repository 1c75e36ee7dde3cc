/*
 * Asks the server's VersionCheck endpoint for its version number on a background thread while a
 * progress dialog is shown. On HTTP 200, Gson reads the body as a bare integer into a
 * DlxServerVersion marked successful. Other handled codes and connect timeouts only set the
 * inherited status, and the unsuccessful DlxServerVersion is still returned. Any other exception
 * becomes an error result.
 */
package com.sollenor.tasks2;

import android.content.Context;

import com.sollenor.tasks2.Wrappers.DlxServerVersion;
import com.sollenor.tasks2.rest.RequestMethod;
import com.sollenor.tasks2.rest.RestClient;
import com.sollenor.tasks2.rest.WorkerStatus;
import com.google.gson.Gson;

import org.apache.http.auth.NTCredentials;
import org.apache.http.conn.ConnectTimeoutException;

public class ServerVersionLoader extends BaseAsyncLoader<Object, DlxServerVersion>{

	public ServerVersionLoader(Context context, IAsyncTaskListener<AsyncTaskResult<DlxServerVersion>> listener, NTCredentials credentials) {
		super(context, listener, credentials);		
	}
	
	@Override
	protected void onPreExecute() {

		showProgressDialog(context.getString(R.string.loading_server_version) + "...");

	}
	
	@Override
	protected AsyncTaskResult<DlxServerVersion> doInBackground(Object ... params) {

		RestClient client = new RestClient(SettingsManager.GetServerURL(context) + "/webservices/RESTService.svc/VersionCheck");
		client.AddHeader("Content-type", "application/json; charset=utf-8");
		client.SetCredentials(credentials);
		
		DlxServerVersion result = new DlxServerVersion();

		try {

			client.Execute(RequestMethod.GET);			

			if (client.getResponseCode() == 200) {

				// The body must be a plain JSON number, such as 42.
				int versionCode = new Gson().fromJson(client.getResponse(), int.class);

				result.ServerVersion = versionCode;

				result.setSuccess(true);
				status = WorkerStatus.OK;

			}else{
				
				// Codes not listed in this chain leave status unchanged.
				if(client.getResponseCode() == 401){
					
					status = WorkerStatus.AccessDenied;					
					
				}else if(client.getResponseCode() == 404){
					
					status = WorkerStatus.NotFound;
					
				}else if(client.getResponseCode() == 400){
					
					status = WorkerStatus.Exception;
					
				}


			}

		} catch(ConnectTimeoutException ex){
			
			// A timeout does not produce an error result; the caller gets an unsuccessful version
			// together with the TimeOut status.
			status = WorkerStatus.TimeOut;			
			
		}catch (Exception ex) {

			return new AsyncTaskResult<DlxServerVersion>(ex);

		}

		// Both the 200 path and the failing-code paths reach this line, so every result that is
		// not an error carries the access-denied flag.
		result.setAccessDenied(super.WasAccessDenied());
		return new AsyncTaskResult<DlxServerVersion>(result);

	}	

}
