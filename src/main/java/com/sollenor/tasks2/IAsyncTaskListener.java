/*
 * Callback that receives a finished asynchronous task's result.
 */
package com.sollenor.tasks2;

public interface IAsyncTaskListener<T> {
    public void OnAsyncTaskComplete(T result);
}
