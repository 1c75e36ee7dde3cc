/*
 * Renders a lookup attribute either as the title of the matching lookup object or as a spinner
 * over all lookup objects. The value is an object ID as text. Render seeds it from the attribute,
 * and onItemSelected replaces it with the chosen item's ID, which GetValue returns.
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

public class LookupRenderer extends BaseFieldRenderer implements AdapterView.OnItemSelectedListener
{
	private String mValue;
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	
	public LookupRenderer(Context context, LayoutInflater inflater)
	{
		this.mContext = context;
		this.mInflater = inflater;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
	{
		DlxLookupObject dlxSelectedObject = (DlxLookupObject) parent.getItemAtPosition(pos);
		this.mValue = String.valueOf(dlxSelectedObject.ObjectID);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	/**
	 * Renders the lookup spinner
	 */
	@Override
	public View Render(DlxFormAttribute formAttribute, boolean bReadOnly)
	{
		View renderedObject = null;
		// Seeding here means GetValue returns the stored ID until the spinner reports a selection.
		this.mValue = formAttribute.Value;

		if (formAttribute.IsReadOnly || bReadOnly)
		{
			TextView renderedView = (TextView) mInflater.inflate(R.layout.form_field_text, null);
			if (formAttribute.Value != null)
			{
				for(DlxLookupObject dlxLookup: formAttribute.LookupObjects)
				{
					// Value must parse as a long or this throws; there is no break, so the last
					// matching object's title is shown.
					if(dlxLookup.ObjectID == Long.parseLong(formAttribute.Value))
					{
						renderedView.setText(dlxLookup.Title);
					}
				}
			}
			renderedObject = renderedView;
		} else
		{
			Spinner renderedView = (Spinner) mInflater.inflate(R.layout.form_field_lookup_edit, null);
			ArrayAdapter<DlxLookupObject> adapter = new ArrayAdapter<DlxLookupObject>(this.mContext, android.R.layout.simple_spinner_item, formAttribute.LookupObjects);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			renderedView.setOnItemSelectedListener(this);
 			
			// After layout the spinner reports its selection, so the value becomes the matched
			// item's ID, or the first item's ID when none matches.
			renderedView.setAdapter(adapter);
			
			// Load value
			for (int i = 0; i < adapter.getCount(); i++)
			{
				// Example: Value "42" selects the first adapter item whose ObjectID is 42.
				if (formAttribute.Value != null && adapter.getItem(i).ObjectID == Long.parseLong(formAttribute.Value))
				{
					renderedView.setSelection(i);
					break;
				}
			}
			renderedObject = renderedView;
		}

		return renderedObject;
	}

	@Override
	public String GetValue()
	{
		return this.mValue;
	}

}
