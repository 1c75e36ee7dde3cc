/*
 * Downloads one file in the background behind a progress dialog. It hands the listener either a
 * File for the expected saved location or the exception that stopped the download. The parameters
 * are the URL first and then the file name.
 */
package com.sollenor.tasks2;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.sollenor.tasks2.rest.RestClient;

import java.io.File;

import org.apache.http.auth.NTCredentials;

public class AttachmentsDownloader extends AsyncTask<String, Void, AsyncTaskResult<File>> {
		private Context mContext;
		private NTCredentials mCredentials;
		private IAsyncTaskListener<AsyncTaskResult<File>> mListener;
		private ProgressDialog mDialog;
		private String mLoadingMessage;

		private File mStorage;
		
		public AttachmentsDownloader(Context context, NTCredentials credentials, IAsyncTaskListener<AsyncTaskResult<File>> listener,  
		String loadingMessage, File storage) {
			mLoadingMessage = "";
			mStorage = null;
			mContext = context;
			mCredentials = credentials;
			mLoadingMessage = loadingMessage;
			mListener = listener;
			mStorage = storage;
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
		protected AsyncTaskResult<File> doInBackground(String... params) {
			
			String url = params[0];
			String fileName = params[1]; 
			

			// The returned path is built here, not taken from the download: storage "/sdcard" and
			// "a.pdf" give "/sdcard/SolleNor/a.pdf".
			File parentDir = new File(mStorage.getAbsolutePath() + "/SolleNor");
			File outputFile = new File(parentDir, fileName);
			
			try {
				RestClient rest = new RestClient("");
				rest.SetCredentials(mCredentials);
				rest.SetContext(mContext);
				// DownloadFile is given the storage root, not parentDir.
				rest.DownloadFile(url, fileName, mStorage);
				
			} catch (Exception ex) {
				return new AsyncTaskResult<File>(ex);
			}
			
			// Reached only when DownloadFile returned without throwing.
			return new AsyncTaskResult<File>(outputFile);
		}
		
		@Override
		protected void onPostExecute(AsyncTaskResult<File> result) {
			// The dialog is dismissed before the listener runs, on both success and error.
			mDialog.dismiss();
			mListener.OnAsyncTaskComplete(result);
		}
}
