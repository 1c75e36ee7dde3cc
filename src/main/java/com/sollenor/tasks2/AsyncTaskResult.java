/*
 * Carries either a background task's result or the exception it failed with; the other field stays
 * null.
 */
package com.sollenor.tasks2;

public class AsyncTaskResult<T> {
		private T mResult;
		private Exception mError;

		public T GetResult() {
			return mResult;
		}
	
		public Exception GetError() {
			return mError;
		}
	
		public AsyncTaskResult(T result) {
			mResult = result;		
		}
	
		public AsyncTaskResult(Exception error) {
			mError = error;		
		}
}
