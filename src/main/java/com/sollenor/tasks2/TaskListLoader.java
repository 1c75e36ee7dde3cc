/*
 * Background loader that fetches the user's tasks from the server's REST endpoint. It parses the
 * JSON "tasks" array with Gson into rows of a MatrixCursor and wraps that cursor in a
 * SimpleCursorAdapter for the task_row layout. doInBackground records the outcome in the inherited
 * status field and returns either the adapter (null on every non-OK path) or the caught exception.
 * onPreExecute shows a progress dialog first, and onPostExecute passes the result to
 * onPostExecuteCore.
 */
package com.sollenor.tasks2;

import android.content.Context;
import android.database.MatrixCursor;
import android.os.Looper;
import android.widget.SimpleCursorAdapter;

import com.sollenor.tasks2.Wrappers.DlxTask;
import com.sollenor.tasks2.rest.RequestMethod;
import com.sollenor.tasks2.rest.RestClient;
import com.sollenor.tasks2.rest.WorkerStatus;
import com.google.gson.Gson;

import org.apache.http.auth.NTCredentials;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Load list of tasks
 *
 */
public class TaskListLoader extends BaseAsyncLoader<Void, SimpleCursorAdapter> {

    public TaskListLoader(Context context, IAsyncTaskListener<AsyncTaskResult<SimpleCursorAdapter>> listener, NTCredentials credentials) {
        super(context, listener, credentials);
    }

    @Override
    protected void onPreExecute() {
        showProgressDialog(this.context.getString(R.string.tasks_loading) + "...");
    }

    @Override
    protected AsyncTaskResult<SimpleCursorAdapter> doInBackground(Void... params) {
        SimpleCursorAdapter tasksAdapter = null;
        RestClient rest;

        // The URL is checked before the credentials, so a missing URL reports EmptyURL even when
        // the user is also not logged in.
        if (SettingsManager.GetServerURL(this.context) == null || SettingsManager.GetServerURL(this.context).length() == 0) {
            this.status = WorkerStatus.EmptyURL;
            return new AsyncTaskResult<SimpleCursorAdapter>(tasksAdapter);
        }

        if (this.credentials == null) {
            this.status = WorkerStatus.NotLoggedIn;
            return new AsyncTaskResult<SimpleCursorAdapter>(tasksAdapter);
        }

        try {
            // Prepare a looper for this thread if it has none
            if(Looper.myLooper() == null) {
                Looper.prepare();
            }

            rest = new RestClient(SettingsManager.GetServerURL(this.context) + "/webservices/RESTService.svc/Tasks?signing=true");
            rest.SetCredentials(this.credentials);
            rest.SetTimeOut(HTTP_CONNECTION_TIMEOUT);
            rest.Execute(RequestMethod.GET);

            // A response code other than 200, 401 or 404 leaves status unchanged and the adapter
            // null.
            if(rest.getResponseCode() == 200) {
                String[] cursorColumns = { "_id", "Title", "DocumentTitle", "DocumentID", "TaskCompleteAction", "DueDate", "IsOverdue", "Created", "TaskDraftID" };
                // Pairs by position with toViews: DocumentTitle, Title, DueDate and IsOverdue go
                // to taskListDocument, taskListTitle, taskListDeadline and iconOverdue.
                String[] fromColumns = { "DocumentTitle", "Title", "DueDate", "IsOverdue" };

                MatrixCursor matrixCursor = new MatrixCursor(cursorColumns);

                // Parse only if we have some data
                if(rest.getResponse().length() > 16){
                    // A response of 16 characters or fewer skips parsing, which leaves an empty
                    // cursor while status still becomes OK.
                    JSONObject json = new JSONObject(rest.getResponse());
                    JSONArray jsonArray = json.getJSONArray("tasks");

                    for (int i=0; i<jsonArray.length(); i++){

                        DlxTask task = new Gson().fromJson(jsonArray.getJSONObject(i).toString(), DlxTask.class);
                        // Values follow the order of cursorColumns exactly; the IDs are boxed as
                        // Long.
                        matrixCursor.addRow(new Object[] { Long.valueOf(task.ObjectID), task.Title, task.DocumentTitle, Long.valueOf(task.DocumentID), task.TaskCompleteAction, task.DueDate, task.IsOverdue, task.Created, Long.valueOf(task.TaskDraftID) });
                    }
                }

                int[] toViews = { R.id.taskListDocument, R.id.taskListTitle, R.id.taskListDeadline, R.id.iconOverdue };
                tasksAdapter = new SimpleCursorAdapter(this.context, R.layout.task_row, matrixCursor, fromColumns, toViews);

                this.status = WorkerStatus.OK;
            }
            else if(rest.getResponseCode() == 401){
                this.status = WorkerStatus.AccessDenied;
            }
            else if(rest.getResponseCode() == 404) {
                this.status = WorkerStatus.NotFound;
            }
            // Quits the thread's looper even if it existed before this call; this line is skipped
            // when an exception is thrown above.
            Looper.myLooper().quit();
        }
        catch (ConnectTimeoutException e){
            // A timeout still falls through to the final return, with a null adapter and status
            // TimeOut.
            this.status = WorkerStatus.TimeOut;
        }
        catch (Exception e) {
            // Any other failure, including a JSON or Gson parse error, is returned as an error
            // result without setting status.
            return new AsyncTaskResult<SimpleCursorAdapter>(e);
        }

        return new AsyncTaskResult<SimpleCursorAdapter>(tasksAdapter);
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<SimpleCursorAdapter> result) {
        // Every outcome goes to the list, which shows the status, the error or the login dialog.
        onPostExecuteCore(result);
    }
}
