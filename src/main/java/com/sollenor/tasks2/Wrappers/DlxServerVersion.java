package com.sollenor.tasks2.Wrappers;

/**
 * The server version that ServerVersionLoader read, and how the request went.
 */
public class DlxServerVersion
{
	public int ServerVersion;
	private boolean Success;
	private boolean AccessDenied;

	public boolean isSuccess() {
		return Success;
	}
	public void setSuccess(boolean success) {
		Success = success;
	}
	public boolean isAccessDenied() {
		return AccessDenied;
	}
	public void setAccessDenied(boolean accessDenied) {
		AccessDenied = accessDenied;
	}
}
