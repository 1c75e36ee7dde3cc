package com.sollenor.tasks2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sollenor.tasks2.Cache.ServerFeaturesCache;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The task list, its refresh, sort and search, and the account switch. */
public class TaskListTest extends AppTest
{
	private static final String FEATURE = "Feature.MobileSigningConfirmation";

	@Test
	public void listLoadsVersionPrincipalsFeaturesThenShowsTasksWithDueDatesAndOverdueMarks()
	{
		ServerFeaturesCache.setCache(null);
		TaskList list = openTaskList(LOGIN, PASSWORD);
		assertEquals(757, ((DlxApplication)list.getApplication()).getServerVersion());
		waitFor(() -> ServerFeaturesCache.isFeatureEnabled(FEATURE));
		waitFor(() -> list.findViewById(R.id.principalLocation).getVisibility() == View.VISIBLE);

		assertEquals(titles(1001, 1002, 1003, 1004, 1005, 1007, 1008, 1009, 1010, 1011, 1012), shown(list, R.id.taskListTitle));
		assertEquals(list.getString(R.string.task_list_title) + " (11)", text(list, R.id.lbTaskCount));
		List<String> overdue = new ArrayList<>();
		for (int i = 0; i < list.getListAdapter().getCount(); i++)
			if (row(list, i).findViewById(R.id.iconOverdue).getVisibility() == View.VISIBLE)
				overdue.add(text(row(list, i), R.id.taskListTitle));
		assertEquals(titles(1001, 1004, 1010), overdue);

		String due = list.getString(R.string.task_due) + " ";
		View noDocument = row(list, 0); // 1001: no document, due two days ago at 17:00
		assertEquals(View.GONE, noDocument.findViewById(R.id.taskListDocument).getVisibility());
		assertEquals(due + LocalDate.now().minusDays(2) + " 17:00", text(noDocument, R.id.taskListDeadline));
		View withDocument = row(list, 1); // 1002: due in five days at midnight, so without the time
		assertEquals("Purchase contract No. 17", text(withDocument, R.id.taskListDocument));
		assertEquals(due + LocalDate.now().plusDays(5), text(withDocument, R.id.taskListDeadline));
	}

	@Test
	public void sortDialogOrdersTheRowsFiveWays()
	{
		// 1012 falls due in a month: its distance from now differs from the others' by more than an int of milliseconds holds.
		// The sort counts the due date from its midnight, so k days ago is nearer than in k+1 days only before noon:
		// 1005, 1008 and 1007 move to in 7, 8 and 9 days, away from 1004, 1001 and 1010, due 1, 2 and 3 days ago.
		synchronized (server)
		{
			find("Tasks", "ObjectID", "1012").addProperty("DueDate", LocalDate.now().plusDays(31) + " 00:00");
			find("Tasks", "ObjectID", "1005").addProperty("DueDate", LocalDate.now().plusDays(7) + " 00:00");
			find("Tasks", "ObjectID", "1008").addProperty("DueDate", LocalDate.now().plusDays(8) + " 00:00");
			find("Tasks", "ObjectID", "1007").addProperty("DueDate", LocalDate.now().plusDays(9) + " 00:00");
		}
		TaskList list = openTaskList(LOGIN, PASSWORD);
		List<String> newestFirst = titles(1012, 1011, 1009, 1008, 1007, 1005, 1004, 1003, 1002, 1001, 1010);
		List<String> byDocument = Arrays.asList("", "", "", "", "Internal rules of procedure", "Order on remote work",
				"Order on remote work", "Order on remote work", "Purchase contract No. 17", "Purchase contract No. 17",
				"Service agreement with UAB Pavyzdys");

		// Nearest first, measured either way from now: due tomorrow, yesterday, two and three days ago, in five days...
		sortBy(list, R.string.sort_due_date);
		assertEquals(titles(1003, 1004, 1001, 1010, 1002, 1011, 1005, 1008, 1007, 1009, 1012), shown(list, R.id.taskListTitle));
		sortBy(list, R.string.sort_created_desc);
		assertEquals(newestFirst, shown(list, R.id.taskListTitle));
		sortBy(list, R.string.sort_created_asc);
		Collections.reverse(newestFirst);
		assertEquals(newestFirst, shown(list, R.id.taskListTitle));
		sortBy(list, R.string.sort_doc_asc);
		assertEquals(byDocument, shown(list, R.id.taskListDocument));
		sortBy(list, R.string.sort_doc_desc);
		Collections.reverse(byDocument);
		assertEquals(byDocument, shown(list, R.id.taskListDocument));
		assertEquals(list.getString(R.string.task_list_title) + " (11)", text(list, R.id.lbTaskCount));
	}

