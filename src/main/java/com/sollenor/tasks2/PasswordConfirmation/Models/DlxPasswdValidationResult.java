/*
 * Holds a validation reply: Gson fills IsValid, and the checker sets PasswordResult afterwards.
 */
package com.sollenor.tasks2.PasswordConfirmation.Models;

public class DlxPasswdValidationResult {
	private boolean IsValid;
	public String PasswordResult;
	
	public boolean isValid() {
		return IsValid;
	}

	public void setValid(boolean isValid) {
		IsValid = isValid;
	}
}
