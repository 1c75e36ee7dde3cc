/*
 * Holds an action id, object id and password, filled only through its three setters; the class
 * offers no getters for them.
 */
package com.sollenor.tasks2.PasswordConfirmation.Models;

public class DlxPasswdValidationRequest {
    private long ActionID;
    private long ObjectID;
    private String Password;

	public void setActionID(long actionID) {
		ActionID = actionID;
	}
	public void setObjectID(long objectID) {
		ObjectID = objectID;
	}
	public void setPassword(String password) {
		Password = password;
	}
}
