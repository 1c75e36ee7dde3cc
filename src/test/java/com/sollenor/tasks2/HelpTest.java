/*
 * Checks that the setup screen's help button leads to a HelpScreen whose title and first shown
 * text match the help_title and help_text strings.
 */
package com.sollenor.tasks2;

import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HelpTest extends AppTest
{
	@Test
	public void helpButtonOpensTheHelpText()
	{
		SetupScreen setup = Robolectric.buildActivity(SetupScreen.class).setup().get();
		setup.findViewById(R.id.btnHelp).performClick();
		HelpScreen help = follow(setup, HelpScreen.class);

		assertEquals(help.getString(R.string.help_title), help.getTitle().toString());
		// The content view's first child is read as a container, and its first child as the help
		// text, so wrapping or reordering that layout breaks these casts.
		ViewGroup scroll = (ViewGroup)((ViewGroup)help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(help.getString(R.string.help_text), ((TextView)scroll.getChildAt(0)).getText().toString());
	}
}
