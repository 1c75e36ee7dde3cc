/*
 * Adapts an array of DlxPrincipal to a spinner and shows each item's full title. It replaces the
 * text that ArrayAdapter sets from the item's toString, both in the closed spinner and in the
 * drop-down rows.
 */
package com.sollenor.tasks2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sollenor.tasks2.Wrappers.DlxPrincipal;

/**
 * Shows each account by its full title, in the spinner and in its drop-down list.
 */
public class PrincipalSpinAdapter extends ArrayAdapter<DlxPrincipal>
{
    public PrincipalSpinAdapter(Context context, int textViewResourceId, DlxPrincipal[] objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds only while textViewResourceId names a layout whose root is a TextView,
        // because ArrayAdapter inflates that layout; setText then overwrites the text the
        // superclass put in.
        TextView view = (TextView)super.getView(position, convertView, parent);
        view.setText(getItem(position).getFullTitle());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The drop-down row goes through the same steps, so both places show the same title.
        TextView view = (TextView)super.getDropDownView(position, convertView, parent);
        view.setText(getItem(position).getFullTitle());
        return view;
    }
}
