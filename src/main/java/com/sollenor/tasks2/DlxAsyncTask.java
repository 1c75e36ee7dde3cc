/*
 * AsyncTask base whose onPostExecute shows an error dialog for a failed or empty result. Only
 * results with no error and a non-null value reach the subclass's onPostExecuteCore.
 */
package com.sollenor.tasks2;

import android.content.Context;
import android.os.AsyncTask;

public abstract class DlxAsyncTask<Params, Progress, TResult> extends AsyncTask<Params, Progress, AsyncTaskResult<TResult>>
{
    final protected Context context;
    public DlxAsyncTask(Context context)
    {
        this.context = context;
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<TResult> result)
    {
        if (result.GetError() != null)
            Helpers.ShowErrorDialog(result.GetError().getMessage(), context);
        else if (result.GetResult() == null)
            Helpers.ShowErrorDialog("Result is empty", context);
        else
            onPostExecuteCore(result);
    }

    protected abstract void onPostExecuteCore(AsyncTaskResult<TResult> result);
}
