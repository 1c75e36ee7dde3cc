/*
 * Fetches the signing configurations offered by the server with a GET on the SignOptions REST
 * endpoint in a background task, then parses the JSON into DlxSigningOptions. An optional first
 * string argument is added as an extra path segment, but only when the stored server version
 * supports ASiC signatures. The outcome is reported through the inherited status field, together
 * with an AsyncTaskResult that holds either the options or the caught exception.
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
import com.sollenor.tasks2.sign.models.DlxSigningOptions;
import com.sollenor.tasks2.utils.ServerVersionUtils;
import com.google.gson.Gson;

import org.apache.http.HttpStatus;
import org.apache.http.auth.NTCredentials;
import org.apache.http.conn.ConnectTimeoutException;

public class SigningOptionsLoader extends BaseAsyncLoader<String, DlxSigningOptions> {

    public SigningOptionsLoader(Context context, IAsyncTaskListener<AsyncTaskResult<DlxSigningOptions>> listener, NTCredentials credentials){

        super(context, listener, credentials);
    }

    @Override
    protected void onPreExecute(){
        showProgressDialog(context.getString(R.string.sign_options_loading) + "...");
    }

    @Override
    protected AsyncTaskResult<DlxSigningOptions> doInBackground(String... params) {

        // This object is returned as is when the reply is not 200, so its configuration list is
        // then null.
        DlxSigningOptions signingOptions = new DlxSigningOptions();

        try {
            String serverUrl = SettingsManager.GetServerURL(context) + "/webservices/RESTService.svc/SignOptions";

            // For example, when the server supports ASiC and the argument is "abc", the URL ends
            // in /SignOptions/abc. A null argument, no arguments or an unsupported server keeps
            // the plain URL.
            if(ServerVersionUtils.isASiCSignatureSupported(SettingsManager.ReadServerVersion(context))
                && params != null && params.length > 0 && params[0] != null)
                serverUrl += String.format("/%s", params[0]);

            RestClient client = new RestClient(serverUrl);
            client.SetCredentials(credentials);
            client.SetTimeOut(HTTP_CONNECTION_TIMEOUT);
            client.Execute(RequestMethod.GET);

            if (client.getResponseCode() == HttpStatus.SC_OK){
                signingOptions = new Gson().fromJson(client.getResponse(), DlxSigningOptions.class);
                status = WorkerStatus.OK;
            } else if(client.getResponseCode() == HttpStatus.SC_UNAUTHORIZED)
                status = WorkerStatus.AccessDenied;
            else if (client.getResponseCode() == HttpStatus.SC_NOT_FOUND)
                status = WorkerStatus.NotFound;
        }
        catch (ConnectTimeoutException e){
            // A timeout is signalled only through status, and the empty options object is still
            // returned.
            status = WorkerStatus.TimeOut;
        }
        catch (Exception e) {

            // Other failures, such as a malformed JSON body, are returned as the exception instead
            // of options.
            return new AsyncTaskResult<>(e);
        }

        return new AsyncTaskResult<>(signingOptions);
    }
}
