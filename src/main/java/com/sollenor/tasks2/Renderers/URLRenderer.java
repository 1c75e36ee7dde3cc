/*
 * Renders a URL attribute the same way as plain text, except that in read-only mode Linkify turns
 * web addresses, email addresses, phone numbers and map addresses into clickable links.
 */
package com.sollenor.tasks2.Renderers;

import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sollenor.tasks2.R;
import com.sollenor.tasks2.Wrappers.DlxFormAttribute;

public class URLRenderer extends BaseFieldRenderer{
	private LayoutInflater mInflater = null;
	private EditText mWritableField = null;
	private TextView mReadOnlyField = null;
	
	public URLRenderer(Context context, LayoutInflater inflater) {
		mInflater = inflater;
	}
	
	@Override
	public View Render(DlxFormAttribute formAttribute, boolean bReadOnly)
	{
		View renderedView = null;
		if (!formAttribute.IsReadOnly && !bReadOnly)
		{
			renderedView  = mInflater.inflate(R.layout.form_field_text_edit, null );
			((EditText) renderedView).setText(formAttribute.Value);
			mWritableField = (EditText) renderedView;			
		}
		else
		{
			renderedView = mInflater.inflate(R.layout.form_field_text, null);
			((TextView) renderedView).setText(formAttribute.Value);
			mReadOnlyField = (TextView) renderedView;
			// Linkify only adds link spans, so the string that GetValue reads back is unchanged.
			Linkify.addLinks((TextView) renderedView, Linkify.ALL);
		}
		return renderedView;
	}
	
	/**
	 * Needs Render to have run first, because both view fields start null.
	 */
	@Override
    public String GetValue()
    {
		String strValue; 
    	if (mWritableField != null)
			strValue = mWritableField.getText().toString();
    	else 
    		strValue = mReadOnlyField.getText().toString();
    	return strValue;
    }
}
