/*
 * Covers completing task 1011. On the default server version, completing opens
 * PasswordConfirmationDlg and adds a confirmation to the server state. A wrong password leaves the
 * dialog open and the task Open, while the right one completes the task and marks the confirmation
 * valid and used. At version 754, completing skips the dialog and records no confirmation. A
 * separate test checks that AESCryptography objects built with different keys don't affect each
 * other's encryption.
 */
package com.sollenor.tasks2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sollenor.tasks2.Cryptography.AESCryptography;
import com.sollenor.tasks2.PasswordConfirmation.PasswordConfirmationDlg;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** An action the server wants confirmed with the user's password. */
public class PasswordConfirmationTest extends AppTest
{
	@Test
	public void wrongPasswordIsRefusedAndTheRightOneRunsTheHeldAction()
	{
		ObjectForm form = openTask(openTaskList(LOGIN, PASSWORD), 1011).get();
		form.findViewById(R.id.btnTaskComplete).performClick();
		PasswordConfirmationDlg dialog = follow(form, PasswordConfirmationDlg.class);
		// One confirmation record already exists when the dialog opens, before any password is
		// typed.
		assertEquals(1, confirmations().size());

		type(dialog, R.id.txtPassword, "Ruduo2024");
		dialog.findViewById(R.id.btnPassConfirm).performClick();
		// For a wrong password the toast is the only visible sign, so it is awaited before
		// checking that nothing else changed.
		waitFor(() -> dialog.getString(R.string.pri_password_incorrect).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(dialog.isFinishing());
		assertEquals("Open", task(1011).get("State").getAsString());

		type(dialog, R.id.txtPassword, PASSWORD);
		dialog.findViewById(R.id.btnPassConfirm).performClick();
		waitFor(dialog::isFinishing);
		waitFor(form::isFinishing);
		assertEquals("Completed", task(1011).get("State").getAsString());
		// Confirmation records live in the shared server JSON, so nested fields are read under the
		// server lock.
		synchronized (server)
		{
			JsonObject confirmation = confirmations().get(0).getAsJsonObject();
			assertTrue(confirmation.get("Valid").getAsBoolean());
			assertTrue(confirmation.get("Used").getAsBoolean());
		}
	}

	@Test
	public void serversBefore755CompleteWithoutAskingForThePassword()
	{
		server.setVersion(754);
		ObjectForm form = openTask(openTaskList(LOGIN, PASSWORD), 1011).get();
		form.findViewById(R.id.btnTaskComplete).performClick();
		waitFor(form::isFinishing);
		assertNull(shadowOf(form).peekNextStartedActivity());
		assertEquals("Completed", task(1011).get("State").getAsString());
		assertEquals(0, confirmations().size());
	}

	/** The password is encrypted with the request's own key, even when a cipher for another key was made in between. */
	@Test
	public void eachCipherKeepsItsOwnKey()
	{
		AESCryptography request = new AESCryptography("12345");
		// Built only to see whether its key leaks into request's later Encrypt.
		new AESCryptography("another key");
		String sent = request.Encrypt(PASSWORD);
		// A fresh cipher with the same key must decrypt what request produced, so the result
		// depends only on the key string given.
		assertEquals(PASSWORD, new AESCryptography("12345").Decrypt(sent));
	}

	/**
	 * The lock covers only fetching the array, so callers that read inside it lock again, as the
	 * first test does.
	 */
	private JsonArray confirmations()
	{
		synchronized (server)
		{
			return server.state().getAsJsonArray("Confirmations");
		}
	}
}
