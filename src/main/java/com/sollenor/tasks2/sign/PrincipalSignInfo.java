/*
 * Screen that asks the signer for a mobile phone number and a personal code before signing,
 * prefilled from the principal in the intent. onCreate reads the task context from the launching
 * intent. On Next it checks that both fields are filled, copies them into the signing data and
 * forwards the same extras to ActionComment for the comment step.
 */
package com.sollenor.tasks2.sign;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sollenor.tasks2.ActionComment;
import com.sollenor.tasks2.BaseActivity;
import com.sollenor.tasks2.ILoginSuccessfulListener;
import com.sollenor.tasks2.R;
import com.sollenor.tasks2.SettingsManager;
import com.sollenor.tasks2.Wrappers.DlxPrincipal;
import com.sollenor.tasks2.sign.models.DlxSigningData;

public class PrincipalSignInfo extends BaseActivity implements ILoginSuccessfulListener, View.OnClickListener
{	
	private String _completeAction;
	private long _objectId;
	private long _taskID;
	private DlxSigningData _signingData;
	private boolean _requireComment = false;
	/**
	 * Read without a null check in onCreate, so the launcher must pass DLX_PRINCIPAL, as Sign does
	 * when it opens this screen.
	 */
	private DlxPrincipal _principal = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		SettingsManager.UpdateLocale(this);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) 
		{		
			this._completeAction = extras.getString("DLX_COMPLETE_ACTION");
			this._objectId = extras.getLong("DLX_OBJECT_ID");
			this._taskID = extras.getLong("DLX_TASK_ID");
			this._requireComment = extras.getBoolean("DLX_REQUIRE_COMMENT", false);
			this._principal = extras.getParcelable("DLX_PRINCIPAL");			
			// fillInfoToSigningData writes into this object; Sign puts this extra on every launch.
			if(extras.containsKey("DLX_SIGNING_DATA"))
				this._signingData = extras.getParcelable("DLX_SIGNING_DATA");
		}
		setContentView(R.layout.enter_pri_sign_data);
		
		TextView personCodeLabel = (TextView) findViewById(R.id.personCodeLabel);
		TextView phoneNumberLabel = (TextView) findViewById(R.id.phoneNumerLabel);
		// An asterisk on both labels marks the fields as required.
		personCodeLabel.setText(personCodeLabel.getText().toString() + " *");
		phoneNumberLabel.setText(phoneNumberLabel.getText().toString() + " *");
		
		EditText phoneNumberControl = (EditText) findViewById(R.id.phoneNumberText);
		EditText personCodeControl = (EditText) findViewById(R.id.personCodeText);
		
		// Only non-empty principal values prefill the fields, so blank ones leave the layout's
		// text in place.
		if(_principal.MobilePhone != null && !_principal.MobilePhone.isEmpty())
			phoneNumberControl.setText(_principal.MobilePhone);
		if(_principal.PersonalCode != null && !_principal.PersonalCode.isEmpty())
			personCodeControl.setText(_principal.PersonalCode);
		
		Button button = (Button) findViewById(R.id.btnNext);
		button.setOnClickListener(this);
	}
	
	
	@Override
	public void OnLoggedIn()
	{		
		
	}
	
	@Override
	public void onClick(View v) 
	{		
		if(!this.isFieldsFilled())
			showErrorDialog(PrincipalSignInfo.this.getString(R.string.principal_signing_required_fields_not_filled), new DialogInterface.OnDismissListener() 
			{				
				@Override
				public void onDismiss(DialogInterface dialog) 
				{
					
				}
			});
		else
		{
			// The entered values must be copied before the signing data goes into the intent
			// below.
			this.fillInfoToSigningData();
	
			Intent intent = new Intent(PrincipalSignInfo.this, ActionComment.class);
			// These are the extras Sign sends to ActionComment, so ActionComment gets the same
			// input whichever screen opens it.
			intent.putExtra("DLX_COMPLETE_ACTION", this._completeAction);
			intent.putExtra("DLX_OBJECT_ID", this._objectId);
			intent.putExtra("DLX_SIGNING_DATA", this._signingData);
			intent.putExtra("DLX_REQUIRE_COMMENT", this._requireComment);
			intent.putExtra("DLX_TASK_ID", this._taskID);
			startActivityForResult(intent, 0);
		}
	}
	
	private boolean isFieldsFilled()
	{
		// A GONE field counts as filled: if either field is hidden, the check passes without
		// reading either value.
		if(this.findViewById(R.id.phoneNumberText).getVisibility() == View.GONE || this.findViewById(R.id.personCodeText).getVisibility() == View.GONE)
			return true;
		String phoneValue = ((EditText) findViewById(R.id.phoneNumberText)).getText().toString();
		String personalCodeValue = ((EditText) findViewById(R.id.personCodeText)).getText().toString();
		
		// Only an empty string fails; a value of spaces has length and passes.
		if(phoneValue.isEmpty() || personalCodeValue.isEmpty())
			return false;
		
		return true;
	}
	
	private void fillInfoToSigningData()
	{
		String value;
		
		// Only visible fields overwrite the signing data, matching the way isFieldsFilled treats
		// GONE fields.
		if(this.findViewById(R.id.phoneNumberText).getVisibility() != View.GONE)
		{
			value = ((EditText) findViewById(R.id.phoneNumberText)).getText().toString();
			this._signingData.setMobilePhone(value);
		}
		
		if(this.findViewById(R.id.personCodeText).getVisibility() != View.GONE)
		{
			value = ((EditText) findViewById(R.id.personCodeText)).getText().toString();
			this._signingData.setPersonalCode(value);
		}
	}
}