	@Test
	public void searchMatchesTaskOrDocumentTitleIgnoringCaseKeepsOnRefreshAndClears()
	{
		TaskList list = openTaskList(LOGIN, PASSWORD);
		View searchButton = list.findViewById(R.id.btnListSearch);
		searchButton.performClick();
		assertEquals(View.INVISIBLE, searchButton.getVisibility());

		// 1011 matches by its task title, 1007 and 1008 by their document's title, 1004 by both
		search(list, "ORDER");
		assertEquals(titles(1004, 1007, 1008, 1011), shown(list, R.id.taskListTitle));
		assertEquals(list.getString(R.string.task_list_title) + " (4)", text(list, R.id.lbTaskCount));

		// Completed by another path: a refresh reloads the live state and applies the search again
		synchronized (server)
		{
			find("Tasks", "ObjectID", "1011").addProperty("State", "Completed");
		}
		shadowOf(list).clickMenuItem(R.id.miRefresh);
		waitFor(() -> list.getListAdapter() != null);
		assertEquals(titles(1004, 1007, 1008), shown(list, R.id.taskListTitle));

		search(list, "no such task");
		assertEquals(0, list.getListAdapter().getCount());
		assertEquals(list.getString(R.string.task_list_title) + " (0)", text(list, R.id.lbTaskCount));

		list.findViewById(R.id.btnSearchClear).performClick();
		assertEquals(titles(1001, 1002, 1003, 1004, 1005, 1007, 1008, 1009, 1010, 1012), shown(list, R.id.taskListTitle));
		assertEquals(0, ((LinearLayout)list.findViewById(R.id.searchToolbar)).getChildCount());
		assertEquals(View.VISIBLE, searchButton.getVisibility());
	}

	@Test
	public void choosingTheOtherAccountSwitchesPrimaryAndShowsItsTasks()
	{
		TaskList list = openTaskList(LOGIN, PASSWORD);
		Spinner spinner = list.findViewById(R.id.principalLocation);
		waitFor(() -> spinner.getVisibility() == View.VISIBLE);
		SpinnerAdapter accounts = spinner.getAdapter();
		assertEquals(2, accounts.getCount());
		assertEquals("Jonas Jonaitis\\Vilnius head office (Director)",
				((TextView)accounts.getView(spinner.getSelectedItemPosition(), null, spinner)).getText().toString());
		assertEquals("Jonas Jonaitis\\Kaunas branch (Acting branch head)",
				((TextView)accounts.getDropDownView(1, null, spinner)).getText().toString());

		spinner.setSelection(1);
		waitFor(() -> list.getListAdapter() != null && shown(list, R.id.taskListTitle).equals(titles(1006, 1014)));
		synchronized (server)
		{
			assertEquals(102, user("jonas").get("Primary").getAsLong());
		}
	}

	@Test
	public void singleAccountSeesNoSpinner()
	{
		TaskList list = openTaskList("DLX\\ona", "Ruduo2024");
		assertEquals(titles(1013), shown(list, R.id.taskListTitle));
		assertEquals(View.GONE, list.findViewById(R.id.principalLocation).getVisibility());
	}

	/**
	 * The app keeps the server version it read. Reopened from the launcher after the server was
	 * upgraded, it still must not ask a 753 server for principals.
	 */
	@Test
	public void below754NoPrincipalsAreLoadedButTasksAre()
	{
		server.setVersion(753);
		assertEquals(11, openTaskList(LOGIN, PASSWORD).getListAdapter().getCount());
		server.setVersion(757);
		TaskList list = reopenFromLauncher();
		assertEquals(11, list.getListAdapter().getCount());
		assertEquals(View.GONE, list.findViewById(R.id.principalLocation).getVisibility());
	}

	/** As above: features are not loaded for a 755 server, while principals and tasks are. */
	@Test
	public void below756NoFeaturesAreLoadedButPrincipalsAndTasksAre()
	{
		ServerFeaturesCache.setCache(null);
		server.setVersion(755);
		openTaskList(LOGIN, PASSWORD);
		server.setVersion(757);
		TaskList list = reopenFromLauncher();
		waitFor(() -> list.findViewById(R.id.principalLocation).getVisibility() == View.VISIBLE);
		assertEquals(11, list.getListAdapter().getCount());
		assertFalse(ServerFeaturesCache.isFeatureEnabled(FEATURE));
	}

	private TaskList reopenFromLauncher()
	{
		TaskList list = follow(Robolectric.buildActivity(SetupScreen.class).setup().get(), TaskList.class);
		waitFor(() -> list.getListAdapter() != null);
		return list;
	}

	/** Picks the sort dialog's item with the given label. */
	private static void sortBy(TaskList list, int label)
	{
		shadowOf(list).clickMenuItem(R.id.miSort);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(dialog).getItems();
		assertEquals(5, items.length);
		shadowOf(dialog).clickOnItem(Arrays.asList(items).indexOf(list.getString(label)));
		assertFalse(dialog.isShowing());
	}

	private static void search(TaskList list, String text)
	{
		EditText field = list.findViewById(R.id.txtSearchString);
		field.setText(text);
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	private static View row(TaskList list, int position)
	{
		return list.getListAdapter().getView(position, null, list.getListView());
	}

	/** The text of the given view in each row, as the list renders it. */
	private static List<String> shown(TaskList list, int viewId)
	{
		List<String> texts = new ArrayList<>();
		ListAdapter adapter = list.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			texts.add(text(row(list, i), viewId));
		return texts;
	}

	private static String text(Object parent, int viewId)
	{
		View view = parent instanceof View ? ((View)parent).findViewById(viewId) : ((TaskList)parent).findViewById(viewId);
		return ((TextView)view).getText().toString();
	}

	private List<String> titles(long... ids)
	{
		List<String> titles = new ArrayList<>();
		synchronized (server)
		{
			for (long id : ids)
				titles.add(task(id).get("Title").getAsString());
		}
		return titles;
	}

	private JsonObject user(String login)
	{
		return find("Users", "Login", login);
	}
}
