/*
 * Drives the complete, approve, endorse-reject and abstain buttons on tasks held by the test
 * server, then checks the server's stored state and log. Where the action opens ActionComment,
 * decide from AppTest first sends an empty comment when one is required, expecting a toast and no
 * new log entry. It then sends the real text and follows the return to the task list. Log checks
 * use lastLog, the newest "text | comment" line of an object: a task ID for task actions and a
 * document ID for decisions on documents.
 */
package com.sollenor.tasks2;

import static org.junit.Assert.*;

import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;

/** Completing a task, and deciding on its document, with the comment screen where one is asked for. */
public class CompleteTest extends AppTest
{
	@Test
	public void completedTaskLeavesTheListAndIsLogged()
	{
		TaskList list = openTaskList(LOGIN, PASSWORD);
		ObjectForm form = openTask(list, 1001).get();
		form.findViewById(R.id.btnTaskComplete).performClick();
		// A task that asks for no comment completes straight from the form, which finishes itself
		// once the server has answered.
		waitFor(form::isFinishing);
		// The state is read from the server, so the check shows that the request arrived, not only
		// that the form closed.
		assertEquals("Completed", task(1001).get("State").getAsString());
		assertTrue(lastLog(1001).startsWith("Completed the task | "));

		// back on the list, Android starts it again and it reloads
		ShadowInstrumentation.getInstrumentation().callActivityOnRestart(list);
		ShadowInstrumentation.getInstrumentation().callActivityOnStart(list);
		// Requiring 1009 to be present shows the reload has produced rows, so an empty adapter in
		// the middle of a reload does not count as 1001 being gone.
		waitFor(() -> rowOf(list, 1009) >= 0 && rowOf(list, 1001) == -1);
	}

	@Test
	public void taskRequiringACommentCompletesOnlyWithOne()
	{
		ObjectForm form = openTask(openTaskList(LOGIN, PASSWORD), 1002).get();
		form.findViewById(R.id.btnTaskComplete).performClick();
		ActionComment comment = follow(form, ActionComment.class);
		// The explanation and the button label tell the user that a comment is required and which
		// action the button sends.
		assertEquals(form.getString(R.string.comment_required), text(comment, R.id.lblCommentExplanation));
		assertEquals(form.getString(R.string.btn_complete), text(comment, R.id.btnActionComplete));

		// The empty first comment must be refused with a toast and must add no log entry before
		// the real comment is accepted.
		TaskList list = decide(comment, "", "No issues found in the terms.");
		assertEquals(-1, rowOf(list, 1002));
		assertEquals("Completed", task(1002).get("State").getAsString());
		assertTrue(lastLog(1002).endsWith(" | No issues found in the terms."));
	}

	@Test
	public void approveTakesAnOptionalComment()
	{
		ObjectForm form = openTask(openTaskList(LOGIN, PASSWORD), 1003).get();
		form.findViewById(R.id.btnApprove).performClick();
		ActionComment comment = follow(form, ActionComment.class);
		assertEquals(form.getString(R.string.action_title_approve), text(comment, R.id.lbDialogTitle));
		assertEquals(form.getString(R.string.log_comment_label), text(comment, R.id.lblComment)); // no " *"

		// Passing null skips the refused step, because approval accepts an empty comment.
		TaskList list = decide(comment, null, "");
		assertEquals(-1, rowOf(list, 1003));
		assertEquals("Approved", task(1003).get("State").getAsString());
		// The entry is looked up under document 501, not task 1003, because the approval is logged
		// on the document.
		assertTrue(lastLog(501).startsWith("Approved the document | "));
	}

	@Test
	public void rejectNeedsAComment()
	{
		ObjectForm form = openTask(openTaskList(LOGIN, PASSWORD), 1004).get();
		form.findViewById(R.id.btnEndorseReject).performClick();
		ActionComment comment = follow(form, ActionComment.class);
		assertEquals(form.getString(R.string.action_title_endorse_reject), text(comment, R.id.lbDialogTitle));
		// The " *" suffix on the label marks the comment as required, unlike approval above.
		assertEquals(form.getString(R.string.log_comment_label) + " *", text(comment, R.id.lblComment));
		decide(comment, "", "The order misses the staff list.");
		// The stored state names the outcome of the rejected endorsement, so the check shows that
		// the reject action, not approval, reached the server.
		assertEquals("Endorsement rejected", task(1004).get("State").getAsString());
		assertTrue(lastLog(502).endsWith(" | The order misses the staff list."));
	}

	@Test
	public void abstainNeedsNoComment()
	{
		ObjectForm form = openTask(openTaskList(LOGIN, PASSWORD), 1004).get();
		form.findViewById(R.id.btnEndorseAbstain).performClick();
		ActionComment comment = follow(form, ActionComment.class);
		assertEquals(form.getString(R.string.action_title_endorse_abstain), text(comment, R.id.lbDialogTitle));
		// As with approval, null skips the refused step because abstaining accepts an empty
		// comment.
		decide(comment, null, "");
		assertEquals("Abstained", task(1004).get("State").getAsString());
		assertTrue(lastLog(502).startsWith("Abstained from endorsing the document | "));
	}

	private static String text(ActionComment comment, int id)
	{
		return ((TextView)comment.findViewById(id)).getText().toString();
	}

	/** The stand-in's newest log line of the object, as "text | comment". */
	private String lastLog(long objectId)
	{
		// Throws IndexOutOfBoundsException when the object has no log line at all, which fails the
		// calling test.
		List<String> lines = log(objectId);
		return lines.get(lines.size() - 1);
	}
}
