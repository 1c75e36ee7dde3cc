package com.sollenor.tasks2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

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
		// granted as a user does at the first prompt, so the list's permission request on every
		// load adds no intent to the queue that follow() reads
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Lets the test's last loads end first: a result posted after Robolectric's reset would run in
	 * the next test's setup, before its application exists.
	 */
	@After
	public void stopServer()
	{
		settle();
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
		return followController(from, type).get();
	}

	/** As follow, with the controller that can take the started activity through its lifecycle. */
	protected static <T extends Activity> ActivityController<T> followController(Activity from, Class<T> type)
	{
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (!type.getName().equals(intent.getComponent().getClassName()))
			fail("started " + intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Whether the dialog was made on the given activity (and not, say, by a late task of an earlier test). */
	protected static boolean isOf(Dialog dialog, Activity activity)
	{
		Context context = dialog.getContext();
		while (context instanceof ContextWrapper && context != activity)
			context = ((ContextWrapper)context).getBaseContext();
		return context == activity;
	}

	/** Waits until the activity shows an AlertDialog that meets the condition; returns the latest such. */
	protected static AlertDialog waitForAlert(Activity activity, Predicate<AlertDialog> condition)
	{
		AlertDialog[] found = new AlertDialog[1];
		waitFor(() -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				if (dialog instanceof AlertDialog && dialog.isShowing() && isOf(dialog, activity) && condition.test((AlertDialog)dialog))
					found[0] = (AlertDialog)dialog;
			return found[0] != null;
		});
		return found[0];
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

	/**
	 * Waits until no background task of the app runs and the main looper has nothing left to do, on
	 * two checks in a row, as the pool counts a task handed to it only once a thread runs it.
	 */
	protected static void settle()
	{
		ThreadPoolExecutor pool = (ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR;
		int[] quietChecks = {0};
		waitFor(() -> (quietChecks[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
				&& shadowOf(Looper.getMainLooper()).isIdle() ? quietChecks[0] + 1 : 0) == 2);
	}

	/**
	 * Sets the app up with the given login and returns the task list once its rows are shown and
	 * its other loads (accounts, features, an account switch) are over.
	 */
	protected TaskList openTaskList(String login, String password)
	{
		TaskList list = follow(setUpWith(server.getBaseUrl(), login, password), TaskList.class);
		waitFor(() -> list.getListAdapter() != null);
		settle();
		waitFor(() -> list.getListAdapter() != null);
		return list;
	}

	/**
	 * Sends the comment screen with the refused comment first (when not null: refused with a toast and
	 * nothing sent), then with the accepted one; returns the task list it goes back to.
	 */
	protected TaskList decide(ActionComment comment, String refused, String accepted)
	{
		int logSize = logSize();
		if (refused != null)
		{
			type(comment, R.id.txtComment, refused);
			comment.findViewById(R.id.btnActionComplete).performClick();
			assertEquals(comment.getString(R.string.comment_required), ShadowToast.getTextOfLatestToast());
			assertEquals(logSize, logSize());
		}
		type(comment, R.id.txtComment, accepted);
		comment.findViewById(R.id.btnActionComplete).performClick();
		TaskList list = follow(comment, TaskList.class);
		waitFor(() -> list.getListAdapter() != null);
		return list;
	}

	/** The list's row position of the task, or -1. */
	protected static int rowOf(TaskList list, long taskId)
	{
		ListAdapter rows = list.getListAdapter();
		for (int i = 0; rows != null && i < rows.getCount(); i++)
			if (rows.getItemId(i) == taskId)
				return i;
		return -1;
	}

	/** Clicks the task's row once the list shows it; returns the task form (a controller, as the form may recreate itself) once loaded. */
	protected static ActivityController<ObjectForm> openTask(TaskList list, long taskId)
	{
		waitFor(() -> rowOf(list, taskId) >= 0);
		list.getListView().performItemClick(null, rowOf(list, taskId), taskId);
		ActivityController<ObjectForm> form = followController(list, ObjectForm.class);
		waitFor(() -> form.get().findViewById(R.id.formToolbar) != null);
		return form;
	}

	/** Types a search into a lookup picker and taps the offered item whose text contains choice. */
	protected static void pick(AutoCompleteTextView picker, String search, String choice)
	{
		picker.requestFocus();
		picker.setText(search);
		waitFor(() -> picker.getAdapter() != null && picker.getAdapter().getCount() > 0);
		int i = 0;
		while (!picker.getAdapter().getItem(i).toString().contains(choice))
			i++;
		picker.showDropDown();
		shadowOf(Looper.getMainLooper()).idle();
		ListView offered = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
		View row = offered.getChildAt(i - offered.getFirstVisiblePosition());
		offered.performItemClick(row, i, offered.getItemIdAtPosition(i));
	}

	/** The texts of the text views under root (shown or collapsed), joined by " / ". */
	protected static String textIn(View root)
	{
		if (root instanceof TextView)
			return ((TextView)root).getText().toString();
		StringBuilder texts = new StringBuilder();
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup)root).getChildCount(); i++)
		{
			String text = textIn(((ViewGroup)root).getChildAt(i));
			if (!text.isEmpty())
				texts.append(texts.length() > 0 ? " / " : "").append(text);
		}
		return texts.toString();
	}

	/** The stand-in's entry of the list whose key has this value, itself; use it under the server's lock. */
	protected JsonObject find(String list, String key, String value)
	{
		for (JsonElement e : server.state().getAsJsonArray(list))
			if (e.getAsJsonObject().get(key).getAsString().equals(value))
				return e.getAsJsonObject();
		throw new AssertionError(list + " has no " + value);
	}

	/** A copy of the stand-in's task, read under its lock. */
	protected JsonObject task(long id)
	{
		synchronized (server)
		{
			return find("Tasks", "ObjectID", String.valueOf(id)).deepCopy();
		}
	}

	/** How many log entries the stand-in holds, for every object. */
	protected int logSize()
	{
		synchronized (server)
		{
			return server.state().getAsJsonArray("Log").size();
		}
	}

	/** The stand-in's log of an object (task or document) as "text | comment" lines, oldest first. */
	protected List<String> log(long objectId)
	{
		List<String> lines = new ArrayList<>();
		synchronized (server)
		{
			for (JsonElement e : server.state().getAsJsonArray("Log"))
			{
				JsonObject entry = e.getAsJsonObject();
				if (entry.get("ObjectID").getAsLong() == objectId)
					lines.add(entry.get("Text").getAsString() + " | " + (entry.get("Comment").isJsonNull() ? "" : entry.get("Comment").getAsString()));
			}
		}
		return lines;
	}
}
