/*
 * Drives the language choice from two places, the setup screen's spinner and the settings list,
 * and checks that the choice is stored under DLX_LANGUAGE_ID as "1". It also checks that the text
 * shown afterwards comes from the Lithuanian resources. On the setup path, the old screen must
 * finish and a new SetupScreen must appear with translated buttons and the typed URL kept. On the
 * settings path, a toast in Lithuanian is expected. The two private helpers read the stored value
 * and resolve a string in an lt locale for comparison.
 */
package com.sollenor.tasks2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LanguageTest extends AppTest
{
	@Test
	public void setupLanguageChoiceRestartsTheScreenInLithuanian()
	{
		SetupScreen setup = Robolectric.buildActivity(SetupScreen.class).setup().get();
		type(setup, R.id.txtSetupURL, server.getBaseUrl());
		Spinner spinner = setup.findViewById(R.id.spnLanguage);
		assertEquals("English", spinner.getSelectedItem());

		long now = SystemClock.uptimeMillis();
		spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Index 0 is the Lithuanian entry, as the restarted screen's selected item shows.
		spinner.setSelection(0);
		// The stored value and the restarted screen are checked only after the old screen reports
		// that it is finishing.
		waitFor(setup::isFinishing);

		assertEquals("1", storedLanguage(setup));
		SetupScreen restarted = follow(setup, SetupScreen.class);
		assertEquals(lithuanian(R.string.setup_button), ((Button)restarted.findViewById(R.id.btnSetup)).getText().toString());
		assertEquals(lithuanian(R.string.help_button), ((Button)restarted.findViewById(R.id.btnHelp)).getText().toString());
		assertEquals("Lietuvių", ((Spinner)restarted.findViewById(R.id.spnLanguage)).getSelectedItem());
		// The URL typed before the language change must survive the restart.
		assertEquals(server.getBaseUrl(), ((EditText)restarted.findViewById(R.id.txtSetupURL)).getText().toString());
	}

	@Test
	public void settingsLanguageChoiceIsStoredAndAnnouncedInIt()
	{
		TaskList list = openTaskList(LOGIN, PASSWORD);
		shadowOf(list).clickMenuItem(R.id.miSettings);
		Preferences prefs = follow(list, Preferences.class);

		// Position 2 is the language row; SettingsTest expects three rows in all.
		prefs.getListView().performItemClick(null, 2, 2);  // Language
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choice).clickOnItem(0);  // Lietuvių
		choice.dismiss();  // the preference posts this to the dialog's window, which Robolectric never runs
		// The toast is awaited rather than read at once.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("1", storedLanguage(prefs));
		assertEquals(lithuanian(R.string.language_changed), ShadowToast.getTextOfLatestToast());
	}

	private static String storedLanguage(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString("DLX_LANGUAGE_ID", null);
	}

	/**
	 * Resolves id through a configuration context set to the lt locale, so the expected text comes
	 * from the Lithuanian resources whatever the test's default locale is.
	 */
	private static String lithuanian(int id)
	{
		Configuration config = new Configuration();
		config.setLocale(new Locale("lt"));
		return RuntimeEnvironment.getApplication().createConfigurationContext(config).getString(id);
	}
}
