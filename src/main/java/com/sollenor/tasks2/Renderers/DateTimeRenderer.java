/*
 * Shows a date attribute either as plain text or as a tappable date that opens a picker dialog.
 * The edit path seeds mYear, mMonth and mDay from the stored value or from today. The dialog
 * listener writes the chosen date back into those fields. updateDisplay formats them into
 * mDateValue and mValue, which GetValue returns.
 */
package com.sollenor.tasks2.Renderers;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollenor.tasks2.ErrorDialog;
import com.sollenor.tasks2.ObjectForm;
import com.sollenor.tasks2.R;
import com.sollenor.tasks2.Wrappers.DlxFormAttribute;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeRenderer extends BaseFieldRenderer
{
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private String mValue = "";
	
	private TextView mDateValue;

	public DateTimeRenderer(Context context, LayoutInflater inflater)
	{
		this.mContext = context;
		this.mInflater = inflater;
	}

	/**
	 * Renders the date and time fields with a date selection option.
	 */
	@Override
	public View Render(DlxFormAttribute formAttribute, boolean bReadOnly)
	{
		View renderedObject = null;
		if (formAttribute.IsReadOnly || bReadOnly)
		{
			TextView renderedView = (TextView) mInflater.inflate(R.layout.form_field_text, null);
			renderedView.setText(formAttribute.Value);
			this.mValue = formAttribute.Value;
			
			// Add overdue icon to Due Date field
			try
			{
				// The overdue icon needs the due-date attribute, a non-empty value and an
				// ObjectForm context. A failed cast or any other exception is swallowed, so the
				// plain text view is still returned.
				if (formAttribute.InternalName != null && 
						formAttribute.InternalName.equalsIgnoreCase("Task.DueDate") &&
						(this.mValue != null && this.mValue.length() != 0) )
				{
					if (((ObjectForm)this.mContext).IsTaskOverdue)
					{
						renderedView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
						renderedView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_overdue, 0);
					}		
				}
			} 
			catch (Exception ex){}	
			renderedObject = renderedView;
		} 
		else
		{
			LinearLayout renderedView = (LinearLayout) mInflater.inflate(R.layout.form_field_date_edit, null);
			mDateValue = (TextView) renderedView.findViewById(R.id.dateDisplay);

			if (formAttribute.Value != null)
			{
				try
				{
					// Only the text before the first space is parsed, so a value with a trailing
					// time part is read as its date alone.
					String strDate = formAttribute.Value;
					if (strDate.indexOf(' ')>-1)
						strDate = strDate.substring(0, strDate.indexOf(' '));
					// java.text.DateFormat
					Date date = DateFormat.getDateInstance(DateFormat.SHORT, new Locale("lt")).parse(strDate);
					// The Date getters count years from 1900 and months from zero, which is the
					// zero-based month that DatePickerDialog also takes.
					mYear  = date.getYear()+1900;
					mMonth = date.getMonth();
					mDay   = date.getDate();
					updateDisplay();
				} catch (Exception ex)
				{
					// A value in another format is kept as it is, so saving leaves it unchanged.
					this.mValue = formAttribute.Value;
					// Building the error dialog casts the context to Activity.
					ErrorDialog err = new ErrorDialog(mContext, ((Activity) mContext).getLayoutInflater());
					err.ShowError(ex);
				}
			} else
			{
				// With no stored value the picker opens on today, but mValue is not set. GetValue
				// returns the earlier value, an empty string on a new instance, until a date is
				// picked.
				Date date = new Date();
				mYear = date.getYear()+1900;
				mMonth = date.getMonth();
				mDay = date.getDate();
			}

			mDateValue.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// The dialog opens on the fields' current date, so it reflects the last choice
					// made.
					Dialog datePicker = new DatePickerDialog(mContext, mDateSetListener, mYear, mMonth, mDay);
					datePicker.show();
				}
			});

			renderedObject = renderedView;
		}
		
		return renderedObject;
	}

	static final int DATE_DIALOG_ID = 0;

	private int mYear;
	private int mMonth;
	private int mDay;

	private DatePickerDialog.OnDateSetListener mDateSetListener =  new DatePickerDialog.OnDateSetListener()
	{
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDisplay();
		}
	};

	/**
	 * Sets up proper date format.
	 */
	private void updateDisplay()
	{
		// Converts back to the 1900-based year before formatting; mDateValue must already be set,
		// and only the edit branch sets it.
		Date date = new Date(mYear-1900, mMonth, mDay);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		mDateValue.setText(formatter.format(date));
		mValue = mDateValue.getText().toString();
	}

	@Override
	public String GetValue()
	{
		return this.mValue;
	}

}
