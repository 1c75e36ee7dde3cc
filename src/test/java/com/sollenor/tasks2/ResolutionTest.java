/*
 * Walks the resolution actions of task 1007 (accept, complete, reject, delegate) and the draft
 * actions of task 1008 through ObjectForm, then checks the task's state, log or performers on the
 * fake server. Actions that need a comment go through ActionComment and are finished with decide.
 * Accept and delegate recreate the form under the same controller, which reloaded detects by a new
 * instance whose toolbar has loaded. Delegation runs DelegateResolution from the intent the form
 * started for a result, then feeds that result back to the form.
 */
package com.sollenor.tasks2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class ResolutionTest extends AppTest
{
	/** Accept reloads the resolution (now offering Complete); Complete closes it. */
	@Test
	public void acceptThenCompleteResolution()
	{
		ActivityController<ObjectForm> form = openTask(openTaskList(LOGIN, PASSWORD), 1007);
		ObjectForm offered = form.get();
		// Before accepting, Complete is not offered; the buttons change with the task's state.
		assertNull(offered.findViewById(R.id.btnResolutionComplete));
		offered.findViewById(R.id.btnResolutionAccept).performClick();
		ObjectForm accepted = reloaded(form, offered);
		assertNull(accepted.findViewById(R.id.btnResolutionAccept));
		accepted.findViewById(R.id.btnResolutionComplete).performClick();
		waitFor(accepted::isFinishing);
		assertEquals("Completed", task(1007).get("State").getAsString());
		// The log joins action and comment with " | ", as the reject test shows with its comment
		// text.
		assertTrue(log(1007).contains("Accepted the resolution | "));
	}

	/** Reject goes through ActionComment, which refuses an empty comment. */
	@Test
	public void rejectResolutionWithComment()
	{
		ObjectForm form = openTask(openTaskList(LOGIN, PASSWORD), 1007).get();
		form.findViewById(R.id.btnResolutionReject).performClick();
		ActionComment comment = follow(form, ActionComment.class);
		// Completing with an empty comment must only raise a toast and leave the task Open.
		comment.findViewById(R.id.btnActionComplete).performClick();
		assertEquals(comment.getString(R.string.comment_required), ShadowToast.getTextOfLatestToast());
		assertEquals("Open", task(1007).get("State").getAsString());
		decide(comment, null, "Not our department");
		assertEquals("Rejected", task(1007).get("State").getAsString());
		assertTrue(log(1007).contains("Rejected the resolution | Not our department"));
	}

	/** Delegate opens DelegateResolution, which posts DelegateResolution and returns RESULT_OK; the form reloads showing the new performer. */
	@Test
	public void delegateResolutionReturnsAndReloadsTheForm()
	{
		ActivityController<ObjectForm> form = openTask(openTaskList(LOGIN, PASSWORD), 1007);
		ObjectForm before = form.get();
		before.findViewById(R.id.btnResolutionDelegate).performClick();
		// Robolectric does not launch started activities, so the intent is taken and
		// DelegateResolution is built from it by hand.
		ShadowActivity.IntentForResult started = shadowOf(before).getNextStartedActivityForResult();
		DelegateResolution delegate = Robolectric.buildActivity(DelegateResolution.class, started.intent).setup().get();
		// For delegation, the comment field is hidden.
		assertEquals(View.GONE, delegate.findViewById(R.id.txtComment).getVisibility());
		pick(delegate.findViewById(R.id.objectPicker), "Secre", "Secretary");
		delegate.findViewById(R.id.btnDelegate).performClick();
		waitFor(delegate::isFinishing);
		assertEquals(DelegateResolution.RESULT_OK, shadowOf(delegate).getResultCode());

		// Passing the result back to the original form is what the form is expected to reload on.
		shadowOf(before).receiveResult(started.intent, shadowOf(delegate).getResultCode(), shadowOf(delegate).getResultIntent());
		ObjectForm after = reloaded(form, before);
		// After delegating, Performers holds two ids.
		assertEquals("[101,105]", task(1007).get("Performers").toString());
		// The performer text is read only after the task section is expanded.
		after.findViewById(R.id.btnExpandTask).performClick();
		assertTrue(textIn(after.findViewById(R.id.taskForm)).contains("Rūta Rūtaitė (Secretary, Kaunas branch)"));
	}

	@Test
	public void approveResolutionDraft()
	{
		ObjectForm form = openTask(openTaskList(LOGIN, PASSWORD), 1008).get();
		form.findViewById(R.id.btnResolutionDraftApprove).performClick();
		waitFor(form::isFinishing);
		assertEquals("Draft approved", task(1008).get("State").getAsString());
	}

	@Test
	public void rejectResolutionDraftWithComment()
	{
		ObjectForm form = openTask(openTaskList(LOGIN, PASSWORD), 1008).get();
		form.findViewById(R.id.btnResolutionDraftReject).performClick();
		ActionComment comment = follow(form, ActionComment.class);
		decide(comment, null, "Wrong addressees");
		assertEquals("Draft rejected", task(1008).get("State").getAsString());
		assertTrue(log(1008).contains("Rejected the resolution draft | Wrong addressees"));
	}

	/** The form's new instance after it recreated itself, once loaded. */
	private static ObjectForm reloaded(ActivityController<ObjectForm> form, ObjectForm old)
	{
		// A different instance shows that the form was recreated; the toolbar check waits until
		// the new form has loaded its content.
		waitFor(() -> form.get() != old && form.get().findViewById(R.id.formToolbar) != null);
		return form.get();
	}
}
