/*
 * Spinner adapter that shows each signing purpose by a localized string resource instead of the
 * item's toString. Both the closed spinner view and each drop-down row go through
 * setDropDownItemTitle. It turns the purpose's XML value into a resource name and looks that name
 * up among the app package's strings.
 */
package com.sollenor.tasks2.sign;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sollenor.tasks2.sign.models.DlxSigningPurpose;

import java.util.List;

/**
 * Class which setup dropdown items by their translated title
 */
public class ArrayAdapterForSigningPurpose  extends ArrayAdapter<DlxSigningPurpose>
{
    public ArrayAdapterForSigningPurpose(final Context context, final int textViewResourceId, List<DlxSigningPurpose> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        setDropDownItemTitle(position, (TextView)view);
        return view;
    }

    private void setDropDownItemTitle(int position, TextView view)
    {
        DlxSigningPurpose item = getItem(position);
        // Resource names cannot hold hyphens, so an XML value "a-b" is looked up as the string
        // resource "purpose_a_b".
        String key = item.getXmlValue().replace("-", "_");
        // getIdentifier returns 0 when no such string exists, and getString then throws
        // Resources.NotFoundException.
        int id = getContext().getResources().getIdentifier("purpose_" + key, "string", getContext().getPackageName());
        String title = getString(id);
        view.setText(title);
    }

    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        setDropDownItemTitle(position, (TextView)view);
        return view;
    }

    private String getString(int id) {
        return getContext().getResources().getString(id);
    }
}
