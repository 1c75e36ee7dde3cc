/*
 * Sends one signing request to the server's REST Sign endpoint on a background task and turns the
 * reply into a DlxSigningResult wrapped in an AsyncTaskResult. The DlxSigningData given to the
 * constructor is used only for the progress message. doInBackground serializes its own first
 * argument to JSON and POSTs it. The inherited status field records how the HTTP exchange ended,
 * while any thrown exception except a connect timeout comes back inside the result.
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
import com.sollenor.tasks2.sign.models.DlxSigningData;
import com.sollenor.tasks2.sign.models.DlxSigningResult;
import com.google.gson.Gson;

import org.apache.http.HttpStatus;
import org.apache.http.auth.NTCredentials;
import org.apache.http.conn.ConnectTimeoutException;

public class SigningActionPerformer extends BaseAsyncLoader<DlxSigningData, DlxSigningResult> {

    /**
     * Kept so that onPreExecute can show the control code before the request starts.
     */
    private DlxSigningData signingData;

    public SigningActionPerformer(Context context, IAsyncTaskListener<AsyncTaskResult<DlxSigningResult>> listener,
                                  NTCredentials credentials,
                                  DlxSigningData signingData){

        super(context, listener, credentials);

        this.signingData = signingData;
    }

    @Override
    protected void onPreExecute(){
        // Puts the control code on its own line under the progress text: a newline, the localized
        // label, a space, then the code.
        String controlCodeString = String.format("\n%s %s", context.getString(R.string.sign_control_code), signingData.getControlCode());

        showProgressDialog(context.getString(R.string.sign_performing_signing) + "..." + controlCodeString);
    }

    @Override
    protected String ServerUrlEnd(){ return "/webservices/RESTService.svc/Sign"; }

    @Override
    protected AsyncTaskResult<DlxSigningResult> doInBackground(DlxSigningData... params) {

        DlxSigningResult result = new DlxSigningResult();
        Gson gson = new Gson();

        // The path from ServerUrlEnd is appended to the configured server URL to form the POST
        // target.
        RestClient client = new RestClient(SettingsManager.GetServerURL(context) +  ServerUrlEnd());
        client.AddHeader("Content-type", "application/json; charset=utf-8");
        client.SetCredentials(credentials);
        // Only params[0] is sent, and this line runs outside the try block, so execute must be
        // given at least one DlxSigningData.
        client.SetData(gson.toJson(params[0]));
        try {

            client.Execute(RequestMethod.POST);

            // 401, 404 and 400 each map to their own status. Any other non-200 code leaves status
            // unchanged and returns the empty result created above.
            if (client.getResponseCode() == HttpStatus.SC_OK){
                result = new Gson().fromJson(client.getResponse(), DlxSigningResult.class);
                status = WorkerStatus.OK;
            }
            else if(client.getResponseCode() == HttpStatus.SC_UNAUTHORIZED)
                status = WorkerStatus.AccessDenied;
            else if (client.getResponseCode() == HttpStatus.SC_NOT_FOUND)
                status = WorkerStatus.NotFound;
            else if (client.getResponseCode() == HttpStatus.SC_BAD_REQUEST) {
                status = WorkerStatus.Exception;
            }
        }
        catch (ConnectTimeoutException e){
            // A connect timeout is reported through status, and the listener still gets the empty
            // result rather than an exception.
            status = WorkerStatus.TimeOut;
        }
        catch (Exception e) {

            // Any other failure, including a Gson parse error on the response body, is returned as
            // the exception inside AsyncTaskResult.
            return new AsyncTaskResult<DlxSigningResult>(e);
        }

        return new AsyncTaskResult<>(result);
    }
}
