/*
 * Sets the app up against a local port that refuses connections, then checks the error dialog, its
 * details toggle, and that setup stays incomplete with no next screen started.
 */
package com.sollenor.tasks2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class ErrorsTest extends AppTest
{
	@Test
	public void unreachableServerShowsErrorDialogWithDetails()
	{
		SetupScreen setup = setUpWith("http://127.0.0.1:1", LOGIN, PASSWORD);
		// The dialog is matched by its txtError view, so other alerts on the setup screen do not
		// satisfy the wait.
		AlertDialog dialog = waitForAlert(setup, d -> d.findViewById(R.id.txtError) != null);
		assertEquals(setup.getString(R.string.error_title), shadowOf(dialog).getTitle().toString());
		TextView text = dialog.findViewById(R.id.txtError);
		String message = text.getText().toString();
		assertTrue(message, message.contains("refused"));

		View details = dialog.findViewById(R.id.btnShowError);
		details.performClick();
		// Details replace the text with a label, the short message and further lines, and the
		// button then hides itself.
		assertTrue(text.getText().toString().startsWith(setup.getString(R.string.error_details) + ":\n" + message + "\n"));
		assertEquals(View.GONE, details.getVisibility());

		assertFalse(SettingsManager.IsSetupComplete(setup));
		assertNull(shadowOf(setup).getNextStartedActivity());
	}
}
