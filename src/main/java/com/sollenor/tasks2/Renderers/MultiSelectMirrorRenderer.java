/*
 * Mirrors a multi-select attribute as a display-only list. Each lookup object's title goes into
 * its own table row, the picker field is removed from the layout, and the read-only flag is not
 * consulted. With no input, GetValue yields null.
 */
package com.sollenor.tasks2.Renderers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sollenor.tasks2.R;
import com.sollenor.tasks2.Wrappers.DlxFormAttribute;
import com.sollenor.tasks2.Wrappers.DlxLookupObject;

public class MultiSelectMirrorRenderer extends BaseFieldRenderer
{
	private LayoutInflater mInflater = null;
	
	private Context mContext;
	
	public MultiSelectMirrorRenderer(Context context, LayoutInflater inflater)
	{
		this.mContext = context;
		this.mInflater = inflater;
	}
	
	@Override
	public View Render(DlxFormAttribute formAttribute, boolean bReadOnly) {
		
		LinearLayout renderedView = (LinearLayout) mInflater.inflate(R.layout.multiselect_items, null);
		TableLayout itemsTable = (TableLayout) renderedView.findViewById(R.id.itemsTable);
		
		// LookupObjects must be non-null here; MultiselectRenderer checks for null, but this loop
		// does not.
		for(DlxLookupObject lookupObj: formAttribute.LookupObjects)
		{
			// Rows are built in code here, not from the multiselect_row layout that
			// MultiselectRenderer inflates.
			TableRow multiselectItem = new TableRow(this.mContext);
			
			TextView itemTitle = (TextView) mInflater.inflate(R.layout.form_field_text, null);
			itemTitle.setText(lookupObj.Title);
			
			multiselectItem.addView(itemTitle);
			itemsTable.addView(multiselectItem);
		}
		
		View inputField = renderedView.findViewById(R.id.objectPicker);
		renderedView.removeView(inputField);
		
		return renderedView;
	}

	@Override
	public String GetValue() {
		return null;
	}

}
