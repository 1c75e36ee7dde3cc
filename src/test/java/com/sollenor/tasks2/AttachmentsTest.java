/*
 * Opens task 1003's document form through the AppTest helpers and checks the attachment actions. A
 * title click opens the previewer, whose next and previous buttons move between page URLs and hide
 * at the ends. The row's drop-down downloads the file and hands it to view and share intents. The
 * private helpers find an attachment row by title in the document form's tables and the menu rows
 * placed after it, and fetch the server's copy of a file to compare bytes.
 */
package com.sollenor.tasks2;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;

public class AttachmentsTest extends AppTest
{
	/**
	 * The view intent's URI must carry exactly this authority, so a content URI from any other
	 * provider fails the check.
	 */
	private static final String AUTHORITY = "com.sollenor.tasks2.com.sollenor.tasks2.provider";

	/** The attachment's title opens AttachmentPreviewer on its first page; next and previous page through. */
	@Test
	public void previewPagesBackAndForth()
	{
		ObjectForm form = openTask(openTaskList(LOGIN, PASSWORD), 1003).get();
		attachmentRow(form, "Contract").findViewById(R.id.attachmentTitle).performClick();
		AttachmentPreviewer preview = follow(form, AttachmentPreviewer.class);
		WebView page = preview.findViewById(R.id.webViewer);
		View previous = preview.findViewById(R.id.btnPrevious), next = preview.findViewById(R.id.btnNext);
		assertEquals("Contract", preview.getTitle().toString());
		// Page URLs take the form base/previews/<attachment id>/<page>.html, with 9001 being the
		// ID that the form's attachment table tags on the Contract row.
		assertEquals(server.getBaseUrl() + "/previews/9001/1.html", shadowOf(page).getLastLoadedUrl());
		assertEquals(View.INVISIBLE, previous.getVisibility());
		next.performClick();
		assertEquals(server.getBaseUrl() + "/previews/9001/2.html", shadowOf(page).getLastLoadedUrl());
		assertEquals(View.VISIBLE, previous.getVisibility());
		// The attachment has two pages: on the second, next is hidden and previous shown, while on
		// the first only previous was hidden.
		assertEquals(View.INVISIBLE, next.getVisibility());
		previous.performClick();
		assertEquals(server.getBaseUrl() + "/previews/9001/1.html", shadowOf(page).getLastLoadedUrl());
	}

	/** The drop-down's download saves the file under SolleNor and views it through the FileProvider; share sends the same content URI. */
	@Test
	public void downloadOpensAndSharesTheFileThroughTheProvider() throws IOException
	{
		ObjectForm form = openTask(openTaskList(LOGIN, PASSWORD), 1003).get();
		TableRow row = attachmentRow(form, "Contract");
		row.findViewById(R.id.btnAttachmentDropDown).performClick();
		menuItem(row, R.string.miAttachmentDownload).performClick();
		// The download runs in the background, so the test waits for the started activity instead
		// of reading it right after the click.
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		Intent view = shadowOf(form).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		Uri uri = view.getData();
		assertEquals("content", uri.getScheme());
		assertEquals(AUTHORITY, uri.getAuthority());
		// The expected bytes are fetched from the same server path with credentials, so the check
		// compares the saved file with exactly what the server serves.
		byte[] served = serverFile("/files/9001/contract.pdf");
		// The saved name is Contract.pdf inside the SolleNor folder of external storage, the
		// folder RestClient.DownloadFile creates.
		assertArrayEquals(served, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "SolleNor/Contract.pdf").toPath()));

		// menuItem asserts that the drop-down rows are still visible after the download, so share
		// is pressed on the menu the download left open.
		menuItem(row, R.string.miAttachmentShare).performClick();
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(form).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Share must send the same content URI that the view intent carried, not a second copy of
		// the file.
		assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
		// Without the read grant, the app receiving the share could not open the provider's URI.
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	/** The attachments table row whose title button reads title. */
	private static TableRow attachmentRow(ObjectForm form, String title)
	{
		ViewGroup document = form.findViewById(R.id.documentForm);
		// Only TableLayout children of the document form are searched, the kind of view in which
		// the attachments are laid out.
		for (int i = 0; i < document.getChildCount(); i++)
			if (document.getChildAt(i) instanceof TableLayout)
			{
				TableLayout table = (TableLayout)document.getChildAt(i);
				for (int r = 0; r < table.getChildCount(); r++)
				{
					TextView button = table.getChildAt(r).findViewById(R.id.attachmentTitle);
					// Rows without an attachmentTitle view, such as the drop-down rows, give null
					// here and are skipped.
					if (button != null && button.getText().toString().equals(title))
						return (TableRow)table.getChildAt(r);
				}
			}
		throw new AssertionError("no attachment " + title);
	}

	/** One of the three drop-down rows under the attachment row, which must be shown. */
	private static View menuItem(TableRow row, int text)
	{
		TableLayout table = (TableLayout)row.getParent();
		// Only the three rows right after the attachment row are checked, as that is where the
		// drop-down puts its items; the title view is returned because it is the one that takes
		// the click.
		for (int k = 1; k <= 3; k++)
		{
			View item = table.getChildAt(table.indexOfChild(row) + k);
			TextView title = item.findViewById(R.id.menuItemTitle);
			if (title.getText().toString().equals(row.getContext().getString(text)))
			{
				assertEquals(View.VISIBLE, item.getVisibility());
				return title;
			}
		}
		throw new AssertionError("no menu item");
	}

	private byte[] serverFile(String path) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection)new URL(server.getBaseUrl() + path).openConnection();
		// The Basic header is sent up front, unlike RestClient, which first tries without
		// credentials and answers a 401.
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((LOGIN + ":" + PASSWORD).getBytes(UTF_8)));
		try (InputStream in = c.getInputStream())
		{
			return in.readAllBytes();
		}
	}
}
