package com.sollenor.tasks2;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Tells what to enter on the setup screen, in the stored language.
 */
public class HelpScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Applied before the strings are read, as on the other screens.
		SettingsManager.UpdateLocale(this);
		setTitle(getString(R.string.help_title));

		TextView helpText = new TextView(this);
		helpText.setText(R.string.help_text);
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(helpText);
		setContentView(scrollView);
	}
}
