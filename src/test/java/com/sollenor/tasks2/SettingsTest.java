/*
 * Opens Preferences from the task list's settings menu and checks that it shows the values setup
 * saved: the server URL, login storage on, English as the language, and three rows in the list.
 */
package com.sollenor.tasks2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import org.junit.Test;

public class SettingsTest extends AppTest
{
	@Test
	public void settingsMenuOpensPreferencesWithTheSetupValues()
	{
		TaskList list = openTaskList(LOGIN, PASSWORD);
		shadowOf(list).clickMenuItem(R.id.miSettings);
		Preferences prefs = follow(list, Preferences.class);

		assertEquals(prefs.getString(R.string.settings_header), prefs.getTitle().toString());
		assertEquals(server.getBaseUrl(), ((EditTextPreference)prefs.findPreference("DLX_SERVER_URL")).getText());
		assertTrue(((CheckBoxPreference)prefs.findPreference("DLX_STORE_LOGIN")).isChecked());
		ListPreference language = (ListPreference)prefs.findPreference("DLX_LANGUAGE_ID");
		assertEquals("English", language.getEntry());
		// LoginTest and LanguageTest click rows 1 and 2 by position, so a change in this count or
		// order affects them too.
		assertEquals(3, prefs.getListView().getAdapter().getCount());
	}
}
