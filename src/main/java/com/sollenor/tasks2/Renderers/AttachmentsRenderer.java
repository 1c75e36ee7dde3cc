/*
 * Turns a form attribute holding '|'-separated attachment entries into a TableLayout. Each entry
 * becomes a title row, three hidden menu rows (download, preview, share) and, except after the
 * last entry, a spacer row. One click handler serves every view: a title click opens a preview,
 * the arrow button toggles the three rows below its title row, and a menu row previews or
 * downloads the file. Downloads report back to OnAsyncTaskComplete, which opens the file or offers
 * it for sharing, depending on the mShareAttachment flag set just before the download started.
 * mAttachmentTable always refers to the table from the latest Render call.
 */
package com.sollenor.tasks2.Renderers;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.sollenor.tasks2.AsyncTaskResult;
import com.sollenor.tasks2.AttachmentPreviewGetter;
import com.sollenor.tasks2.AttachmentsDownloader;
import com.sollenor.tasks2.BaseFileProvider;
import com.sollenor.tasks2.ErrorDialog;
import com.sollenor.tasks2.IAsyncTaskListener;
import com.sollenor.tasks2.ILoginSuccessfulListener;
import com.sollenor.tasks2.R;
import com.sollenor.tasks2.SettingsManager;
import com.sollenor.tasks2.Wrappers.DlxFormAttribute;
import com.sollenor.tasks2.utils.AttachmentUtils;

import java.io.File;

