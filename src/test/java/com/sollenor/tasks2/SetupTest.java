/*
 * Tests SetupScreen's checks before and after it contacts the server. An empty URL, a blank login,
 * an empty password or an ftp URL raises a toast, with no progress dialog and no started activity.
 * A wrong password or a server at version 751 raises a message dialog and leaves setup incomplete.
 * A good login opens the task list, with the stored password different from the plain text yet
 * readable through SettingsManager.
 */
package com.sollenor.tasks2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SetupTest extends AppTest
{
	@Test
	public void setupOpensTaskListWithTheUsersTasks()
	{
		TaskList list = openTaskList(LOGIN, PASSWORD);
		// The raw preference must differ from the password while ReadCredentials returns it, so
		// the stored form is transformed.
		assertNotEquals(PASSWORD, PreferenceManager.getDefaultSharedPreferences(list).getString("DLX_PASSWORD", ""));
		assertEquals(PASSWORD, SettingsManager.ReadCredentials(list).getPassword());
		assertTrue(list.getListAdapter().getCount() > 0);
		// The count label holds the list size in parentheses, e.g. "(3)" for three tasks.
		assertTrue(((TextView)list.findViewById(R.id.lbTaskCount)).getText().toString().contains("(" + list.getListAdapter().getCount() + ")"));
	}

	@Test
	public void setupRefusesIncompleteFieldsWithoutAsking()
	{
		SetupScreen setup = Robolectric.buildActivity(SetupScreen.class).setup().get();
		String url = server.getBaseUrl();
		assertRefused(setup, "", LOGIN, PASSWORD, R.string.setup_no_URL);
		// A login of one space is refused like an empty one.
		assertRefused(setup, url, " ", PASSWORD, R.string.setup_no_login);
		assertRefused(setup, url, LOGIN, "", R.string.setup_no_password);
		// A URL with the ftp scheme is refused as invalid.
		assertRefused(setup, "ftp://127.0.0.1", LOGIN, PASSWORD, R.string.setup_invalid_URL);
		// the check's progress dialog never came up, so no request was sent
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> isOf(dialog, setup)));
		assertNull(shadowOf(setup).getNextStartedActivity());
	}

	@Test
	public void setupReportsWrongLoginAndTooOldServer()
	{
		SetupScreen setup = setUpWith(server.getBaseUrl(), LOGIN, "Ziema2024");
		assertEquals(setup.getString(R.string.setup_bad_login), shownMessage(setup));

		// The password is now right, but version 751 is refused.
		server.setVersion(751);
		type(setup, R.id.txtSetupPassword, PASSWORD);
		setup.findViewById(R.id.btnSetup).performClick();
		assertEquals(setup.getString(R.string.setup_bad_version), shownMessage(setup));

		// Neither failure marks setup complete or opens another screen.
		assertFalse(SettingsManager.IsSetupComplete(setup));
		assertNull(shadowOf(setup).getNextStartedActivity());
	}

	private static void assertRefused(SetupScreen setup, String url, String login, String password, int message)
	{
		// All three fields are overwritten on each call, so each case depends only on its own
		// arguments.
		type(setup, R.id.txtSetupURL, url);
		type(setup, R.id.txtSetupLogin, login);
		type(setup, R.id.txtSetupPassword, password);
		setup.findViewById(R.id.btnSetup).performClick();
		assertEquals(setup.getString(message), ShadowToast.getTextOfLatestToast());
	}

	/** Waits for the setup's message dialog, closes it and returns its message. */
	private static String shownMessage(SetupScreen setup)
	{
		// ProgressDialog is an AlertDialog subclass, so it is skipped to reach the message dialog.
		AlertDialog dialog = waitForAlert(setup, d -> !(d instanceof ProgressDialog));
		assertEquals(setup.getString(R.string.setup_err_dialog), shadowOf(dialog).getTitle().toString());
		// Dismissing the dialog lets the next attempt's dialog be found, which the version check
		// in the same test relies on.
		dialog.dismiss();
		return shadowOf(dialog).getMessage().toString();
	}
}
