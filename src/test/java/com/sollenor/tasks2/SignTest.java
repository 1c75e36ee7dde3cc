/*
 * Drives signing end to end through Robolectric activities against the in-process server held by
 * AppTest. Each test opens a task, presses Approve to reach Sign, steps through PrincipalSignInfo
 * and ActionComment with follow, then checks the server's JSON state (IsSigned on attachments,
 * task State, Signings, log) while holding the server lock. Calling server.setVersion before the
 * list opens chooses the protocol the app speaks: a direct Sign call at 752, ControlCode plus
 * FinalizeSigning otherwise. For a container task, the purpose list shows at 756 and the role
 * field at 757.
 */
package com.sollenor.tasks2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonElement;
import com.sollenor.tasks2.Wrappers.DlxPrincipal;
import com.sollenor.tasks2.sign.PrincipalSignInfo;
import com.sollenor.tasks2.sign.Sign;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SignTest extends AppTest
{
	/** Task 1005 (principal 101, who has phone and code): Sign -> ActionComment -> control code -> FinalizeSigning -> Approve. */
	@Test
	public void signThenApprove()
	{
		TaskList list = openTaskList(LOGIN, PASSWORD);
		// startSign returns only after the signing options have arrived, so the spinner counts
		// below are not read from an empty screen.
		Sign sign = startSign(openTask(list, 1005).get());
		// no attachment is flagged main, so both signable ones are offered; the unchosen one is an extra
		assertEquals(2, ((Spinner)sign.findViewById(R.id.spinnerMainAttachment)).getCount());
		// The extras list holds whichever signable attachment is not chosen as main; with position
		// 0 as main, that is the one titled Service levels.
		assertEquals("Service levels", textIn(sign.findViewById(R.id.attachmentList)));
		// A non-container configuration shows its three signature purposes and hides the role
		// field.
		assertEquals(3, ((Spinner)sign.findViewById(R.id.spinnerSignaturePurpose)).getCount());
		assertEquals(View.GONE, sign.findViewById(R.id.editTextSignatureRole).getVisibility());
		// This principal already has a phone and code on file, so Next leads straight to
		// ActionComment rather than PrincipalSignInfo.
		sign.findViewById(R.id.btnNext).performClick();
		ActionComment comment = follow(sign, ActionComment.class);
		comment.findViewById(R.id.btnActionComplete).performClick();
		TaskList back = follow(comment, TaskList.class);

		// Both are signed because the extra attachment starts out checked; the main attachment is
		// always included.
		assertTrue(signed(9021) && signed(9022));
		assertEquals("Approved", task(1005).get("State").getAsString());
		String code;
		synchronized (server)
		{
			// Only one code is issued in this test, so the first Signings entry is this one; Used
			// being true shows FinalizeSigning consumed it.
			JsonElement issued = server.state().getAsJsonArray("Signings").get(0);
			assertTrue(issued.getAsJsonObject().get("Used").getAsBoolean());
			code = issued.getAsJsonObject().get("ControlCode").getAsString();
		}
		// The progress text must carry the very code the server issued, proving the app showed the
		// user the server's code rather than one of its own.
		assertTrue(shownProgress().contains(comment.getString(R.string.sign_control_code) + " " + code));
		// The list reloads after returning, so the adapter is awaited before asking for the row;
		// -1 means the approved task is no longer listed.
		waitFor(() -> back.getListAdapter() != null);
		assertEquals(-1, rowOf(back, 1005));
	}

	/** A refused control code (the document changed meanwhile) shows the server's message and returns to the list; nothing is signed. */
	@Test
	public void refusedControlCodeShowsWhyAndSignsNothing()
	{
		Sign sign = startSign(openTask(openTaskList(LOGIN, PASSWORD), 1005).get());
		// Bumping the document's VersionID after Sign has loaded makes the DocumentVersionID the
		// app sends stale, which the server refuses with the message checked below.
		synchronized (server)
		{
			for (JsonElement d : server.state().getAsJsonArray("Documents"))
				if (d.getAsJsonObject().get("ObjectID").getAsLong() == 503)
					d.getAsJsonObject().addProperty("VersionID", 5032);
		}
		sign.findViewById(R.id.btnNext).performClick();
		ActionComment comment = follow(sign, ActionComment.class);
		comment.findViewById(R.id.btnActionComplete).performClick();
		// A ProgressDialog is also the latest dialog while the request runs, so the wait is for
		// the first dialog of another kind, the error message.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		assertTrue(textIn(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("The document has changed; open it again"));
		ShadowDialog.getLatestDialog().dismiss();
		// Only after the message is dismissed does the flow return to the task list.
		follow(comment, TaskList.class);
		assertFalse(signed(9021) || signed(9022));
		assertEquals("Open", task(1005).get("State").getAsString());
	}

	/** Task 1006 of principal 102 (no phone or code): ASiC container with a role, PrincipalSignInfo asks for phone and code. */
	@Test
	public void signContainerWithRoleAfterGivingPhoneAndCode()
	{
		TaskList list = openTaskList(LOGIN, PASSWORD);
		// Position 1 is the second account, the principal that owns task 1006.
		switchAccount(list, 1);
		Sign sign = startSign(openTask(list, 1006).get());
		// The container's ASiC configuration swaps the purpose spinner for a free-text role field.
		assertEquals(View.VISIBLE, sign.findViewById(R.id.editTextSignatureRole).getVisibility());
		assertEquals(View.GONE, sign.findViewById(R.id.spinnerSignaturePurpose).getVisibility());
		Spinner main = sign.findViewById(R.id.spinnerMainAttachment);
		// Only the container's attachment is offered as main.
		assertEquals(1, main.getCount());
		assertEquals("Lease agreement", main.getItemAtPosition(0).toString());
		type(sign, R.id.editTextSignatureRole, "Tenant");
		sign.findViewById(R.id.btnNext).performClick();

		PrincipalSignInfo info = follow(sign, PrincipalSignInfo.class);
		// With the phone and code empty, Next shows a dialog with the required-fields message and
		// starts no activity, which peekNextStartedActivity confirms.
		info.findViewById(R.id.btnNext).performClick();
		assertTrue(textIn(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains(info.getString(R.string.principal_signing_required_fields_not_filled)));
		assertNull(shadowOf(info).peekNextStartedActivity());
		type(info, R.id.phoneNumberText, "+37060000102");
		type(info, R.id.personCodeText, "38001010102");
		info.findViewById(R.id.btnNext).performClick();

		ActionComment comment = follow(info, ActionComment.class);
		comment.findViewById(R.id.btnActionComplete).performClick();
		TaskList back = follow(comment, TaskList.class);
		assertTrue(signed(9031) && signed(9032));
		assertEquals("Approved", task(1006).get("State").getAsString());
		// The log text names the signed titles joined by commas, then ASiC-E and the claimed role
		// in brackets.
		assertTrue(log(1006).contains("Signed Lease container, Lease agreement (ASiC-E, role Tenant) | "));
		waitFor(() -> back.getListAdapter() != null);
		assertEquals(-1, rowOf(back, 1006));
	}

	/**
	 * Rasa's one account (principal 106, no phone or code) is her current principal, so PrincipalSignInfo
	 * asks for them; the stand-in refuses a signing without them, so a signed task shows they reached it.
	 */
	@Test
	public void oneAccountUserGivesPhoneAndCodeBeforeSigning()
	{
		TaskList list = openTaskList("DLX\\rasa", "Pavasaris2024");
		// With a single account, the principal spinner stays hidden.
		assertEquals(View.GONE, list.findViewById(R.id.principalLocation).getVisibility());
		Sign sign = startSign(openTask(list, 1015).get());
		sign.findViewById(R.id.btnNext).performClick();
		PrincipalSignInfo info = follow(sign, PrincipalSignInfo.class);
		// PrincipalSignInfo receives the current principal in the DLX_PRINCIPAL extra, here 106.
		assertEquals(106, ((DlxPrincipal)info.getIntent().getParcelableExtra("DLX_PRINCIPAL")).ObjectID);
		type(info, R.id.phoneNumberText, "+37060000106");
		type(info, R.id.personCodeText, "49101010106");
		info.findViewById(R.id.btnNext).performClick();

		ActionComment comment = follow(info, ActionComment.class);
		comment.findViewById(R.id.btnActionComplete).performClick();
		follow(comment, TaskList.class);
		assertTrue(signed(9051));
		assertEquals("Approved", task(1015).get("State").getAsString());
	}

	/** Before 753 there is no ControlCode call: the app makes the code and posts to Sign; the user's main and extra choice is what gets signed. */
	@Test
	public void olderServerSignsDirectlyWhatTheUserChose()
	{
		// At 752 the app skips the ControlCode call, makes the code itself and posts to Sign.
		server.setVersion(752);
		Sign sign = startSign(openTask(openTaskList(LOGIN, PASSWORD), 1005).get());
		((Spinner)sign.findViewById(R.id.spinnerMainAttachment)).setSelection(1);
		ListView extras = sign.findViewById(R.id.attachmentList);
		// The extras list is rebuilt after the spinner changes, so its new content is awaited
		// before touching its rows.
		waitFor(() -> textIn(extras).equals("Service agreement"));
		((CheckBox)extras.getChildAt(0).findViewById(R.id.selectedForSigning)).performClick();
		sign.findViewById(R.id.btnNext).performClick();
		ActionComment comment = follow(sign, ActionComment.class);
		comment.findViewById(R.id.btnActionComplete).performClick();
		follow(comment, TaskList.class);

		assertTrue(signed(9022));
		assertFalse(signed(9021));
		assertEquals("Approved", task(1005).get("State").getAsString());
		assertTrue(log(1005).contains("Signed Service levels (purpose signature) | "));
		synchronized (server)
		{
			// No Signings entry shows that the server never issued a code.
			assertEquals(0, server.state().getAsJsonArray("Signings").size());
		}
		// The app-made code is four uppercase hex digits; (?s) lets the pattern span the
		// newline-joined messages.
		assertTrue(shownProgress().matches("(?s).*" + comment.getString(R.string.sign_control_code) + " [0-9A-F]{4}.*"));
	}

	/** The container id goes to SignOptions only from 757; before, the server lists the plain configuration first. */
	@Test
	public void containerChoosesAsicOptionsFrom757Only()
	{
		// At 756 a container task still gets the plain configuration, so purposes show and the
		// role field stays hidden.
		server.setVersion(756);
		TaskList list = openTaskList(LOGIN, PASSWORD);
		switchAccount(list, 1);
		Sign sign = startSign(openTask(list, 1006).get());
		assertEquals(View.VISIBLE, sign.findViewById(R.id.spinnerSignaturePurpose).getVisibility());
		assertEquals(3, ((Spinner)sign.findViewById(R.id.spinnerSignaturePurpose)).getCount());
		assertEquals(View.GONE, sign.findViewById(R.id.editTextSignatureRole).getVisibility());
	}

	private static void switchAccount(TaskList list, int position)
	{
		Spinner accounts = list.findViewById(R.id.principalLocation);
		// Principals load asynchronously, so the spinner is awaited until it is visible with both
		// accounts before a position is selected.
		waitFor(() -> accounts.getVisibility() == View.VISIBLE && accounts.getCount() == 2);
		accounts.setSelection(position);
	}

	/** Presses Approve on the form and returns Sign once its signing options have loaded. */
	private static Sign startSign(ObjectForm form)
	{
		form.findViewById(R.id.btnApprove).performClick();
		Sign sign = follow(form, Sign.class);
		// Either condition ends the wait: a purpose adapter for a plain configuration, or a
		// visible role field for ASiC, since each layout shows only one of them.
		waitFor(() -> ((Spinner)sign.findViewById(R.id.spinnerSignaturePurpose)).getAdapter() != null
				|| sign.findViewById(R.id.editTextSignatureRole).getVisibility() == View.VISIBLE);
		return sign;
	}

	/** The messages of all progress dialogs shown so far. */
	private static String shownProgress()
	{
		StringBuilder messages = new StringBuilder();
		// Every ProgressDialog shown in the test is included, not just the latest, and its message
		// is written one per line so assertions can search them all.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog)
				messages.append(shadowOf((ProgressDialog)d).getMessage()).append('\n');
		return messages.toString();
	}

	/**
	 * Scans every document's attachments for the id and reports its IsSigned flag, under the same
	 * server lock the tests take.
	 */
	private boolean signed(long attachmentId)
	{
		synchronized (server)
		{
			for (JsonElement d : server.state().getAsJsonArray("Documents"))
				for (JsonElement a : d.getAsJsonObject().getAsJsonArray("Attachments"))
					if (a.getAsJsonObject().get("ObjectID").getAsLong() == attachmentId)
						return a.getAsJsonObject().get("IsSigned").getAsBoolean();
		}
		// An unknown id fails the test instead of reading as unsigned.
		throw new AssertionError("no attachment " + attachmentId);
	}
}
