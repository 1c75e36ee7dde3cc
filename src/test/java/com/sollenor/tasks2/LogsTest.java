package com.sollenor.tasks2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class LogsTest extends AppTest
{
	/** After accepting resolution 1007, its task logs show the accept (action log) and the assignment (performers log). */
	@Test
	public void taskLogsShowActionsAndPerformers()
	{
		ActivityController<ObjectForm> form = openTask(openTaskList(LOGIN, PASSWORD), 1007);
		ObjectForm offered = form.get();
		offered.findViewById(R.id.btnResolutionAccept).performClick();
		waitFor(() -> form.get() != offered && form.get().findViewById(R.id.formToolbar) != null);
		shadowOf(form.get()).clickMenuItem(R.id.miTaskLogs);
		ActivityController<LogViewer> viewer = followController(form.get(), LogViewer.class);
		LogViewer logs = viewer.get();
		assertEquals(logs.getString(R.string.task_logs_title), ((TextView)logs.findViewById(R.id.lbLogTitle)).getText().toString());

		List<String> actions = rowsAfter(logs, null);
		assertTrue(actions.get(0).contains("Jonas Jonaitis: Accepted the resolution"));
		assertTrue(actions.get(1).contains("Rūta Rūtaitė: Created the task"));
		logs.findViewById(R.id.btnTab2).performClick();
		assertEquals(View.VISIBLE, logs.findViewById(R.id.tab2Marker).getVisibility());
		List<String> performers = rowsAfter(logs, logs.getListAdapter());
		assertEquals(1, performers.size());
		assertTrue(performers.get(0).contains("Rūta Rūtaitė: Assigned to Jonas Jonaitis"));
		// Leaving the viewer and coming back shows the action log under tab 1, and tab 2 loads again.
		ListAdapter tab2 = logs.getListAdapter();
		viewer.pause().stop().restart().start().resume();
		settle();
		assertEquals(actions, rowsAfter(logs, tab2));
		assertEquals(View.VISIBLE, logs.findViewById(R.id.tab1Marker).getVisibility());
		logs.findViewById(R.id.btnTab2).performClick();
		assertEquals(performers, rowsAfter(logs, logs.getListAdapter()));
		logs.findViewById(R.id.btnTab1).performClick();
		assertEquals(actions, rowsAfter(logs, logs.getListAdapter()));
	}

	/** Endorsing 1004 with a comment shows in the document logs of 502 (opened from 1007): the action with its comment, and 1004 in the task log. */
	@Test
	public void documentLogsShowAnEarlierDecisionWithItsComment()
	{
		ObjectForm endorse = openTask(openTaskList(LOGIN, PASSWORD), 1004).get();
		endorse.findViewById(R.id.btnEndorse).performClick();
		ActionComment comment = follow(endorse, ActionComment.class);
		ObjectForm form = openTask(decide(comment, null, "Fine by me"), 1007).get();
		shadowOf(form).clickMenuItem(R.id.miDocumentLogs);
		LogViewer logs = follow(form, LogViewer.class);
		assertEquals(logs.getString(R.string.document_logs_tab2), ((TextView)logs.findViewById(R.id.btnTab2)).getText().toString());

		List<String> actions = rowsAfter(logs, null);
		assertTrue(actions.get(0).contains("Jonas Jonaitis: Endorsed the document / " + logs.getString(R.string.log_comment_label) + ": Fine by me"));
		logs.findViewById(R.id.btnTab2).performClick();
		List<String> tasks = rowsAfter(logs, logs.getListAdapter());
		assertTrue(tasks.stream().anyMatch(row -> row.startsWith("Endorse the order - Endorsed / Jonas Jonaitis: closed ")));

		// A log the server refuses (the password was changed meanwhile) shows the refusal; the list stays.
		synchronized (server)
		{
			find("Users", "Login", "jonas").addProperty("Password", "Changed2024");
		}
		ListAdapter shown = logs.getListAdapter();
		logs.findViewById(R.id.btnTab1).performClick();
		AlertDialog refused = waitForAlert(logs, d -> d.findViewById(R.id.txtError) != null);
		assertTrue(((TextView)refused.findViewById(R.id.txtError)).getText().toString().startsWith("401 "));
		assertSame(shown, logs.getListAdapter());
	}

	/** The rows LogViewer shows once a list other than old has loaded, each as its texts. */
	private static List<String> rowsAfter(LogViewer logs, ListAdapter old)
	{
		waitFor(() -> logs.getListAdapter() != null && logs.getListAdapter() != old);
		ListAdapter shown = logs.getListAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < shown.getCount(); i++)
			rows.add(textIn(shown.getView(i, null, logs.getListView())));
		return rows;
	}
}
