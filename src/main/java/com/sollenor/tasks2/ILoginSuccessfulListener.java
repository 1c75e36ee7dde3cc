/*
 * Callback with no arguments, fired after a successful login.
 */
package com.sollenor.tasks2;

public interface ILoginSuccessfulListener {
	public void OnLoggedIn();
}//ILoginSuccessfulListener
