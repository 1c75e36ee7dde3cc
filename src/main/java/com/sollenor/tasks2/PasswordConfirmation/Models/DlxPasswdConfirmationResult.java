/*
 * Holds the reply that Gson parses from the confirmation check: whether a password is needed, and
 * an action ID, matched to the capitalised field names.
 */
package com.sollenor.tasks2.PasswordConfirmation.Models;

public class DlxPasswdConfirmationResult {
	private boolean NeedPasswdConfirmation;
	private long ActionID;
	
	public boolean isNeedPasswdConfirmation() {
		return NeedPasswdConfirmation;
	}
	public void setNeedPasswdConfirmation(boolean needPasswdConfirmation) {
		NeedPasswdConfirmation = needPasswdConfirmation;
	}
	public long getActionID() {
		return ActionID;
	}
	public void setActionID(long actionID) {
		ActionID = actionID;
	}
}
