/*
 * Fetches a task's form data from the server's REST service on a background thread while a
 * non-cancelable progress dialog is shown. onPreExecute shows the dialog; doInBackground builds
 * the URL from two string arguments, sends a GET with the stored credentials and parses the JSON
 * reply; onPostExecute closes the dialog and passes the result to the listener. An unauthorized
 * reply sets a flag read through WasAccessDenied and still delivers an empty multi-object rather
 * than an error.
 */
package com.sollenor.tasks2;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.sollenor.tasks2.Wrappers.DlxMultiObject;
import com.sollenor.tasks2.Wrappers.DlxObject;
import com.sollenor.tasks2.rest.RequestMethod;
import com.sollenor.tasks2.rest.RestClient;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.apache.http.auth.NTCredentials;

/**
 * Loads form data given its object id (task)
 *
 */
public class FormLoader extends AsyncTask<String, Void, AsyncTaskResult<DlxMultiObject>> {
    private Context mContext;
    private NTCredentials mCredentials;
    private IAsyncTaskListener<AsyncTaskResult<DlxMultiObject>> mListener;
    private ProgressDialog mDialog;
    /**
     * Set only by a 401 reply, so read it after the listener has been called.
     */
    private boolean mAccessDenied = false;
    private String mLoadingMessage = "";

    /**
     * Constructor
     *
     * @param context   The calling context
     * @param credentials The credentials used for the REST request
     * @param listener  The caller implementing the IAsyncTaskListener interface.
     *                  Will receive form data when loading completes
     * @param loadingMessage A loading message to display while data is loading
     */
    public FormLoader(Context context, NTCredentials credentials, IAsyncTaskListener<AsyncTaskResult<DlxMultiObject>> listener, String loadingMessage){
        mContext = context;
        mCredentials = credentials;
        mListener = listener;
        mLoadingMessage = loadingMessage;

    }

    @Override
    protected void onPreExecute() {
        mDialog = new ProgressDialog(mContext);
        mDialog.setMessage(mLoadingMessage +  "..");
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(false);
        mDialog.show();
    }


    @Override
    protected AsyncTaskResult<DlxMultiObject> doInBackground(String... strObjectIDs) {
        DlxMultiObject dlxMultiObject = new DlxMultiObject();
        DlxObject dlxObject = new DlxObject();
        dlxObject.FormTabs = new ArrayList<>();
        dlxObject.AllowedActions = new ArrayList<>();


        String strServiceURL = SettingsManager.GetServerURL(mContext) + "/WebServices/RESTService.svc/MultiObject/";

        // The first argument is the object id and the second the document value, so execute("42",
        // "7") requests ".../MultiObject/42?document=7". With fewer than two arguments this throws
        // before the try block, so the error is not wrapped in a result.
        strServiceURL += strObjectIDs[0];
        strServiceURL += "?document=" + strObjectIDs[1];

        try{
            RestClient rest = new RestClient(strServiceURL);
            rest.SetCredentials(mCredentials);
            rest.Execute(RequestMethod.GET);

            if(rest.getResponseCode() == HttpStatus.SC_OK) {
                dlxMultiObject = (new Gson()).fromJson(rest.getResponse(), DlxMultiObject.class);
            }
            else if(rest.getResponseCode() == HttpStatus.SC_UNAUTHORIZED) {
                mAccessDenied = true;
            }
            else{
                // Any status other than 200 or 401 becomes an error result carrying the client's
                // error message.
                return new AsyncTaskResult<DlxMultiObject>(new Exception(rest.getErrorMessage()));
            }
        }catch(Exception ex){
            // Network and JSON failures are wrapped rather than thrown, so onPostExecute still
            // runs and the listener is always called.
            return  new AsyncTaskResult<DlxMultiObject>(ex);
        }

        return new AsyncTaskResult<DlxMultiObject>(dlxMultiObject);

    }


    @Override
    protected void onPostExecute(AsyncTaskResult<DlxMultiObject> ret) {
        // The dialog created in onPreExecute is dismissed before the listener runs.
        mDialog.dismiss();
        mListener.OnAsyncTaskComplete(ret);
    }


    public boolean WasAccessDenied(){
        return mAccessDenied;
    }

}
