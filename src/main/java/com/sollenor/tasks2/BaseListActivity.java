/*
 * A ListActivity base that gives subclasses the server version cached by DlxApplication.
 */
package com.sollenor.tasks2;

import android.app.ListActivity;

public class BaseListActivity extends ListActivity {

	protected int getServerVersion() {
		return ((DlxApplication)getApplication()).getServerVersion();
	}
}
