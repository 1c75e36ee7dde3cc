/*
 * Builds an alert dialog holding login and password fields with Login and Cancel buttons, and acts
 * as its own click handler. Pressing the positive button copies both fields into strings that the
 * getters then return. Until that happens, or after Cancel, the getters return null.
 */
package com.sollenor.tasks2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

public class LoginDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {
	

	 private EditText mLoginField, mPasswordField;
	 private String mLoginString, mPasswordString;
	 private Context mContext;
	 	 
	public LoginDialog(Context context, LayoutInflater inflater) {
		super(context);
		
		mContext = context;
		
		// Inflated with a null parent, so the view reaches the dialog only through setView below.
		LinearLayout dialogLayout = (LinearLayout) inflater.inflate(R.layout.login_dialog, null);

         // share it with builder
         setView(dialogLayout);
         mLoginField = (EditText) dialogLayout.findViewById(R.id.txtLogin);
         mPasswordField = (EditText) dialogLayout.findViewById(R.id.txtPassword);
         
         this.setTitle(mContext.getString(R.string.login_title));
         this.setPositiveButton(mContext.getString(R.string.login_button), this);
         this.setNegativeButton(mContext.getString(R.string.cancel_button), this);                                               
	}
	

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) //login
		{	
			mLoginString = mLoginField.getText().toString();
			mPasswordString = mPasswordField.getText().toString();
		}
		else //cancel
		{
			dialog.dismiss();
		}
	}
	
	public String GetUserName()
	{
		return this.mLoginString;
	}
	
	public String GetPassword()
	{
		return this.mPasswordString;
	}

}
