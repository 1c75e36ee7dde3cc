package com.sollenor.tasks2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * Starts the server stand-in on 127.0.0.1 for each test, and drives the app's screens as a user
 * does: typing, clicking, and following the activities they start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	protected static final String LOGIN = "DLX\\jonas";
	protected static final String PASSWORD = "Vasara2024";

	protected StandInServer server;

	@Before
	public void startServer() throws Exception
	{
		server = StandInServer.start(0);
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	protected static void waitFor(BooleanSupplier condition)
	{
		for (int i = 0; i < 1000; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	protected static void type(Activity activity, int id, String text)
	{
		((EditText)activity.findViewById(id)).setText(text);
	}

	/** Starts the activity that the given one started last, as Android would. */
	protected static <T extends Activity> T follow(Activity from, Class<T> type)
	{
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (!type.getName().equals(intent.getComponent().getClassName()))
			fail("started " + intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Fills in the setup screen and presses its button. */
	protected SetupScreen setUpWith(String url, String login, String password)
	{
		SetupScreen setup = Robolectric.buildActivity(SetupScreen.class).setup().get();
		type(setup, R.id.txtSetupURL, url);
		type(setup, R.id.txtSetupLogin, login);
		type(setup, R.id.txtSetupPassword, password);
		setup.findViewById(R.id.btnSetup).performClick();
		return setup;
	}

	/** Sets the app up with the given login and returns the task list once its rows are shown. */
	protected TaskList openTaskList(String login, String password)
	{
		TaskList list = follow(setUpWith(server.getBaseUrl(), login, password), TaskList.class);
		waitFor(() -> list.getListAdapter() != null);
		return list;
	}
}
