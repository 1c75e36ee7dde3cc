/*
 * Edits a multi-select attribute as a list of chosen objects plus an autocomplete picker. Typing
 * three or more characters starts a LookupLoader, whose adapter arrives in OnAsyncTaskComplete and
 * feeds the picker. Picking an item adds it to mSelectedObjects and mChildObjectIDs and redraws
 * the table, whose remove buttons take items back out. GetValue joins mChildObjectIDs into a comma
 * list, and the read-only path fills only that list.
 */
package com.sollenor.tasks2.Renderers;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sollenor.tasks2.AsyncTaskResult;
import com.sollenor.tasks2.ErrorDialog;
import com.sollenor.tasks2.IAsyncTaskListener;
import com.sollenor.tasks2.ILoginSuccessfulListener;
import com.sollenor.tasks2.LookupLoader;
import com.sollenor.tasks2.R;
import com.sollenor.tasks2.Wrappers.DlxFormAttribute;
import com.sollenor.tasks2.Wrappers.DlxLookupObject;

import java.util.ArrayList;
import java.util.List;

public class MultiselectRenderer extends BaseFieldRenderer implements
		AdapterView.OnItemClickListener, ILoginSuccessfulListener,
		IAsyncTaskListener<AsyncTaskResult<ArrayAdapter<DlxLookupObject>>>
{

	private LayoutInflater mInflater = null;

	/**
	 * Used as the lookup key when no internal name longer than one character was given.
	 */
	private long mAttributeObjectID = 0L;
	private List<DlxLookupObject> mSelectedObjects = new ArrayList<DlxLookupObject>();
	/**
	 * Kept in step with mSelectedObjects in edit mode; it also feeds the exclusion list for
	 * lookups and GetValue.
	 */
	private List<Long> mChildObjectIDs = new ArrayList<Long>();

	private Context mContext;

	private TableLayout mMultiselectItemsTable = null;
	private AutoCompleteTextView mPickerField = null;

	private com.sollenor.tasks2.SecurityManager mSecurityManager;
	private String mAttributeInternalName = "";
	private String mExcludeObjects = "";

	private final int AUTOCOMPLETE_THRESHOLD = 3;

	public MultiselectRenderer(Context context, LayoutInflater inflater, String attrInternalName, String excludeObjects)
	{
		mContext = context;
		mInflater = inflater;
		mAttributeInternalName = attrInternalName;
		mExcludeObjects = excludeObjects;

		// This renderer is passed in as the login listener, and the manager's credentials are read
		// for each lookup.
		mSecurityManager = new com.sollenor.tasks2.SecurityManager(this.mContext, this.mInflater, this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
	{
		DlxLookupObject dlxChildObject = (DlxLookupObject) parent.getItemAtPosition(pos);
		// Both lists grow together so that removal and GetValue stay consistent, and already
		// chosen IDs reach the loader as exclusions on the next search.
		mSelectedObjects.add(dlxChildObject);
		mChildObjectIDs.add(dlxChildObject.ObjectID);
		FillChildObjectTable();
		mPickerField.setText("");
	}

	@Override
	public View Render(DlxFormAttribute formAttribute, boolean bReadOnly)
	{
		mAttributeObjectID = formAttribute.ObjectID;
		
		View renderedView = null;

		if (formAttribute.IsReadOnly || bReadOnly)
		{
			renderedView = mInflater.inflate(R.layout.multiselect_items, null);
			TableLayout itemsTable = (TableLayout) renderedView.findViewById(R.id.itemsTable);

			// As in edit mode, a field with no selected objects may have no list.
			if (formAttribute.LookupObjects != null)
			for (DlxLookupObject lookupObj : formAttribute.LookupObjects)
			{
				TableRow multiselectItem = (TableRow) mInflater.inflate(R.layout.multiselect_row, null);

				TextView itemTitle = (TextView) mInflater.inflate(R.layout.form_field_text, null);
				itemTitle.setText(lookupObj.Title);

				multiselectItem.addView(itemTitle);
				itemsTable.addView(multiselectItem);

				// Collecting the IDs here lets GetValue return the stored selection even though
				// nothing can be edited.
				mChildObjectIDs.add(lookupObj.ObjectID);
			}

			View inputField = renderedView.findViewById(R.id.objectPicker);
			((LinearLayout) renderedView).removeView(inputField);
		}

		else
		{
			renderedView = mInflater.inflate(R.layout.multiselect_items, null);
			mMultiselectItemsTable = (TableLayout) renderedView.findViewById(R.id.itemsTable);
			
			// Fill selected values from form in table
			if (formAttribute.LookupObjects != null)
			{
				for (DlxLookupObject lookupObj : formAttribute.LookupObjects)
				{
					mSelectedObjects.add(lookupObj);
					mChildObjectIDs.add(lookupObj.ObjectID);
				}
				// Called only when the list is non-null; otherwise the table stays empty until the
				// first pick.
				FillChildObjectTable();
			}

			mPickerField = (AutoCompleteTextView) renderedView.findViewById(R.id.objectPicker);
			// Suggestions drop down from three typed characters, which matches the check in
			// HandleTextChange.
			mPickerField.setThreshold(AUTOCOMPLETE_THRESHOLD);
			mPickerField.setOnItemClickListener(this);
			
			mPickerField.addTextChangedListener(new TextWatcher()
			{
				public void afterTextChanged(Editable s)
				{
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					HandleTextChange(s.toString());
				}
			});

			mPickerField.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				public void onFocusChange(View v, boolean hasFocus)
				{
					// Leaving the picker clears any half-typed search.
					if (!hasFocus)
						mPickerField.setText("");
				}
			});
			
		}

		return renderedView;
	}

	private void HandleTextChange(String searchString)
	{
		// Each change at or above the threshold starts a fresh load: typing "abc" then "abcd" runs
		// two lookups, while "ab" runs none.
		if (searchString.length() >= AUTOCOMPLETE_THRESHOLD)
		{
			FillAutoCompleteList(searchString);
		}
	}

	private void FillAutoCompleteList(String filter)
	{
		String multiselectAttribute = "";
		// Example: an internal name of "X" is too short, so the attribute's ObjectID as text is
		// sent instead.
		if (mAttributeInternalName.length() > 1)
			multiselectAttribute = mAttributeInternalName;
		else
			multiselectAttribute = Long.toString(mAttributeObjectID);

		List<Long> excludeObjects = new ArrayList<Long>();
		excludeObjects.addAll(mChildObjectIDs);
		
		// The exclusion string is split on commas without trimming, so "5,9" adds 5 and 9; every
		// piece must parse as a long or Long.parseLong throws.
		if (mExcludeObjects.length() > 1)
		{
			String[] strExcludeObjectIds = mExcludeObjects.split(",");
			
			for(String strObjectID: strExcludeObjectIds)
			{
				excludeObjects.add(Long.parseLong(strObjectID));
			}
		}

		LookupLoader loader = new LookupLoader(mContext, this, mSecurityManager.GetCredentials(), excludeObjects);

		loader.execute(multiselectAttribute, filter);
	}

	@Override
	public void OnAsyncTaskComplete(AsyncTaskResult<ArrayAdapter<DlxLookupObject>> result)
	{
		if (result.GetError() != null)
		{
			ErrorDialog err = new ErrorDialog(mContext, mInflater);
			err.ShowError(result.GetError());
		} else
		{
			ArrayAdapter<DlxLookupObject> adapter = result.GetResult();

			// The loaded adapter replaces the picker's previous one.
			mPickerField.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}

	private void FillChildObjectTable()
	{
		// The whole table is rebuilt from mSelectedObjects each time, so it always matches the
		// list. This needs the edit branch to have set mMultiselectItemsTable.
		if(mMultiselectItemsTable.getChildCount() > 0)
		{
			mMultiselectItemsTable.removeAllViews();
		}
		
		for (DlxLookupObject dlxChildObject : mSelectedObjects)
		{
			TableRow multiselectItem = (TableRow) mInflater.inflate(R.layout.multiselect_row, null);

			TextView itemTitle = (TextView) mInflater.inflate(R.layout.form_field_text, null);
			itemTitle.setText(dlxChildObject.Title);

			multiselectItem.addView(itemTitle);

			ImageButton removeButton = (ImageButton) mInflater.inflate(R.layout.multiselect_remove_btn, null);
			// The tag carries the object itself, so the remove handler knows which entry to drop.
			removeButton.setTag(dlxChildObject);
			multiselectItem.addView(removeButton);
			mMultiselectItemsTable.addView(multiselectItem);

			removeButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					RemoveMultiselectItem(v);
				}
			});
		}
	}

	private void RemoveMultiselectItem(View v)
	{
		DlxLookupObject removingObject = (DlxLookupObject) v.getTag();

		// Boxed explicitly so that remove(Object) drops the matching ID rather than an entry by
		// index; mSelectedObjects is then matched against the tagged object.
		mChildObjectIDs.remove(Long.valueOf(removingObject.ObjectID));
		mSelectedObjects.remove(removingObject);

		FillChildObjectTable();
	}

	@Override
	public String GetValue()
	{
		String val = null;

		// An empty selection yields null rather than an empty string; IDs 12 and 7 yield "12,7".
		if (mChildObjectIDs.size() > 0)
		{
			val = "";

			for (long childObjectID : mChildObjectIDs)
			{
				if (val.length() > 0)
					val += ",";
				val += Long.toString(childObjectID);
			}
		}

		return val;
	}

	@Override
	public void OnLoggedIn()
	{
		// After login, a lookup runs with an empty filter.
		FillAutoCompleteList("");
	}
}
