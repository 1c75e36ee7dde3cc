/*
 * Shows an attribute's Value in an editable field, or in a plain text view when the attribute or
 * the whole form is read-only. GetValue later reads the text back from whichever view Render made.
 */
package com.sollenor.tasks2.Renderers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sollenor.tasks2.R;
import com.sollenor.tasks2.Wrappers.DlxFormAttribute;

public class TextRenderer extends BaseFieldRenderer
{
	private LayoutInflater mInflater = null;
	private EditText mWritableField = null;
	private TextView mReadOnlyField = null;
	
	public TextRenderer(Context context, LayoutInflater inflater) {
		mInflater = inflater;
	}
	
	@Override
	public View Render(DlxFormAttribute formAttribute, boolean bReadOnly)
	{
		View renderedView = null;
		if (!formAttribute.IsReadOnly && !bReadOnly)
		{
			renderedView  = mInflater.inflate(R.layout.form_field_text_edit, null);
			((EditText) renderedView).setText(formAttribute.Value);
			mWritableField = (EditText) renderedView; 
		}
		else
		{
			renderedView = mInflater.inflate(R.layout.form_field_text, null);
			((TextView) renderedView).setText(formAttribute.Value);
			mReadOnlyField = (TextView) renderedView;			
		}
		
		return renderedView;
	}
	
	/**
	 * Needs Render to have run first, because both view fields start null; in read-only mode it
	 * returns the text exactly as set.
	 */
	@Override
    public String GetValue()
    {
		String strValue; 
    	if (mWritableField!= null)
			strValue = mWritableField.getText().toString();
    	else 
    		strValue = mReadOnlyField.getText().toString();
    	return strValue;
    }
}
