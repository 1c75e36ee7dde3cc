/*
 * Exercises the login dialog that TaskList raises when the server refuses its credentials or none
 * are stored. In one test ona's password is changed in the fake server state, and a refresh must
 * prompt, store the new password and reload her single task. In the other, stored logins are
 * turned off and the app restarts from SetupScreen. A wrong login must then show a failed-login
 * alert with a retry, after which the right login loads the list and the server features. logIn is
 * the shared step that waits for the dialog, checks its title and submits it.
 */
package com.sollenor.tasks2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.sollenor.tasks2.Cache.ServerFeaturesCache;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTest
{
	/**
	 * In Java source the doubled backslash yields a single backslash between DLX and ona.
	 */
	private static final String ONA = "DLX\\ona";

	@Test
	public void rejectedLoginIsAskedAgainStoredAndTheListReloaded()
	{
		TaskList list = openTaskList(ONA, "Ruduo2024");
		synchronized (server)  // ona's password is changed on the server
		{
			// Index 1 of Users is ona's record; the shared JSON state is edited under the server's
			// monitor, as elsewhere in these tests.
			JsonObject ona = server.state().getAsJsonArray("Users").get(1).getAsJsonObject();
			ona.addProperty("Password", "Ziema2025");
		}
		shadowOf(list).clickMenuItem(R.id.miRefresh);

		logIn(list, ONA, "Ziema2025");
		waitFor(() -> list.getListAdapter() != null);
		// ona has exactly one task in the fake data, so a count of 1 shows that the reload used
		// her login.
		assertEquals(1, list.getListAdapter().getCount());
		assertEquals("Ziema2025", SettingsManager.ReadCredentials(list).getPassword());
	}

	@Test
	public void withoutStoredLoginABadLoginOffersRetry()
	{
		TaskList list = openTaskList(ONA, "Ruduo2024");
		shadowOf(list).clickMenuItem(R.id.miSettings);
		Preferences prefs = follow(list, Preferences.class);
		prefs.getListView().performItemClick(null, 1, 1);  // Remember login: off
		assertFalse(SettingsManager.IsLoginStored(prefs));

		// the app starts again: setup is complete, so it goes straight to the task list
		SetupScreen start = Robolectric.buildActivity(SetupScreen.class).setup().get();
		TaskList again = follow(start, TaskList.class);
		assertNull(SettingsManager.ReadCredentials(again));
		TextView status = again.findViewById(android.R.id.empty);
		// The empty view shows not_logged_in only after the list has started, so the text is
		// polled.
		waitFor(() -> again.getString(R.string.not_logged_in).equals(status.getText().toString()));

		logIn(again, ONA, "Ruduo2025");
		// The alert is matched by title because the login dialog is an AlertDialog too.
		AlertDialog failed = waitForAlert(again, d -> again.getString(R.string.login_failed_title).equals(String.valueOf(shadowOf(d).getTitle())));
		assertEquals(again.getString(R.string.login_failed_message), shadowOf(failed).getMessage().toString());
		// A failed login must leave the list without an adapter.
		assertNull(again.getListAdapter());
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();  // Try again

		// Clearing the cache makes the final wait prove that the features are fetched again after
		// the successful login.
		ServerFeaturesCache.setCache(null);
		logIn(again, ONA, "Ruduo2024");
		waitFor(() -> again.getListAdapter() != null);
		assertEquals(1, again.getListAdapter().getCount());
		assertEquals("Ruduo2024", SettingsManager.ReadCredentials(again).getPassword());
		// the features, first asked for without a login, load after it
		waitFor(() -> ServerFeaturesCache.isFeatureEnabled("Feature.MobileSigningConfirmation"));
	}

	/** Waits for the list's login dialog, fills it in and presses its login button. */
	private static void logIn(TaskList list, String login, String password)
	{
		// The login dialog is told apart from other alerts by its txtLogin field.
		AlertDialog dialog = waitForAlert(list, d -> d.findViewById(R.id.txtLogin) != null);
		assertEquals(list.getString(R.string.login_title), shadowOf(dialog).getTitle().toString());
		((EditText)dialog.findViewById(R.id.txtLogin)).setText(login);
		((EditText)dialog.findViewById(R.id.txtPassword)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
