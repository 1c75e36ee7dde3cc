package com.sollenor.tasks2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.sollenor.tasks2.rest.RequestMethod;
import com.sollenor.tasks2.rest.RestClient;
import com.sollenor.tasks2.rest.WorkerStatus;
import com.google.gson.Gson;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.http.auth.NTCredentials;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Executes asynchronous http request.
 *
 * @param <TParam> Type of params.
 * @param <TResult> Type of result.
 */
public abstract class BaseAsyncLoader<TParam, TResult> extends DlxAsyncTask <TParam, Void, TResult>
{
	final protected int HTTP_CONNECTION_TIMEOUT = 20000;
	final protected Context context;

	final protected IAsyncTaskListener<AsyncTaskResult<TResult>> listener;
	final protected NTCredentials credentials;
	protected ProgressDialog dialog;
	protected WorkerStatus status;
	protected boolean mUseIdentityCookie;

	/**
	 * Base constructor
	 * @param context Context on which the task is executed. Progress dialog can be shown only on Activity instance.
	 * @param listener Callback, when the execution is completed
	 * @param credentials Valid credentials needed for REST calls.
	 */
	public BaseAsyncLoader(Context context, IAsyncTaskListener<AsyncTaskResult<TResult>> listener, NTCredentials credentials)
	{
		super(context);
		this.context = context;
		this.listener = listener;
		this.credentials = credentials;
	}

	/**
	 * Returns true in case user is not logged in.
	 * @return True, if SolleNor server returned unauthorized code.
	 */
	public boolean WasAccessDenied()
	{
		// status stays null until doInBackground assigns it, and only a 401 response sets
		// AccessDenied.
		return status == WorkerStatus.AccessDenied;
	}

	/**
	 * Shows progress dialog on Activity. <em>Note</em> that the context must be instance of android.app.Activity.
	 */
	protected void showProgressDialog(String message)
	{
		// A dialog is created only when credentials are non-null; otherwise dialog stays null and
		// onPostExecuteCore has nothing to dismiss.
		if (credentials != null)
		{
			dialog = new ProgressDialog(context);

			dialog.setMessage(message);
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	/**
	 * Retrieves message based on status code returned from SolleNor server.
	 * */
	public CharSequence GetStatusMessage()
	{
		// no_tasks is the fallback for OK, for a null status and for any status not listed below.
		CharSequence message = context.getText(R.string.no_tasks);
		if (status == WorkerStatus.EmptyURL)
		{
			message = context.getText(R.string.empty_server_url);
		}
		else if (status == WorkerStatus.NotLoggedIn)
		{
			message = context.getText(R.string.not_logged_in);
		}
		else if (status == WorkerStatus.TimeOut)
		{
			message = context.getText(R.string.no_connection);
		}
		else if (status == WorkerStatus.NotFound || status == WorkerStatus.Exception)
		{
			message = context.getText(R.string.bad_server_url);
		}
		else if (status == WorkerStatus.AccessDenied)
		{
			message = context.getText(R.string.not_logged_in);
		}
		return message;
	}

	public WorkerStatus getWorkerStatus() { return status; }

	/**
	 * Called, when the loading is completed. Notifies listener and hides progress dialog.
	 * @param result Task result or null if some error occurred.
	 */
	@Override
	protected void onPostExecuteCore(AsyncTaskResult<TResult> result)
	{
		SettingsManager.UpdateLocale(context);

		// Reached through DlxAsyncTask.onPostExecute, which passes on results with no error and a
		// non-null value, and from TaskListLoader with every result.
		if (result != null && dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
		listener.OnAsyncTaskComplete(result);
	}

	/**
	 * Subclasses return the path appended to the server URL, e.g.
	 * "/WebServices/RESTService.svc/DelegateResolution".
	 */
	protected String ServerUrlEnd()
	{
		throw new NotImplementedException("must impl ServerUrlEnd");
	}

	/**
	 * Implementation of REST POST using RestClient
	 * @param params Values passed to http post call (e.g. filters for list).
	 */
	@Override
	protected AsyncTaskResult<TResult> doInBackground(TParam... params)
	{
		TResult result = null;
		Gson gson = new Gson();

		String serviceUrl = SettingsManager.GetServerURL(context) + ServerUrlEnd();

		// execute() must be given at least one parameter; only params[0] is sent, as the JSON
		// body.
		String json = gson.toJson(params[0]);

		RestClient _client = new RestClient(serviceUrl);
		_client.AddHeader("Content-type", "application/json; charset=utf-8");
		_client.SetCredentials(credentials);
		_client.SetData(json);

        // The cookie header must be added before Execute to be part of the request.
        if (mUseIdentityCookie) {
            SetIdentityCookie(_client);
        }

		try
		{
			_client.Execute(RequestMethod.POST);

			// Only a 200 response runs doInBackgroundCore; other codes leave result null, which
			// DlxAsyncTask reports as "Result is empty".
			if (_client.getResponseCode() == 200)
			{
				result = doInBackgroundCore(_client);
				status = WorkerStatus.OK;
			}
			else if (_client.getResponseCode() == 401)
			{
				status = WorkerStatus.AccessDenied;
			}
			else if (_client.getResponseCode() == 404)
			{
				status = WorkerStatus.NotFound;
			}
			else if (_client.getResponseCode() == 400)
			{
				status = WorkerStatus.Exception;
			}
		}
		catch (ConnectTimeoutException cte)
		{
			status = WorkerStatus.TimeOut;
		}
		catch (Exception e)
		{
			return new AsyncTaskResult<TResult>(e);
		}
		return new AsyncTaskResult<TResult>(result);
	}

    protected void SetIdentityCookie(RestClient client) {
        // Produces a header such as "IdentityCookie=12345;".
        client.AddHeader("Cookie", "IdentityCookie=" + getIdentityCookieValue() + ";");
    }
	/**
	 * Processes the response of a successful request executed by the given client.
	 */
	protected TResult doInBackgroundCore(RestClient client)
	{
		throw new NotImplementedException("must impl doInBackgroundCore");
	}

    public void setUseIdentityCookie(boolean useIdentityCookie) {
        mUseIdentityCookie = useIdentityCookie;
    }

    /**
     * Decimal text of credentials.hashCode(); credentials must be non-null.
     */
    public String getIdentityCookieValue() {
        return String.valueOf(credentials.hashCode());
    }

	protected int getServerVersion() {
		return GetApp().getServerVersion();
	}

	/**
	 * The context must be an Activity whose application is a DlxApplication.
	 */
	private DlxApplication GetApp()
	{
		return (DlxApplication)((Activity)context).getApplication();
	}
}
