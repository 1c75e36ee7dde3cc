/*
 * Callback that receives the outcome of a login attempt.
 */
package com.sollenor.tasks2;

public interface ILoginAttemptedListener<T> {
    public void OnLoginAttempted(T result);
}
