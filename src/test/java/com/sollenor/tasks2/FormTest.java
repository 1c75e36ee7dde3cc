/*
 * Opens tasks held by the test server in ObjectForm and checks the document and task forms,
 * read-only and in edit mode. Each attribute takes three children of a form (box, label, value).
 * The field helper relies on this, stepping through labels three at a time and returning the view
 * after the label. Edits go through the real widgets and are saved with btnSave. They are checked
 * in the server's stored attribute values, read under the server's lock, and in the form that the
 * save reopens. Documents that need check-out reopen the form for editing, and cancel or save each
 * reopen it read-only.
 */
package com.sollenor.tasks2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sollenor.tasks2.sign.Sign;
import com.sollenor.tasks2.sign.models.DlxAttachment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The task form with its document form, read-only and in edit mode. */
public class FormTest extends AppTest
{
	@Test
	public void openTaskShowsEveryAttributeTypeCollapsedToThreeFields()
	{
		// Task 1003 carries document 501, whose attribute values the checks below read.
		ObjectForm form = openTask(openTaskList(LOGIN, PASSWORD), 1003).get();

		List<String> shown = texts(form.findViewById(R.id.documentForm));
		// Attribute 50102 is the date, whose shown text must equal the value the server stores.
		for (String text : new String[] {"Purchase contract No. 17", value(501, 50102), "Legal", "Order on remote work", form.getString(R.string.bool_no),
				"12100.00", "Supply of office furniture for the Vilnius head office.", "Urgent", "Procurement", "Contracts", "10000.00", "2.5", "2",
				"sales@example.lt", "https://www.example.lt", "Ona Onaitė (Lawyer, Vilnius head office)", "Contract", "Price list", "Signed scan", "6000.00"})
			assertTrue(text, shown.contains(text));
		assertEquals(2, shown.stream().filter("Procurement"::equals).count()); // the multiselect and its mirror
		assertTrue(texts(form.findViewById(R.id.taskForm)).contains("Approve the purchase contract"));
		assertNotNull(form.findViewById(R.id.btnApprove));
		assertNotNull(form.findViewById(R.id.btnReject));

		// three fields (box, label, value each) show until expanded
		ViewGroup document = form.findViewById(R.id.documentForm);
		Button expand = form.findViewById(R.id.btnExpandDocument);
		// Nine visible children are three fields of three views each; expanding shows every child,
		// and a second press returns to nine.
		assertEquals(9, visibleChildren(document));
		expand.performClick();
		assertEquals(document.getChildCount(), visibleChildren(document));
		assertEquals(form.getString(R.string.btn_collapse), expand.getText().toString());
		expand.performClick();
		assertEquals(9, visibleChildren(document));
		assertEquals(form.getString(R.string.btn_expand), expand.getText().toString());

		ViewGroup task = form.findViewById(R.id.taskForm);
		// The task form collapses the same way, to three fields.
		assertEquals(9, visibleChildren(task));
		form.findViewById(R.id.btnExpandTask).performClick();
		assertEquals(task.getChildCount(), visibleChildren(task));
	}

	@Test
	public void attachmentsValueGivesIdsTitlesAndFlags()
	{
		TaskList list = openTaskList(LOGIN, PASSWORD);
		ObjectForm form = openTask(list, 1003).get();
		// the attachments attribute, last in the document's tabs, comes first in the form
		assertEquals("Attachments", ((TextView)((ViewGroup)form.findViewById(R.id.documentForm)).getChildAt(1)).getText().toString());
		// The attachments field is itself a table, whose rows mix title rows with drop-down rows.
		TableLayout table = (TableLayout)field(form, R.id.documentForm, "Attachments");
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < table.getChildCount(); i++)
		{
			View title = table.getChildAt(i).findViewById(R.id.attachmentTitle);
			if (title != null)
				rows.add(title.getTag() + " " + ((TextView)title).getText());
		}
		assertEquals(List.of("9001 Contract", "9002 Price list", "9003 Signed scan"), rows);

