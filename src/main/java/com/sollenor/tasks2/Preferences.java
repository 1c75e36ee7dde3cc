/*
 * Builds the settings screen from the app_config preference XML after applying the stored
 * language, so the screen's title and labels come out in that language. A listener on the default
 * shared preferences watches the language key. When that key changes, it applies the new locale
 * and shows a long toast. The locale is applied again on every configuration change.
 */
package com.sollenor.tasks2;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class Preferences extends PreferenceActivity {
	
	private SharedPreferences.OnSharedPreferenceChangeListener mLanguageListener;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before addPreferencesFromResource and setTitle, because both read localized
		// strings.
		SettingsManager.UpdateLocale(this);
		
		addPreferencesFromResource(R.xml.app_config);
		setTitle(getString(R.string.settings_header));
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Fires for every preference change, so it filters on the key.
		// Held in a field, since SharedPreferences keeps its listeners only weakly.
		prefs.registerOnSharedPreferenceChangeListener(mLanguageListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			
			
			public void onSharedPreferenceChanged(
					SharedPreferences sharedPreferences, String key) {
				
				// The key is matched case-insensitively against the same key that
				// SettingsManager.SetLanguageID writes.
				if(key.equalsIgnoreCase("DLX_LANGUAGE_ID")){
					ShowLanguageChangeMessage();
				}
				
			}
		});
		
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Reapplies the stored language on top of the new configuration the system hands in.
		SettingsManager.UpdateLocale(this);
		
	}
	
	private void ShowLanguageChangeMessage(){
		
		// Applied first so that the toast text is read in the newly chosen language.
		SettingsManager.UpdateLocale(this);
		
		String msg = getString(R.string.language_changed);
		
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);   
    	toast.show();
		
		
	}
	
	
	

}
