/*
 * Static helpers over the default shared preferences, covering the server URL, the login and setup
 * flags, the language, the credentials and the last server version, each under its own DLX_ key.
 * Every setter writes with commit(), so the value is on disk when the call returns. Language IDs
 * map to locales, which UpdateLocale applies to an Activity's resources. Passwords pass through
 * AESCryptography with the same seed in both directions, so ReadCredentials decrypts what
 * SaveCredentials encrypted.
 */
package com.sollenor.tasks2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.sollenor.tasks2.Cryptography.AESCryptography;

import java.util.Locale;

import org.apache.http.auth.NTCredentials;

public class SettingsManager {
	
	private static final String ENCRYPTION_SEED = "ENCRYPTION_SEED_PLACEHOLDER";

	public static String GetServerURL(Context context) {

		String serverUrl = null;

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		String tmpServerUrl = sp.getString("DLX_SERVER_URL", "");

		if (tmpServerUrl != null && !"".equals(tmpServerUrl)) {

			serverUrl = tmpServerUrl;

			if (serverUrl.endsWith("/")) {

				serverUrl = serverUrl.substring(0, serverUrl.lastIndexOf("/"));

			}

		}

		return serverUrl;

	}

	public static void SetServerURL(String serverURL, Context context) {

		SharedPreferences preferences = PreferenceManager	.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("DLX_SERVER_URL", serverURL);
		editor.commit();

	}
	
	public static Boolean IsLoginStored(Context context){
		
		Boolean result = false;
		

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		result = preferences.getBoolean("DLX_STORE_LOGIN", false);				


		return result;
		
	}
	
	public static void SetIsLoginStored(boolean isLoginStored, Context context){				

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("DLX_STORE_LOGIN", isLoginStored);
		editor.commit();
		
	}
	
	public static boolean IsSetupComplete(Context context){
		
		boolean isSetupComplete = false;
		
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		isSetupComplete = preferences.getBoolean("DLX_SETUP_COMPLETE", false);					
		
		return isSetupComplete;
		
	}
	
	public static void SetSetupComplete(Context context){		
		
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("DLX_SETUP_COMPLETE", true);
		editor.commit();		
		
	}

	public static void SetLanguageID(String languageID, Context context) {

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("DLX_LANGUAGE_ID", languageID);
		editor.commit();

	}

	public static Locale GetCurrentLocale(Context context) {
		
		// "1" maps to "lt" and "2" maps to "en". Any other ID, including the default "0", maps to
		// "xx", which UpdateLocale treats as keeping the current locale.
		String languageID = PreferenceManager.getDefaultSharedPreferences(context).getString("DLX_LANGUAGE_ID","0");
		
		String localeCode = "xx";
		
		if(languageID.equalsIgnoreCase("1")){
			
			localeCode = "lt";
			
		}else if(languageID.equalsIgnoreCase("2")){
			
			localeCode = "en";
			
		}
		
		return new Locale(localeCode);

	}

	public static void UpdateLocale(Context context) {



		Locale preferredLocale = GetCurrentLocale(context);
		
		// Only the "xx" marker is skipped. Any other language replaces both the JVM default locale
		// and the resource configuration. The context must be an Activity because of the casts
		// below.
		if (!preferredLocale.getLanguage().endsWith("xx")) {
			
			// Set default locale
			Locale.setDefault(preferredLocale);			
			Configuration config = new Configuration();
			config.locale = preferredLocale;
			((Activity) context).getBaseContext().getResources()
					.updateConfiguration(
							config,
							((Activity) context).getBaseContext()
									.getResources().getDisplayMetrics());

		}

	}

	public static NTCredentials ReadCredentials(Context context) {

		NTCredentials credentials = null;
		String username = "";
		String domain = "";
		String password = "";

		// Read data from preferences
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		username = preferences.getString("DLX_USERNAME", "");
		domain = preferences.getString("DLX_DOMAIN", "");
		password = preferences.getString("DLX_PASSWORD", "");			

		// Decrypt password if needed
		try {
			// An empty stored password is not decrypted, and with an empty username or password
			// the method returns null.
			if (!"".equals(password)) {

				password = new AESCryptography(ENCRYPTION_SEED).Decrypt(password);

			}
		} catch (Exception e) {

			// On a decryption failure an error dialog is shown and the method continues with the
			// stored value. Showing the dialog requires the context to be an Activity.
			ErrorDialog err = new ErrorDialog(context, ((Activity) context).getLayoutInflater());
			err.ShowError(e);

		}

		if (!"".equals(username) && !"".equals(password)) {

			// The workstation is left empty, and the domain is empty for names saved without one.
			credentials = new NTCredentials(username, password, "", domain);

		}

		return credentials;

	}

	public static void SaveCredentials(NTCredentials credentials, Context context) {
		
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

			SharedPreferences.Editor editor = preferences.edit();

			editor.putString("DLX_USERNAME", credentials.getUserName());
			editor.putString("DLX_DOMAIN", credentials.getDomain());

			// Only a non-null password is encrypted, and the encrypted text replaces the plain
			// value before it is written under DLX_PASSWORD.
			String password = credentials.getPassword();

			// Encrypt password
			if(password != null)
			{
				try {
					password = new AESCryptography(ENCRYPTION_SEED).Encrypt(password);
				} catch (Exception e) {
					ErrorDialog err = new ErrorDialog(context, ((Activity) context).getLayoutInflater());
					err.ShowError(e);	
				}
			}

			editor.putString("DLX_PASSWORD", password);

			editor.commit();		

	}



	public static void SaveServerVersion(int serverVersion, Context context){
		
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = preferences.edit();

		editor.putInt("DLX_SERVER_VERSION", serverVersion);		

		editor.commit();
		
	}
	
	public static int ReadServerVersion(Context context){
				
		int tmpServerVersion = 0;
		
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Returns 0 when no version has been saved yet.
		tmpServerVersion = preferences.getInt("DLX_SERVER_VERSION", 0);		

		return tmpServerVersion;
		
	}
	

}
