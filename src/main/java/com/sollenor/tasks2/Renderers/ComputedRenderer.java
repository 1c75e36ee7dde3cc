/*
 * Builds a read-only text view for a computed attribute and shows its stored value; nothing here
 * reads a value back.
 */
package com.sollenor.tasks2.Renderers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.sollenor.tasks2.R;
import com.sollenor.tasks2.Wrappers.DlxFormAttribute;

public class ComputedRenderer
{
	/**
	 * Renders the calculated field with no mechanism for changing the calculated value.
	 */
	public View Render(LayoutInflater inflater, 
			Context context,
			DlxFormAttribute formAttribute)
	{
	    TextView renderedView = (TextView) inflater.inflate(R.layout.form_field_text, null);
	    
	    // A null value leaves the text as the inflated layout defines it.
	    if (formAttribute.Value != null)
	    {
		    renderedView.setText(formAttribute.Value);
	    }
		return renderedView;
	}
}
