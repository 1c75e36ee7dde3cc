/*
 * Stand-in for Firebase Crash Reporting, which no registry serves here: it writes each report to
 * the log instead of sending it.
 */
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash
{
	public static void report(Throwable throwable)
	{
		Log.e("FirebaseCrash", "report", throwable);
	}
}
