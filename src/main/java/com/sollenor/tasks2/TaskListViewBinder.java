/*
 * Custom binding for task rows, covering only the IsOverdue, DueDate and DocumentTitle columns.
 * Any other column returns false, so SimpleCursorAdapter binds it, such as Title, in its default
 * way. An empty date or document title hides its field and pads the row, which keeps the remaining
 * text vertically centred. The padding is reset when the DocumentTitle column is bound, which
 * happens before DueDate because the adapter binds columns in the order of its from array.
 */
package com.sollenor.tasks2;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class process the values that should be shown on the task list
 *
 */
public class TaskListViewBinder implements SimpleCursorAdapter.ViewBinder {

    private Context mContext;
    /**
     * Screen density factor, used to turn dp sizes into pixels in AdjustRowPadding.
     */
    private float mScale = 1;

    public TaskListViewBinder(Context context){
        mContext = context;
        mScale = mContext.getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        // Column indices are looked up by name on each call; a name missing from the cursor yields
        // -1 and so never matches.
        int taskDueColumn = cursor.getColumnIndex("DueDate");
        int taskOverdueColumn = cursor.getColumnIndex("IsOverdue");
        int documentTitleColumn = cursor.getColumnIndex("DocumentTitle");

        boolean viewBound = false;

        if (columnIndex == taskOverdueColumn) {
            String isOverdue = cursor.getString(columnIndex);

            // Only a value equal to "true", ignoring case, counts as overdue; null or anything
            // else hides the icon. INVISIBLE keeps its space so the row layout does not shift.
            if (Boolean.parseBoolean(isOverdue) == true)
                view.setVisibility(View.VISIBLE);
            else
                view.setVisibility(View.INVISIBLE);
            viewBound = true;
        }
        else if(columnIndex == taskDueColumn){
            TextView dateField = (TextView) view;
            dateField.setVisibility(View.VISIBLE);
            // Rows are recycled, so the visibility and text left by a previous row are reset
            // before binding.
            dateField.setText("");

            String dueDate = cursor.getString(columnIndex);
            String dueText = mContext.getText(R.string.task_due).toString();

            // Process the date
            if(dueDate != null && dueDate.length() > 0){
                dueDate = ProcessDate(dueDate);
                dateField.setText(dueText+" "+dueDate);
            } else {
                // Assumes the field's parent is a LinearLayout; any other parent throws
                // ClassCastException.
                LinearLayout row = (LinearLayout) view.getParent();
                AdjustRowPadding(row, 11);
                dateField.setVisibility(View.GONE);
            }

            viewBound = true;
        }
        else if(columnIndex == documentTitleColumn){
            TextView titleField = (TextView) view;
            titleField.setVisibility(View.VISIBLE);
            titleField.setText("");

            LinearLayout row = (LinearLayout) view.getParent();
            // Resets the row to 5 px top and bottom on every bind, so padding added by
            // AdjustRowPadding never builds up across recycled rows.
            row.setPadding(0, 5, 0, 5);

            String documentTitle = cursor.getString(columnIndex);

            // Show the title if present, otherwise hide the field
            if(documentTitle != null && documentTitle.length() > 0)  {
                titleField.setText(documentTitle);
            } else {
                AdjustRowPadding(row, 13);
                titleField.setVisibility(View.GONE);
            }
            viewBound = true;
        }

        return viewBound;
    }

    /**
     * Adjust the row paddings for the rows that don't have a due date or title
     */
    private void AdjustRowPadding(LinearLayout row, int fontSize){
        // Converts dp to pixels with rounding; for example fontSize 11 at density 2.0 gives 22.5
        // truncated to 22, then 22/2 + 3 = 14 px added to both top and bottom.
        int pixels = (int) (fontSize * mScale + 0.5f);
        pixels = (pixels/2) + 3; // Half because we need to be centered

        row.setPadding(row.getPaddingLeft(),
                row.getPaddingTop() + pixels,
                row.getPaddingRight(),
                row.getPaddingBottom() + pixels);
    }

    /**
     * Check to see if the time is needed, else only display the date
     */
    private String ProcessDate(String strDate){
        Date date;
        String outDate = strDate;

        try {
            // parse reads only a leading "yyyy-MM-dd HH:mm" and ignores any text after the
            // minutes; text that cannot be parsed is returned unchanged.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            date = format.parse(strDate);
        } catch (Exception e) {
            return strDate;
        }

        // Get the hours and minutes
        int hours = date.getHours();
        int mins = date.getMinutes();

        // A time of exactly 00:00 is shown as the date alone; any other time returns the original
        // string untouched. Reading hours and minutes uses the same default time zone as parse.
        if(hours == 0 && mins == 0){
            SimpleDateFormat outputFmt = new SimpleDateFormat("yyyy-MM-dd");
            outDate = outputFmt.format(date);
        }
        return outDate;
    }
}