public class AttachmentsRenderer implements View.OnClickListener, ILoginSuccessfulListener,
											IAsyncTaskListener<AsyncTaskResult<File>> {
	private LayoutInflater mInflater = null;
	/**
	 * This prefix is read once in the constructor, so a server URL changed later is not picked up
	 * by this instance.
	 */
	private String mServerURL = "";
	/**
	 * The folder is passed to every downloader this class starts.
	 */
	private File mStorage = null;
	/**
	 * Dropdown clicks look up rows in this table, so only the most recently rendered table can be
	 * toggled.
	 */
	private TableLayout mAttachmentTable = null;
	private Context mContext = null;
	/**
	 * This flag is read when a download completes, to choose between sharing the file and viewing
	 * it.
	 */
	private boolean mShareAttachment = false;
	
	public AttachmentsRenderer(Context context, LayoutInflater inflater, File storage){
		mContext = context;
		mInflater = inflater;
		mServerURL = SettingsManager.GetServerURL(context);
		mStorage = storage;
	}
	
	public View Render(DlxFormAttribute formAttribute){

		TableLayout attachmentTable = (TableLayout)mInflater.inflate(R.layout.attachments_table, null);
		mAttachmentTable = attachmentTable;
		
		// A null or empty value gives an empty table.
		if (formAttribute.Value != null && formAttribute.Value.length() > 0){
			
			// Each entry looks like "{id:title:url}", optionally with more ':'-separated parts
			// after the url. A title containing ':' would be cut short, and an entry without ':'
			// is skipped.
			String[] attachments = formAttribute.Value.split("\\|");
			
			// The index is 1-based so that the comparison further down adds a spacer after every
			// entry except the last.
			int index = 1;
			for (String attachment : attachments) {				
				
				// For "{12:Report:files/r.pdf}" the start is 1 and the end is 3, so objectID is
				// "12". Without '{' the start is 0.
				int index_start = attachment.indexOf("{") + 1;
				int index_end = attachment.indexOf(":");				
				if (index_end == -1)
					continue;
				String objectID = attachment.substring(index_start, index_end);
				
				attachment = attachment.substring(index_end + 1);
				index_end = attachment.indexOf(":");
				// In the same example, title becomes "Report".
				String title = attachment.substring(0, index_end);
				
				attachment = attachment.substring(index_end + 1);
				index_end = attachment.indexOf(":");
				if (index_end == -1){
					index_end = attachment.indexOf("}");
				}				
				// The URL ends at the next ':' or, failing that, at '}', giving "files/r.pdf" in
				// the example, which is then prefixed with the server URL and "/".
				String url = attachment.substring(0, index_end);
				url = mServerURL + "/" + url;
				
				TableRow attachmentRow = (TableRow)mInflater.inflate(R.layout.attachment_row, null);
				
				Button titleView = (Button)attachmentRow.findViewById(R.id.attachmentTitle);
				titleView.setText(title);
				// The object ID is kept on the button, so a title click can start a preview
				// without parsing again.
				titleView.setTag(objectID);
				
				// The extension keeps its dot, e.g. ".pdf"; a file name without a dot has none.
				String fileExtension = url.lastIndexOf(".") > url.lastIndexOf("/") ? url.substring(url.lastIndexOf(".")) : "";
				AddAttachmentIcon(titleView, fileExtension);
				
				titleView.setOnClickListener(this);
				
				ImageButton btnAttachmentDropDown = (ImageButton)attachmentRow.findViewById(R.id.btnAttachmentDropDown);
				btnAttachmentDropDown.setOnClickListener(this);
				
				// The title row must be followed directly by the download, preview and share rows,
				// because the dropdown handler reaches them at positions +1 to +3.
				attachmentTable.addView(attachmentRow);
				
				TableRow downloadMenuItem = (TableRow)mInflater.inflate(R.layout.attachment_menu_item, null);
				TextView downloadItemTitle = (TextView)downloadMenuItem.findViewById(R.id.menuItemTitle);
				downloadItemTitle.setText(mContext.getString(R.string.miAttachmentDownload));
				// Download and share items carry the URL, while the preview item carries the
				// object ID. Each menu row's own tag holds the title that is later used as the
				// file name.
				downloadItemTitle.setTag(url);
				downloadItemTitle.setOnClickListener(this);
				downloadMenuItem.setTag(title);			
				
				TableRow previewMenuItem = (TableRow)mInflater.inflate(R.layout.attachment_menu_item, null);
				TextView previewItemTitle = (TextView)previewMenuItem.findViewById(R.id.menuItemTitle);
				previewItemTitle.setText(mContext.getString(R.string.miAttachmentPreview));
				previewItemTitle.setTag(objectID);
				previewItemTitle.setOnClickListener(this);
				previewMenuItem.setTag(title);	
				
				TableRow shareMenuItem = (TableRow)mInflater.inflate(R.layout.attachment_menu_item, null);
				TextView shareItemTitle = (TextView)shareMenuItem.findViewById(R.id.menuItemTitle);
				shareItemTitle.setText(mContext.getString(R.string.miAttachmentShare));
				shareItemTitle.setTag(url);
				shareItemTitle.setOnClickListener(this);
				shareMenuItem.setTag(title);	
				
				attachmentTable.addView(downloadMenuItem);
				attachmentTable.addView(previewMenuItem);
				attachmentTable.addView(shareMenuItem);
				
				// The menu starts collapsed; the arrow button shows it.
				downloadMenuItem.setVisibility(View.GONE);
				previewMenuItem.setVisibility(View.GONE);
				shareMenuItem.setVisibility(View.GONE);
				
				// Spacer rows come after the menu rows, so they do not shift the +1 to +3 offsets.
				if (index < attachments.length){
					TableRow emptyRow = new TableRow(mContext);
					View emptyBox = mInflater.inflate(R.layout.empty_box, null);
					emptyRow.addView(emptyBox);
					attachmentTable.addView(emptyRow);
				}
				
				index += 1;
			}
		}
		
		return attachmentTable;
	}
	
	private void AddAttachmentIcon(Button titleButton, String fileExtension) {
		Drawable attachmentIcon = AttachmentUtils.getIconByExtension(mContext, fileExtension);		
		titleButton.setCompoundDrawablesWithIntrinsicBounds(attachmentIcon, null, null, null);
	}

	private void DownloadAttachment(String url, String fileName){		
		// The extension is taken from the URL and added to the title: "Report" with ".../r.pdf"
		// gives "Report.pdf". It is taken before encoding.
		String fullFileName = fileName + (url.lastIndexOf(".") > url.lastIndexOf("/") ? url.substring(url.lastIndexOf(".")) : "");
		
		 url = Uri.encode(url, "/:");
		
		com.sollenor.tasks2.SecurityManager security = new com.sollenor.tasks2.SecurityManager(mContext, mInflater, AttachmentsRenderer.this);	
		String loadingMessage = mContext.getString(R.string.attachment_download);
		// Passing this makes the result arrive in OnAsyncTaskComplete below.
		AttachmentsDownloader downloader = new AttachmentsDownloader(mContext, security.GetCredentials(), this, loadingMessage, mStorage);
		downloader.execute(url, fullFileName);	
	}
	
	private void PreviewAttachment(String objectID, String title){
		com.sollenor.tasks2.SecurityManager security = new com.sollenor.tasks2.SecurityManager(mContext, mInflater, AttachmentsRenderer.this);	
		String loadingMessage = mContext.getString(R.string.getting_preview);
		// No listener is passed here, so previews never reach OnAsyncTaskComplete.
		AttachmentPreviewGetter previewer = new AttachmentPreviewGetter(mContext, security.GetCredentials(), loadingMessage, title);
		previewer.execute(objectID);
	}

	@Override
	public void onClick(View v) {
		int itemID = v.getId();
		
		if (itemID == R.id.attachmentTitle){
			String objectID = v.getTag().toString();
			String title = ((TextView) v).getText().toString();
			
			PreviewAttachment(objectID, title);
		}
		else if (itemID == R.id.btnAttachmentDropDown){			
			TableRow row = (TableRow) v.getParent();			
			// The position of the title row within the table anchors its three menu rows.
			int rowClicked = mAttachmentTable.indexOfChild(row);
			
			// Each attachment's menu rows show whether that attachment's menu is open.
			if (mAttachmentTable.getChildAt(rowClicked + 1).getVisibility() == View.VISIBLE){				
				mAttachmentTable.getChildAt(rowClicked + 1).setVisibility(View.GONE);
				mAttachmentTable.getChildAt(rowClicked + 2).setVisibility(View.GONE);
				mAttachmentTable.getChildAt(rowClicked + 3).setVisibility(View.GONE);
			}
			else {
				mAttachmentTable.getChildAt(rowClicked + 1).setVisibility(View.VISIBLE);
				mAttachmentTable.getChildAt(rowClicked + 2).setVisibility(View.VISIBLE);
				mAttachmentTable.getChildAt(rowClicked + 3).setVisibility(View.VISIBLE);
			}
		}
		else {
			// Any other clicked view is treated as a menu item, identified by its displayed text.
			TextView menuItemTitle = (TextView) v;
			
			TableRow row = (TableRow) v.getParent();
			String title = row.getTag().toString();
			
			// The three localised labels must stay distinct, or one menu item would be taken for
			// another.
			if (menuItemTitle.getText().equals(mContext.getString(R.string.miAttachmentPreview))) {
				String objectID = v.getTag().toString();
				PreviewAttachment(objectID, title);
			}
			else if (menuItemTitle.getText().equals(mContext.getString(R.string.miAttachmentDownload))){
				String url = v.getTag().toString();
				// The flag is set before the download starts, because the completion callback
				// reads it.
				mShareAttachment = false;
				DownloadAttachment(url, title);
			}
			else if (menuItemTitle.getText().equals(mContext.getString(R.string.miAttachmentShare))){
				String url = v.getTag().toString();
				mShareAttachment = true;
				DownloadAttachment(url, title);
			}
		}
	}

	@Override
	public void OnLoggedIn() {
		
	}

	@Override
	public void OnAsyncTaskComplete(AsyncTaskResult<File> result) {
		// On an error the dialog is shown and no file is opened.
		if (result.GetError() != null) {
			ErrorDialog err = new ErrorDialog(mContext, mInflater);
			err.ShowError(result.GetError());
		}
		else {
			String extension = null;
			
			File file = result.GetResult();
			
			try {
				// The authority is the package name plus ".com.sollenor.tasks2.provider", and it
				// must match the file provider the app declares, or the call throws and the catch
				// below shows the toast.
				Uri fileUri = BaseFileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".com.sollenor.tasks2.provider", file);
				
				// "Report.pdf" gives "pdf". A name with no dot gives the whole name, because
				// lastIndexOf returns -1 and one is added.
				extension = file.getName().substring(file.getName().lastIndexOf(".")+1);
				// MimeTypeMap returns null for an extension it does not know, so the intent then
				// carries no type.
				String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				
				if (mShareAttachment) {
				    Intent share = new Intent(Intent.ACTION_SEND);
				    share.setType(mimeType);
				    share.putExtra(Intent.EXTRA_STREAM, fileUri);
				    // Without this grant, the receiving app could not read the content URI.
				    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				    mContext.startActivity(Intent.createChooser(share, mContext.getString(R.string.attachment_share_title)));
				} else {
			        Intent intent = new Intent();
			        intent.setAction(android.content.Intent.ACTION_VIEW);
			        intent.setDataAndType(fileUri, mimeType);
			        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			        mContext.startActivity(intent);
				}
			}
			catch (Exception ex) {
				String msg = mContext.getString(R.string.unsupported_attachment);
				
				if (extension != null)
					msg += " (" + extension.toUpperCase() + ")";
				
	    		Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
			}
		}		
	}
}
