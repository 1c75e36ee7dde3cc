/*
 * Shows an attachment's preview pages one at a time in a WebView, with previous and next buttons
 * to move between them. The page URLs come from the DLX_PREVIEWS extra, split on commas, and the
 * title from DLX_OBJECT_TITLE. The WebView client answers HTTP authentication with the credentials
 * from SecurityManager, and asks the user before continuing past an SSL certificate error. mIndex
 * selects the current URL, and UpdateImage loads that URL and refreshes the buttons.
 */
package com.sollenor.tasks2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

public class AttachmentPreviewer extends Activity
		implements ILoginSuccessfulListener, View.OnClickListener {
	private WebView mWebView = null;	
	private SecurityManager mSecurity = null;
	/**
	 * Index into mPreviewURLs, kept within 0 to length-1 because the button that would move past
	 * either end is hidden.
	 */
	private int mIndex = 0;	
	private String[] mPreviewURLs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);

		 SettingsManager.UpdateLocale(this);
		 Bundle b = getIntent().getExtras();
		 String previewsString = b.getString("DLX_PREVIEWS");
		 String title = b.getString("DLX_OBJECT_TITLE");
		 setTitle(title);
		 // A string without commas yields a single URL, and the toolbar is then hidden below.
		 mPreviewURLs = previewsString.split(",");
		 mSecurity = new SecurityManager(this, getLayoutInflater(), this);
		 setContentView(R.layout.attachment_previewer);
		 
		 mWebView = (WebView) findViewById(R.id.webViewer);
		 mWebView.getSettings().setLoadWithOverviewMode(true);
		 mWebView.getSettings().setUseWideViewPort(true);		
		 mWebView.getSettings().setBuiltInZoomControls(true);
		 mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);		   
		 mWebView.setScrollbarFadingEnabled(true);	 
		 
		 mWebView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onReceivedHttpAuthRequest(WebView view,
					HttpAuthHandler handler, String host, String realm) {
				// Every authentication request is answered with the stored user name and password,
				// without asking the user.
				handler.proceed(mSecurity.GetCredentials().getUserName(), mSecurity.GetCredentials().getPassword());
			}

			// the user decides whether to continue despite the certificate problem
			@Override
			public void onReceivedSslError(WebView view,
					final SslErrorHandler handler, SslError error) {
				final Context context = AttachmentPreviewer.this;
				final AlertDialog.Builder builder = new AlertDialog.Builder(AttachmentPreviewer.this);
				final AlertDialog ad = builder.create();
				
				String message = context.getString(R.string.certificate_msg_default);

				// Codes not listed keep the default message, and the question text is appended in
				// every case.
				switch (error.getPrimaryError())
				{
				case 1:
					message = context.getString(R.string.certificate_msg_expired);
					break;
				case 2:
					message = context.getString(R.string.certificate_msg_mismatched);
					break;
				case 3:
					message = context.getString(R.string.certificate_msg_untrusted);
					break;
				case 5:
					message = context.getString(R.string.certificate_msg_not_yet_valid);
					break;
				}

				message += context.getString(R.string.certificate_warning_question);
				
				ad.setTitle(context.getString(R.string.certificate_warning_title));
				ad.setMessage(message);
				ad.setButton(DialogInterface.BUTTON_POSITIVE,  context.getString(R.string.certificate_warning_btn_continue), new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
						  // Continue lets the WebView go on loading despite the certificate error.
						  handler.proceed();				    						    
					  }
				});
				
				ad.setButton(DialogInterface.BUTTON_NEGATIVE,  context.getString(R.string.certificate_warning_btn_cancel), new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
						  // Cancel stops the load and closes the previewer.
						  handler.cancel();
						  finish();
					}
				});
				ad.show();
			}
			 
			
			 
		 });
		 
		 // Button listeners are set only when there are at least two pages.
		 if (mPreviewURLs.length > 1) {
			 ImageButton btnPrev = (ImageButton) findViewById(R.id.btnPrevious);
			 ImageButton btnNext = (ImageButton) findViewById(R.id.btnNext);
			 
			 btnPrev.setOnClickListener(this);
			 btnNext.setOnClickListener(this);		 
		 } else {
			findViewById(R.id.previewToolbar).setVisibility(View.GONE); 
		 }
		 
		 
		 // Loads the first page, since mIndex starts at 0.
		 UpdateImage();
	}
		
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the app's locale setting after a configuration change.
		SettingsManager.UpdateLocale(this);
	}
	
	private void UpdateImage() {
		mWebView.loadUrl(mPreviewURLs[mIndex]);	
		SetButtonsVisibility();
	}
	
	private void SetButtonsVisibility() {
		ImageButton btnPrev = (ImageButton) findViewById(R.id.btnPrevious);
		ImageButton btnNext = (ImageButton) findViewById(R.id.btnNext);
		
		// With three URLs, index 0 hides Previous, index 2 hides Next, and index 1 shows both.
		if (mIndex == 0) {
			btnPrev.setVisibility(View.INVISIBLE);
		} else {
			btnPrev.setVisibility(View.VISIBLE);
		}
		
		if (mIndex == mPreviewURLs.length - 1) {
			btnNext.setVisibility(View.INVISIBLE);
		} else {
			btnNext.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		int buttonID = v.getId();
		
		if (buttonID == R.id.btnPrevious)  {
			PrevPage();
		} else if (buttonID == R.id.btnNext) {
			NextPage();
		}
	}
	
	private void PrevPage() {
		mIndex--;
		UpdateImage();
	}
	
	private void NextPage() {
		mIndex++;
		UpdateImage();
	}

	@Override
	public void OnLoggedIn() {
	}

}
