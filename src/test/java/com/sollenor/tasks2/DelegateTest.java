/*
 * Delegates task 1009 through the form's menu and the DelegateTask screen, then checks the
 * server's performers, its log and the reloaded task list.
 */
package com.sollenor.tasks2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DelegateTest extends AppTest
{
	/** Task 1009: menu Delegate -> DelegateTask; a performer found by search gets the task, with the comment in the logs. */
	@Test
	public void delegateTaskToAnotherPerformer()
	{
		ObjectForm form = openTask(openTaskList(LOGIN, PASSWORD), 1009).get();
		shadowOf(form).clickMenuItem(R.id.miDelegate);
		DelegateTask delegate = follow(form, DelegateTask.class);
		delegate.findViewById(R.id.btnDelegate).performClick();
		// Delegating with no performer picked only shows the missing-performers toast and leaves
		// the screen open for the pick below.
		assertEquals(delegate.getString(R.string.delegation_missing_performers), ShadowToast.getTextOfLatestToast());

		pick(delegate.findViewById(R.id.objectPicker), "Petr", "Petras");
		assertTrue(textIn(delegate.findViewById(R.id.itemsTable)).contains("Petras Petraitis"));
		type(delegate, R.id.txtComment, "Please collect the offers");
		delegate.findViewById(R.id.btnDelegate).performClick();
		TaskList back = follow(delegate, TaskList.class);

		// Performers is compared as JSON text, so the picked performer must be the only one left
		// on the task.
		assertEquals("[104]", task(1009).get("Performers").toString());
		assertTrue(log(1009).contains("Delegated the task to Petras Petraitis | Please collect the offers"));
		waitFor(() -> back.getListAdapter() != null);
		// The reloaded list must no longer show the delegated task.
		assertEquals(-1, rowOf(back, 1009));
	}
}
