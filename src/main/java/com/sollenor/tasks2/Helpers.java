/*
 * Static helpers that show a plain-text error dialog and check a server action response for an
 * error message.
 */
package com.sollenor.tasks2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.sollenor.tasks2.Wrappers.DlxObject;

public class Helpers {
	
	public static void ShowErrorDialog(String message, DialogInterface.OnDismissListener onDismissListener, Context context){
		
		Dialog dialog = new Dialog(context);
		dialog.setTitle(R.string.error_title);
		
		TextView textView = new TextView(context);
		textView.setText(message);
		textView.setPadding(20, 20, 20, 20);
		
		dialog.setContentView(textView);
		dialog.setOnDismissListener(onDismissListener);
		dialog.show();		
	}
	
	/**
	 * Dismissing this dialog calls onBackPressed when the context is an Activity, so the user
	 * leaves the screen that failed.
	 */
	public static void ShowErrorDialog(String message, final Context context){
		 ShowErrorDialog(message, new DialogInterface.OnDismissListener() {

			 @Override
			 public void onDismiss(DialogInterface dialog) {            		
				if(context instanceof Activity){
					((Activity)context).onBackPressed();
				}
			 }
		 }, context);
	}//ShowErrorDialog
	
	/**
	 * Returns false and shows the error only when the response carries an error message. A null
	 * object or a null response counts as success.
	 */
	public static boolean AssertDlxObject(DlxObject dlxObjectResult, Context context){
		
		if(dlxObjectResult != null && dlxObjectResult.PerformActionResponse != null && dlxObjectResult.PerformActionResponse.getErrorMsg() != null){
			
			ShowErrorDialog(dlxObjectResult.PerformActionResponse.getErrorMsg(), context);
			return false;		

		}
		
		return true;
		
	}//AssertDlxObject
}
