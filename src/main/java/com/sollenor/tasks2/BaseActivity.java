/*
 * Base activity with shared helpers for error dialogs, reading the server version from
 * DlxApplication and returning to the task list.
 */
package com.sollenor.tasks2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

public class BaseActivity extends Activity {

	protected void showErrorDialog(int messageResource) {
		String message = getResources().getString(messageResource);
		showErrorDialog(message);
	}

	protected void showErrorDialog(String message, DialogInterface.OnDismissListener onDismissListener) {
		Dialog dialog = new Dialog(this);
		dialog.setTitle(R.string.error_title);

		TextView textView = new TextView(this);
		textView.setText(message);
		textView.setPadding(20, 20, 20, 20);

		dialog.setContentView(textView);
		dialog.setOnDismissListener(onDismissListener);
		dialog.show();
	}

	/**
	 * Dismissing this dialog also calls onBackPressed, so by default the screen is left after an
	 * error.
	 */
	protected void showErrorDialog(String message) {
		showErrorDialog(message, new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				onBackPressed();
			}
		});
	}

	protected int getServerVersion() {
		return getApp().getServerVersion();
	}
	
	protected DlxApplication getApp() {
		// Requires the application object to be a DlxApplication, or this cast fails.
		return (DlxApplication) getApplication();
	}
	
	protected void goToTaskList() {
		Intent intent = new Intent(this, TaskList.class);
		// FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing TaskList in the task
		// rather than leaving them on the back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
