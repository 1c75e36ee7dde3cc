/*
 * Background task that posts signing data as JSON to the server's ControlCode REST endpoint and
 * parses the reply into a control code. onPreExecute shows a progress dialog. doInBackground maps
 * HTTP status codes onto the inherited status field, which callers read alongside the returned
 * result. Any failure other than a connect timeout comes back as the result's error instead.
 */
package com.sollenor.tasks2.sign;

import android.content.Context;

import com.sollenor.tasks2.AsyncTaskResult;
import com.sollenor.tasks2.BaseAsyncLoader;
import com.sollenor.tasks2.IAsyncTaskListener;
import com.sollenor.tasks2.R;
import com.sollenor.tasks2.SettingsManager;
import com.sollenor.tasks2.rest.RequestMethod;
import com.sollenor.tasks2.rest.RestClient;
import com.sollenor.tasks2.rest.WorkerStatus;
import com.sollenor.tasks2.sign.models.DlxControlCode;
import com.sollenor.tasks2.sign.models.DlxSigningData;
import com.google.gson.Gson;

import org.apache.http.auth.NTCredentials;
import org.apache.http.conn.ConnectTimeoutException;

public class ControlCodeLoader extends BaseAsyncLoader<DlxSigningData, DlxControlCode>
{
	public ControlCodeLoader(Context c, IAsyncTaskListener<AsyncTaskResult<DlxControlCode>> listener, NTCredentials credentials)
	{
		super(c, listener, credentials);
	}
	
	@Override
    protected void onPreExecute() 
	{
        super.showProgressDialog(this.context.getString(R.string.getting_control_code) + "...");
    }
 
    @Override
    protected AsyncTaskResult<DlxControlCode> doInBackground(DlxSigningData... params) 
    {
        // Starts as an empty object, so a reply that is not 200 still returns a non-null result;
        // callers must check the status.
        DlxControlCode result = new DlxControlCode();
        Gson gson = new Gson();
        RestClient client = new RestClient(SettingsManager.GetServerURL(this.context) + "/webservices/RESTService.svc/ControlCode");
    	client.AddHeader("Content-type", "application/json; charset=utf-8");
    	client.SetCredentials(this.credentials);
    	// Only the first parameter is sent, so execute needs at least one DlxSigningData.
    	client.SetData(gson.toJson(params[0]));
    	
    	try 
        {    		
			client.Execute(RequestMethod.POST);

        	// Codes other than 200, 401, 404 and 400 leave status unchanged.
        	if(client.getResponseCode() == 200)
        	{
        		result = new Gson().fromJson(client.getResponse(), DlxControlCode.class);
        		
        		this.status = WorkerStatus.OK;        		
        	}
        	else if(client.getResponseCode() == 401)
        		this.status = WorkerStatus.AccessDenied;        			        	
    		else if(client.getResponseCode() == 404)
    			this.status = WorkerStatus.NotFound;
        	else if(client.getResponseCode() == 400)
        	{
        		this.status = WorkerStatus.Exception;
        	}
        	
		} 
        catch (ConnectTimeoutException e) 
        {
        	// A connect timeout is reported through status and still returns the default result,
        	// unlike other exceptions.
        	this.status = WorkerStatus.TimeOut;
		}
        catch (Exception ex)
    	{
    		// Any other failure carries the exception instead of a result, so the listener finds
    		// it through GetError.
    		return new AsyncTaskResult<DlxControlCode>(ex);
    	}        	
    	
    	return new AsyncTaskResult<DlxControlCode>(result);
    }
}
