/*
 * Shows a boolean form attribute, either as a Yes, No or Unknown label when read-only or as an
 * editable checkbox. GetValue returns the attribute's original string until the checkbox is
 * toggled, and then "1" or "0".
 */
package com.sollenor.tasks2.Renderers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sollenor.tasks2.R;
import com.sollenor.tasks2.Wrappers.DlxFormAttribute;

public class BooleanRenderer extends BaseFieldRenderer{
	private String mValue = "";
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	
	public BooleanRenderer(Context context, LayoutInflater inflater){
		mContext = context;
		mInflater = inflater;
	}
	
	public View Render(DlxFormAttribute formAttribute , boolean bReadOnly){
		
		View renderedView = null;
		
		// The field is read-only when either the attribute itself or the caller says so.
		if (formAttribute.IsReadOnly || bReadOnly){
			renderedView = mInflater.inflate(R.layout.form_field_text, null);
			if (formAttribute.Value == null){
				((TextView)renderedView).setText(mContext.getString(R.string.bool_unknown));		
			} else {
				// Boolean(String) is true only for "true" in any case, so "1" or "yes" is shown as
				// No.
				Boolean bValue = new Boolean(formAttribute.Value);
				if (bValue) {
					((TextView)renderedView).setText(mContext.getString(R.string.bool_yes));		
				} else {
					((TextView)renderedView).setText(mContext.getString(R.string.bool_no));		
				}
			}
		}
		else {	
			renderedView = mInflater.inflate(R.layout.form_field_checkbox, null);
			if (formAttribute.Value != null){
				Boolean bValue = new Boolean(formAttribute.Value);
				((CheckBox)renderedView).setChecked(bValue);
			}
			
			((CheckBox)renderedView).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){    		
	    		@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The listener fires only on a user change, so it never overwrites the
					// assignment below during rendering.
					if (isChecked){
						mValue = "1";
					} else{
						mValue = "0";
					}
				}	    		
	    	});		
		}	
		
		// This runs after the listener is attached, so the stored value starts as the raw
		// attribute string, which may be null.
		mValue = formAttribute.Value;
		
		return renderedView;		
	}
	
	public String GetValue(){
		return mValue;
	}
}
