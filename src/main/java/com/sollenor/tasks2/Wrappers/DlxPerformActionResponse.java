/*
 * Plain data holder for the error message returned by an action.
 */
package com.sollenor.tasks2.Wrappers;

public class DlxPerformActionResponse
{
	public String getErrorMsg() {
		return ErrorMsg;
	}
	public void setErrorMsg(String errorMsg) {
		ErrorMsg = errorMsg;
	}

	private  String ErrorMsg;
}
