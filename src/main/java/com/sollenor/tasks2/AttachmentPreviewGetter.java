/*
 * Fetches the preview pages of an attachment in the background, behind a progress dialog; the
 * attachment ID is the single parameter. Back on the UI thread there are three outcomes. A failure
 * shows an error dialog, and no preview paths shows a toast. Otherwise it starts
 * AttachmentPreviewer with the paths joined into one string, plus the title.
 */
package com.sollenor.tasks2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.sollenor.tasks2.Wrappers.DlxAttachmentPreview;
import com.sollenor.tasks2.rest.RequestMethod;
import com.sollenor.tasks2.rest.RestClient;
import com.google.gson.Gson;

import org.apache.http.auth.NTCredentials;
import org.json.JSONObject;

public class AttachmentPreviewGetter extends AsyncTask<String, Void, AsyncTaskResult<DlxAttachmentPreview>> {
	private Context mContext;
	private NTCredentials mCredentials;
	private ProgressDialog mDialog;
	private String mLoadingMessage;
	private String mTitle;
	
	/**
	 * The context must be an Activity, since onPostExecute casts it to start the previewer or to
	 * inflate the error dialog.
	 */
	public AttachmentPreviewGetter(Context context, NTCredentials credentials, String loadingMessage, String title) {
		mLoadingMessage = "";
		mTitle = "";
		mContext = context;
		mCredentials = credentials;
		mLoadingMessage = loadingMessage;
		mTitle = title;
	}

	@Override
	protected void onPreExecute() {
		mDialog = new ProgressDialog(mContext);
		mDialog.setMessage(mLoadingMessage + "...");
		mDialog.setIndeterminate(true);
		mDialog.setCancelable(false);
		mDialog.show();
	}

	@Override
	protected AsyncTaskResult<DlxAttachmentPreview> doInBackground(String... params) {
		String attachmentID = params[0];
		DlxAttachmentPreview preview;
		
		try {

			RestClient rest = new RestClient(SettingsManager.GetServerURL(mContext) + "/WebServices/RESTService.svc/AttachmentPreview/" + attachmentID);
			rest.SetCredentials(mCredentials);
 			rest.Execute(RequestMethod.GET);	
			// JSONObject parses the body first, so a non-JSON reply throws here and is returned as
			// an error; Gson then maps the same text into DlxAttachmentPreview.
			JSONObject dlxPreviewJSON = new JSONObject(rest.getResponse());
			
			Gson gson = new Gson();
			preview = gson.fromJson(dlxPreviewJSON.toString(), DlxAttachmentPreview.class);
			
		} catch (Exception ex) {
			return new AsyncTaskResult<DlxAttachmentPreview>(ex);
		}

		return new AsyncTaskResult<DlxAttachmentPreview>(preview);
	}
	


	@Override
	protected void onPostExecute(AsyncTaskResult<DlxAttachmentPreview> result) {
		mDialog.dismiss();

		if (result.GetError() != null) {
			ErrorDialog err = new ErrorDialog(mContext, ((Activity) mContext).getLayoutInflater());
			err.ShowError(result.GetError());
		} else {		
			DlxAttachmentPreview preview = result.GetResult();
		
			if (preview != null && preview.PreviewPaths != null && preview.PreviewPaths.size() > 0) {			
				// previews are passed on as one comma-separated string
				StringBuilder sb = new StringBuilder();
				for (String previewURL : preview.PreviewPaths) {
					// A comma is added only once the builder holds more than one character, so
					// paths p1 and p2 give p1,p2; AttachmentPreviewer splits this string on commas
					// again.
					if (sb.length() > 1) {
						sb.append(",");	
					}
														
					sb.append(previewURL);
				}
								
				Intent intent = new Intent(mContext, AttachmentPreviewer.class);
				intent.putExtra("DLX_PREVIEWS", sb.toString());
				intent.putExtra("DLX_OBJECT_TITLE", mTitle);
				((Activity) mContext).startActivityForResult(intent, 0);
			} else {
				String msg = mContext.getString(R.string.no_preview);
				Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
			}
		}
	}
}
