/*
 * Lays out a table attribute for display only. Each entry in the attribute's TableRows becomes one
 * TableRow per column, holding the column name with a colon and the matching value. The layout's
 * picker field is then removed. Nothing can be edited, so GetValue yields null.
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
import com.sollenor.tasks2.Wrappers.DlxTableRow;

public class CustomTableRenderer extends BaseFieldRenderer{
	
	private Context mContext;
	private LayoutInflater mInflater;
	
	public CustomTableRenderer(Context context, LayoutInflater inflater)
	{
		this.mContext = context;
		this.mInflater = inflater;
	}

	@Override
	public View Render(DlxFormAttribute formAttribute, boolean bReadOnly) {
		 LinearLayout renderedView = (LinearLayout) mInflater.inflate(R.layout.custom_table, null);
		 TableLayout rowsTable = (TableLayout) renderedView.findViewById(R.id.rowsTable);
		 
		 for(DlxTableRow tableRow: formAttribute.TableRows)
		 {
			 // ColumnValues needs at least as many entries as ColumnNames, since get(i) reads both
			 // lists by the same index.
			 for(int i = 0; i<tableRow.ColumnNames.size(); i++)
			 {
				 TableRow row = new TableRow(this.mContext);
				 
				 TextView columnName = (TextView) mInflater.inflate(R.layout.custom_table_col, null);
				 columnName.setText(tableRow.ColumnNames.get(i)+": ");
				 
				 TextView columnValue = (TextView) mInflater.inflate(R.layout.custom_table_col_val, null);
				 columnValue.setText(tableRow.ColumnValues.get(i));
				 
				 row.addView(columnName);
				 row.addView(columnValue);
				 
				 // Bottom padding on the last column's row spaces one table entry from the next;
				 // with three columns, only the row for i = 2 gets it.
				 if(i == tableRow.ColumnNames.size()-1)
				 {
					 row.setPadding(0, 0, 0, 20);
				 }
				 
				 rowsTable.addView(row);
			 }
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