		// approving a signature task hands the signable attachments of document 503 to Sign
		form = openTask(list, 1005).get();
		form.findViewById(R.id.btnApprove).performClick();
		// The intent is read with no wait, so the test relies on approve starting Sign directly.
		Intent sign = shadowOf(form).getNextStartedActivity();
		assertEquals(Sign.class.getName(), sign.getComponent().getClassName());
		List<String> parsed = new ArrayList<>();
		for (DlxAttachment a : sign.<DlxAttachment>getParcelableArrayListExtra("DLX_ATTACHMENTS"))
			parsed.add(a.getObjectId() + " " + a.getTitle() + " " + a.getFileName() + " signed=" + a.isSigned() + " container=" + a.isContainer() + " main=" + a.isMain());
		// Only two attachments of document 503 reach Sign, each unsigned, not a container and not
		// main; the file name is the server's relative path.
		assertEquals(List.of("9021 Service agreement files/9021/agreement.pdf signed=false container=false main=false",
				"9022 Service levels files/9022/service-levels.txt signed=false container=false main=false"), parsed);
	}

	@Test
	public void editedValuesAreSavedAndShownAfterReload()
	{
		ObjectForm form = openTask(openTaskList(LOGIN, PASSWORD), 1003).get();
		// Task 1003's document needs no check-out, so the same activity switches to edit mode and
		// no new one is followed.
		shadowOf(form).clickMenuItem(R.id.miEditMode);
		assertNotNull(form.findViewById(R.id.btnSave));

		pick((AutoCompleteTextView)field(form, R.id.taskForm, "Controller"), "Petr", "Petr");
		((EditText)field(form, R.id.documentForm, "Title")).setText("Purchase contract No. 17, revised");
		((Spinner)field(form, R.id.documentForm, "Department")).setSelection(1); // Finance
		((CheckBox)field(form, R.id.documentForm, "Confidential")).setChecked(true);
		// Each pick types a search, waits for offers, and taps the offered row whose text contains
		// the choice.
		pick((AutoCompleteTextView)field(form, R.id.documentForm, "Responsible lawyer"), "Secretary", "Secretary");
		View tags = field(form, R.id.documentForm, "Tags");
		// Row 0 of the tags table must be Urgent; its second child removes it before another tag
		// is picked.
		TableRow urgent = (TableRow)((TableLayout)tags.findViewById(R.id.itemsTable)).getChildAt(0);
		assertEquals("Urgent", ((TextView)urgent.getChildAt(0)).getText().toString());
		urgent.getChildAt(1).performClick();
		pick(tags.findViewById(R.id.objectPicker), "Fin", "Fin");
		// Runs the work posted by the last pick before saving, so the picked tag is in the table
		// when the values are gathered.
		shadowOf(Looper.getMainLooper()).idle();

		form.findViewById(R.id.btnSave).performClick();
		// The server checks below run right after the reopened form is followed, so they rely on
		// the save having finished first.
		ObjectForm reloaded = follow(form, ObjectForm.class);
		synchronized (server)
		{
			assertEquals("104", task(1003).get("ControllerID").getAsString());
		}
		assertEquals("Purchase contract No. 17, revised", value(501, 50101));
		// The department is stored by the chosen item's ID, 2 for spinner position 1.
		assertEquals("2", value(501, 50103));
		assertEquals("true", value(501, 50105));
		assertEquals("105", value(501, 50116));
		// The tags are stored as a comma-separated ID list, here without Urgent's ID.
		assertEquals("5,3", value(501, 50108));

		waitFor(() -> reloaded.findViewById(R.id.formToolbar) != null);
		// The reopened form is read-only again, with no save button.
		assertNull(reloaded.findViewById(R.id.btnSave));
		List<String> shown = texts(reloaded.findViewById(R.id.documentForm));
		for (String text : new String[] {"Purchase contract No. 17, revised", "Finance", reloaded.getString(R.string.bool_yes),
				"Rūta Rūtaitė (Secretary, Kaunas branch)", "Procurement"})
			assertTrue(text, shown.contains(text));
		// The removed tag no longer shows, while the remaining one does.
		assertFalse(shown.contains("Urgent"));
		assertTrue(texts(reloaded.findViewById(R.id.taskForm)).contains("Petras Petraitis (Accountant, Vilnius head office)"));
	}

	/** Saving keeps a date stored in another form, and a picker that was cleared and then left, which shows its object again. */
	@Test
	public void saveKeepsAnUnparsedDateAndALeftPickersObject()
	{
		synchronized (server)
		{
			// The stored date is rewritten before opening, so the form receives a value in a form
			// it does not parse; the lock keeps the server thread from reading the JSON while it
			// changes.
			attribute(501, 50102).addProperty("Value", "2026.01.12 09:30");
		}
		ObjectForm form = openTask(openTaskList(LOGIN, PASSWORD), 1003).get();
		shadowOf(form).clickMenuItem(R.id.miEditMode);
		AutoCompleteTextView lawyer = (AutoCompleteTextView)field(form, R.id.documentForm, "Responsible lawyer");
		String shown = lawyer.getText().toString();
		lawyer.requestFocus();
		lawyer.setText("");
		field(form, R.id.documentForm, "Title").requestFocus();
		// Clearing a picker and moving focus away puts the text of the object it held back into
		// the picker.
		assertEquals(shown, lawyer.getText().toString());

		form.findViewById(R.id.btnSave).performClick();
		follow(form, ObjectForm.class);
		// The save writes the unparsed date back as it was stored, and the lawyer's stored ID
		// stays 103.
		assertEquals("2026.01.12 09:30", value(501, 50102));
		assertEquals("103", value(501, 50116));
	}

	@Test
	public void saveWithARequiredFieldEmptyShowsTheMessageAndSendsNothing()
	{
		ObjectForm form = openTask(openTaskList(LOGIN, PASSWORD), 1003).get();
		shadowOf(form).clickMenuItem(R.id.miEditMode);
		// Child 4 is the second field's label (1 + 3), which in edit mode ends in " *" for a
		// required attribute.
		assertEquals("Title *", ((TextView)((ViewGroup)form.findViewById(R.id.documentForm)).getChildAt(4)).getText().toString());
		((EditText)field(form, R.id.documentForm, "Title")).setText("");
		int logSize = logSize();
		// The latest dialog is recorded so that any dialog opened by a save would show up as a
		// newer one.
		Dialog lastDialog = ShadowDialog.getLatestDialog();

		form.findViewById(R.id.btnSave).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The toast is the two message strings around the attribute title, joined with no
		// separator.
		assertEquals(form.getString(R.string.required_attribute) + "Title" + form.getString(R.string.is_required), ShadowToast.getTextOfLatestToast());
		assertSame(lastDialog, ShadowDialog.getLatestDialog()); // no save in progress
		assertNull(shadowOf(form).peekNextStartedActivity());
		assertEquals(logSize, logSize());
		// The server keeps the old title, so nothing was saved.
		assertEquals("Purchase contract No. 17", value(501, 50101));

		// Cancel without a check-out just leaves edit mode
		form.findViewById(R.id.btnCancel).performClick();
		// Cancel leaves edit mode in the same activity, restoring the read-only buttons.
		assertNull(form.findViewById(R.id.btnSave));
		assertNotNull(form.findViewById(R.id.btnApprove));
		assertNull(shadowOf(form).peekNextStartedActivity());
	}

	@Test
	public void checkOutThenCancelUndoesItAndSaveChecksIn()
	{
		// Task 1012 carries document 505, which needs a check-out before editing.
		ObjectForm form = openTask(openTaskList(LOGIN, PASSWORD), 1012).get();
		assertNotNull(form.findViewById(R.id.btnTaskComplete));

		ObjectForm editing = checkOut(form);
		editing.findViewById(R.id.btnCancel).performClick();
		// Cancel after a check-out undoes it on the server and reopens the form read-only.
		ObjectForm readOnly = follow(editing, ObjectForm.class);
		synchronized (server)
		{
			// CheckedOutBy returns to 0 after the undo, against 101 while checked out.
			assertEquals(0, document(505).get("CheckedOutBy").getAsLong());
			assertTrue(lastLog(505).contains("Undid the check-out"));
		}
		waitFor(() -> readOnly.findViewById(R.id.formToolbar) != null);
		// The reopened form is read-only again, with no save button.
		assertNull(readOnly.findViewById(R.id.btnSave));

		editing = checkOut(readOnly);
		((EditText)field(editing, R.id.documentForm, "Change note")).setText("Chapters 3 and 4 updated.");
		editing.findViewById(R.id.btnSave).performClick();
		ObjectForm saved = follow(editing, ObjectForm.class);
		synchronized (server)
		{
			assertEquals(0, document(505).get("CheckedOutBy").getAsLong());
			// The check-in moves the document to VersionID 5052 and clears the check-out.
			assertEquals(5052, document(505).get("VersionID").getAsLong());
			// The log names the changed attribute in the check-in line.
			assertTrue(lastLog(505).contains("Checked in the document (changed Change note)"));
		}
		assertEquals("Chapters 3 and 4 updated.", value(505, 50502));
		waitFor(() -> saved.findViewById(R.id.formToolbar) != null);
		// The reopened form shows the saved change note.
		assertTrue(texts(saved.findViewById(R.id.documentForm)).contains("Chapters 3 and 4 updated."));
	}

	/** Edit on a document that needs check-out checks it out and reopens the form for editing. */
	private ObjectForm checkOut(ObjectForm form)
	{
		shadowOf(form).clickMenuItem(R.id.miEditMode);
		ObjectForm editing = follow(form, ObjectForm.class);
		synchronized (server)
		{
			// The check-out is already recorded when the reopened form is followed.
			assertEquals(101, document(505).get("CheckedOutBy").getAsLong());
		}
		waitFor(() -> editing.findViewById(R.id.formToolbar) != null);
		assertNotNull(editing.findViewById(R.id.btnSave));
		return editing;
	}

	/** The field shown under the label with this title (required ones end in " *"). */
	private static View field(Activity form, int formId, String title)
	{
		ViewGroup body = form.findViewById(formId);
		// Labels sit at 1, 4, 7 and so on; i + 1 < count keeps the value child in range, and
		// removing " *" lets required labels match their plain titles.
		for (int i = 1; i + 1 < body.getChildCount(); i += 3)
			if (((TextView)body.getChildAt(i)).getText().toString().replace(" *", "").equals(title))
				return body.getChildAt(i + 1);
		throw new AssertionError("no field " + title);
	}

	private static List<String> texts(View view)
	{
		List<String> out = new ArrayList<>();
		// Buttons and EditTexts are TextViews and count too, and hidden children are walked as
		// well, so collapsed fields still appear in the list.
		if (view instanceof TextView)
			out.add(((TextView)view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				out.addAll(texts(((ViewGroup)view).getChildAt(i)));
		return out;
	}

	private static int visibleChildren(ViewGroup group)
	{
		int n = 0;
		// Only direct children are counted, which matches how the expand button shows and hides
		// whole fields.
		for (int i = 0; i < group.getChildCount(); i++)
			if (group.getChildAt(i).getVisibility() == View.VISIBLE)
				n++;
		return n;
	}

	private JsonObject document(long id)
	{
		// Returns the server's live object, not a copy, so callers read it under the server's
		// lock.
		return find("Documents", "ObjectID", String.valueOf(id));
	}

	/** A document attribute as the stand-in stores it; read it under the server's lock. */
	private JsonObject attribute(long documentId, long attributeId)
	{
		// The attribute is searched through every tab of the document, returning the first with
		// the given ID.
		for (JsonElement tab : document(documentId).getAsJsonArray("Tabs"))
			for (JsonElement a : tab.getAsJsonObject().getAsJsonArray("Attributes"))
				if (a.getAsJsonObject().get("ObjectID").getAsLong() == attributeId)
					return a.getAsJsonObject();
		throw new AssertionError("no attribute " + attributeId);
	}

	/** A document attribute's stored value. */
	private String value(long documentId, long attributeId)
	{
		synchronized (server)
		{
			// The lock is taken here, so callers read the value without holding it themselves.
			return attribute(documentId, attributeId).get("Value").getAsString();
		}
	}

	/**
	 * Unlike CompleteTest's lastLog, this returns only the newest entry's text, without its
	 * comment, or null if there is none. It takes no lock, so callers hold the server's lock
	 * themselves.
	 */
	private String lastLog(long objectId)
	{
		String text = null;
		for (JsonElement e : server.state().getAsJsonArray("Log"))
			if (e.getAsJsonObject().get("ObjectID").getAsLong() == objectId)
				text = e.getAsJsonObject().get("Text").getAsString();
		return text;
	}
}
