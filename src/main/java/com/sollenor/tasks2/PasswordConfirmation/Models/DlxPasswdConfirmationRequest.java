/*
 * Holds the object ID, task ID and action name that are used as the request type of
 * PasswordConfirmationChecker, with plain getters and setters and no checks.
 */
package com.sollenor.tasks2.PasswordConfirmation.Models;

public class DlxPasswdConfirmationRequest {
    private long ObjectID;
    private long TaskID;
    private String ActionName;
    
	public String getActionName() {
		return ActionName;
	}
	public void setActionName(String actionName) {
		ActionName = actionName;
	}
	public long getObjectID() {
		return ObjectID;
	}
	public void setObjectID(long objectID) {
		ObjectID = objectID;
	}
	public long getTaskID() {
		return TaskID;
	}
	public void setTaskID(long taskID) {
		TaskID = taskID;
	}  
}
