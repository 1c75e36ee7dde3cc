/*
 * List adapter that shows attachments with an extension icon, a title and a checkbox, and writes
 * each checkbox change back into the attachment's selected flag. The adapter is itself the
 * checkbox listener for every row. The position stored in the checkbox tag links a click back to
 * its row model. The list is held by reference, so a caller that changes it must call
 * notifyDataSetChanged.
 */
package com.sollenor.tasks2.sign;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sollenor.tasks2.R;
import com.sollenor.tasks2.sign.models.DlxAttachment;
import com.sollenor.tasks2.utils.AttachmentUtils;

import java.util.List;

public class AttachmentForSigningAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener
{

	private final Context context;
	/**
	 * Same list instance the caller passed in, so selection changes are visible to the caller.
	 */
	private final List<DlxAttachment> rows;
	
	public AttachmentForSigningAdapter(Context context, List<DlxAttachment> rows)
	{
		this.context = context;
		this.rows = rows;
	}
	
	@Override
	public int getCount() 
	{
		return this.rows.size();
	}

	@Override
	public Object getItem(int position) 
	{
		// Returns null past the end, so onCheckedChanged ignores a position the list no longer
		// has.
		return rows.size() > position ? this.rows.get(position) : null;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View rowView = convertView;

        LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        ViewHolder viewHolder;
        
        final DlxAttachment row =  (DlxAttachment) this.getItem(position);
        
        
        // Only a fresh row is inflated and wired; a recycled row already carries its ViewHolder in
        // its tag and keeps this adapter as its listener.
        if(rowView == null)
        {
        	rowView = layoutInflater.inflate(R.layout.attachment_row_signing, null);
        	viewHolder = new ViewHolder();
        	viewHolder.Selected = ((CheckBox) rowView.findViewById(R.id.selectedForSigning));
        	viewHolder.Selected.setOnCheckedChangeListener(this);
        	viewHolder.Selected.setEnabled(true);
        	viewHolder.Title = (TextView) rowView.findViewById(R.id.attachmentTitle);
        	rowView.setTag(viewHolder);
        }
        else
        	viewHolder = (ViewHolder) rowView.getTag();
        

        // The icon chosen by file extension goes on the left of the title.
        viewHolder.Title.setCompoundDrawablesWithIntrinsicBounds(AttachmentUtils.getIconByExtension(this.context, row.getExtension()), null, null, null);
        viewHolder.Title.setText(row.getTitle());
        // Selection is restored from the model because row views are reused for other positions.
        // The tag is the row position, which onCheckedChanged uses to find the attachment; it is
        // set first, as setChecked already calls onCheckedChanged.
        viewHolder.Selected.setTag(position);
        viewHolder.Selected.setChecked(row.isSelected());
        
		return rowView;
	}
	
	/**
	 * Caches the row's child views so a reused row needs no findViewById.
	 */
	private class ViewHolder
    {
		public CheckBox Selected;
		public TextView Title;		
    }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		// The tag is the Integer position set in getView before setChecked.
		Object attachmentObject = this.getItem((Integer)buttonView.getTag());
		if(attachmentObject != null)
		{		
			DlxAttachment row =  (DlxAttachment) attachmentObject;
			row.setSelected(isChecked);
		}
	}

}
