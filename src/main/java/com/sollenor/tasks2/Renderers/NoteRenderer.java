/*
 * Shows a note attribute as plain text when read-only and as an editable note field otherwise, and
 * remembers whichever view it built. GetValue reads the current text from that view.
 */
package com.sollenor.tasks2.Renderers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sollenor.tasks2.R;
import com.sollenor.tasks2.Wrappers.DlxFormAttribute;

public class NoteRenderer extends BaseFieldRenderer
{
	private LayoutInflater mInflater = null;
	private EditText mWritableField = null;
	private TextView mReadOnlyField = null;
	
	public NoteRenderer(Context context, LayoutInflater inflater)
	{
		this.mInflater = inflater;
	}
	
	/**
	 * Renders the note field.
	 */
	@Override
	public View Render(DlxFormAttribute formAttribute, boolean bReadOnly)
	{
		View renderedView = null;
		
		if (formAttribute.IsReadOnly || bReadOnly)
		{
			renderedView = mInflater.inflate(R.layout.form_field_text, null);
			((TextView)renderedView).setText(formAttribute.Value);
			mReadOnlyField = (TextView)renderedView;
		}
		else
		{
			renderedView = mInflater.inflate(R.layout.form_field_note_edit, null);
			((EditText)renderedView).setText(formAttribute.Value);
			mWritableField = (EditText)renderedView;
		}
		return renderedView;
	}

	@Override
	public String GetValue()
	{
		String strValue;
		// The editable field wins if it was built. Render must run before this call, since with no
		// view built mReadOnlyField is null.
		if (mWritableField != null)
		{
			strValue = mWritableField.getText().toString();
		}
		else
		{
			strValue = mReadOnlyField.getText().toString();
		}
		return strValue;
	}

}
