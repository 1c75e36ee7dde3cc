/*
 * Picks an attachment icon from a file extension by comparing it, ignoring case, against a fixed
 * set of dotted extensions, falling back to a generic icon when none match.
 */
package com.sollenor.tasks2.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.sollenor.tasks2.R;

/**
 * Provides different utils for working with attachments
 *
 */
public class AttachmentUtils {

	/**
	 * Returns icon for different file types Supported types:
	 * (doc|docx|xls|xlsx|ppt|pptx|pdf|adoc|txt|png|jpg|tif|tiff|xml)
	 * 
	 * @param context
	 * @param extension
	 */
	public static Drawable getIconByExtension(Context context, String extension) {
		Resources resources = context.getResources();
		// Loaded first as the fallback, so an empty or unlisted extension such as ".zip" returns
		// this icon unchanged.
		Drawable icon = resources.getDrawable(R.drawable.ico_na);
		// The extension must not be null, and it must carry its leading dot: ".PDF" matches here,
		// but "pdf" falls through to the fallback.
		if (extension.equalsIgnoreCase(".pdf")) {
			icon = resources.getDrawable(R.drawable.ico_pdf);
		} else if (extension.equalsIgnoreCase(".doc")
				|| extension.equalsIgnoreCase(".docx")) {
			icon = resources.getDrawable(R.drawable.ico_doc);
		} else if (extension.equalsIgnoreCase(".xls")
				|| extension.equalsIgnoreCase(".xlsx")) {
			icon = resources.getDrawable(R.drawable.ico_xls);
		} else if (extension.equalsIgnoreCase(".ppt")
				|| extension.equalsIgnoreCase(".pptx")) {
			icon = resources.getDrawable(R.drawable.ico_ppt);
		} else if (extension.equalsIgnoreCase(".txt")) {
			icon = resources.getDrawable(R.drawable.ico_txt);
		} else if (extension.equalsIgnoreCase(".jpg")) {
			icon = resources.getDrawable(R.drawable.ico_jpg);
		} else if (extension.equalsIgnoreCase(".png")) {
			icon = resources.getDrawable(R.drawable.ico_png);
		} else if (extension.equalsIgnoreCase(".tif")
				|| extension.equalsIgnoreCase(".tiff")) {
			// Both spellings share one icon, as the doc, xls and ppt branches above do for their
			// newer formats.
			icon = resources.getDrawable(R.drawable.ico_tiff);
		} else if (extension.equalsIgnoreCase(".xml")) {
			icon = resources.getDrawable(R.drawable.ico_xml);
		} else if (extension.equalsIgnoreCase(".adoc")) {
			icon = resources.getDrawable(R.drawable.ico_adoc);
		}

		return icon;
	}
}
