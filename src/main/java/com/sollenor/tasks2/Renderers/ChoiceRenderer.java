/*
 * Shows a choice form attribute, either as plain text when read-only or as a spinner over its
 * lookup objects. While editing, the spinner's selection callback stores the chosen item's Title.
 * GetValue therefore returns the original value until a selection is made.
 */
package com.sollenor.tasks2.Renderers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.sollenor.tasks2.R;
import com.sollenor.tasks2.Wrappers.DlxFormAttribute;
import com.sollenor.tasks2.Wrappers.DlxLookupObject;

public class ChoiceRenderer  extends BaseFieldRenderer implements AdapterView.OnItemSelectedListener{
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private String mValue;
	
	public ChoiceRenderer(Context context, LayoutInflater inflater){
		mContext = context;
		mInflater = inflater;
	}
	
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		DlxLookupObject lookupObj = (DlxLookupObject) parent.getItemAtPosition(pos);
		
		// The value stored is the item's Title, the same field used below to match the initial
		// value.
		mValue = lookupObj.Title; 
	}

	public void onNothingSelected(AdapterView<?> parent) {
		return;
	}
	
	public View Render(DlxFormAttribute formAttribute , boolean bReadOnly){
		
		// The value is set before the views are built, so GetValue returns the attribute value
		// even if no selection is ever made.
		mValue = formAttribute.Value;
		
		View renderedView = null;
		
		if (formAttribute.IsReadOnly || bReadOnly){
			renderedView = mInflater.inflate(R.layout.form_field_text, null);
			((TextView)renderedView).setText(formAttribute.Value);
			
			mValue = formAttribute.Value;
		}
		else {			
			renderedView = mInflater.inflate(R.layout.form_field_lookup_edit, null);
			
			ArrayAdapter<DlxLookupObject> adapter = new ArrayAdapter<DlxLookupObject>(mContext, android.R.layout.simple_spinner_item, formAttribute.LookupObjects);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    	
			((Spinner)renderedView).setOnItemSelectedListener(this);	    	
			((Spinner)renderedView).setAdapter(adapter);
			
			// The match ignores case, and the first match wins. With no match, or with a null
			// value, no selection is set here.
			for (int i = 0; i < adapter.getCount(); i++) {
				if (formAttribute.Value != null && adapter.getItem(i).Title.equalsIgnoreCase(formAttribute.Value)) {
					((Spinner)renderedView).setSelection(i);
	    			break;
	    		}
			}			
		}	
		
		return renderedView;		
	}

	@Override
	public String GetValue() {
		return mValue;
	}
}
