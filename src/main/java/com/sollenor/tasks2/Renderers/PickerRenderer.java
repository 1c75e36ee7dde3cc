/*
 * Binds a lookup attribute to an editable autocomplete box or, when read-only, to a plain text
 * view. In edit mode, typing three or more characters starts a LookupLoader. Its result comes back
 * through OnAsyncTaskComplete and becomes the box's adapter. Picking an item stores its ID and
 * title, and losing focus puts the last picked or initial title back. These callbacks share
 * mValue, mText, mTextValue and mHideDropDown, and Render must run before any of them.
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
import android.widget.TextView;

import com.sollenor.tasks2.AsyncTaskResult;
import com.sollenor.tasks2.ErrorDialog;
import com.sollenor.tasks2.IAsyncTaskListener;
import com.sollenor.tasks2.LookupLoader;
import com.sollenor.tasks2.R;
import com.sollenor.tasks2.Wrappers.DlxFormAttribute;
import com.sollenor.tasks2.Wrappers.DlxLookupObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders a lookup field as an autocomplete box. GetValue returns the chosen object's ID as a
 * string. It returns null once the text is cleared, until leaving the field restores the shown
 * object.
 */
public class PickerRenderer extends BaseFieldRenderer
	implements AdapterView.OnItemClickListener,IAsyncTaskListener<AsyncTaskResult<ArrayAdapter<DlxLookupObject>>>
{
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private AutoCompleteTextView mPickerField = null;
	private com.sollenor.tasks2.SecurityManager mSecurityManager = null;
	private long mAttributeID = 0;
	/**
	 * Title put back into the box when focus leaves; it stays empty when the attribute has no
	 * value or no lookup objects.
	 */
	private String mText = "";
	/** The value of the object mText shows. */
	private String mTextValue;
	/**
	 * What GetValue returns: the attribute's initial value, a picked ID, or null after the text is
	 * cleared.
	 */
	private String mValue;
	/**
	 * Minimum text length both for the widget's own dropdown and for starting a lookup.
	 */
	private final int AUTOCOMPLETE_THRESHOLD = 3;
	/**
	 * True after a pick or restore; lookup results that arrive while it is set are dropped, errors
	 * included.
	 */
	private boolean mHideDropDown = false;
	
	public PickerRenderer(Context context, LayoutInflater inflater) {
		mContext = context;
		mInflater = inflater;
		mSecurityManager = new com.sollenor.tasks2.SecurityManager(mContext, mInflater, null);
	}
	
	@Override
	public View Render(DlxFormAttribute formAttribute, boolean bReadOnly)
	{
		// Set in both modes; in read-only mode no listener changes it, so GetValue returns the
		// attribute's value.
		mValue = formAttribute.Value;
		View renderedView = null;
		if (!formAttribute.IsReadOnly && !bReadOnly)
		{
			renderedView  = mInflater.inflate(R.layout.form_field_picker_edit, null);
			mPickerField = (AutoCompleteTextView)renderedView;
			mAttributeID = formAttribute.ObjectID;
			
			// Only the first lookup object is shown; LookupObjects must be non-null here and in
			// the read-only branch.
			if (mValue != null && formAttribute.LookupObjects.size() > 0) {
				DlxLookupObject lookupObj = formAttribute.LookupObjects.get(0);
				mPickerField.setText(lookupObj.Title);
				mText = lookupObj.Title;
				mTextValue = mValue;
			}
			
			mPickerField.setThreshold(AUTOCOMPLETE_THRESHOLD);
			
			mPickerField.addTextChangedListener(new TextWatcher() {
		    	@Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					HandleTextChange(s.toString());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
			mPickerField.setOnItemClickListener(this);
			mPickerField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Leaving the field discards unselected text
					if (hasFocus == false)
						RestoreInitialValue();					
				}
			});
		}
		else
		{
			renderedView = mInflater.inflate(R.layout.form_field_text, null);
			if (formAttribute.LookupObjects.size() > 0)
			{
				DlxLookupObject lookupObj = formAttribute.LookupObjects.get(0);
				((TextView) renderedView).setText(lookupObj.Title);
			}
		}
		
		return renderedView;
	}
	
	/**
	 * Runs on every text change, including changes made by setText. For example, "abc" starts a
	 * lookup, "ab" leaves mValue as it was, and "" sets it to null.
	 */
	private void HandleTextChange(String searchString)
	{
		mHideDropDown = false;
		if (searchString.length() >= AUTOCOMPLETE_THRESHOLD)
			FillAutoCompleteList(searchString);
		else if (searchString.length()== 0)
			mValue = null;
	}

	/**
	 * The clicked item comes from the adapter set in OnAsyncTaskComplete. A text change caused by
	 * performCompletion runs HandleTextChange and clears the flag, so the flag is set last to drop
	 * any lookup that change started.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		DlxLookupObject lookupObj = (DlxLookupObject)parent.getItemAtPosition(pos);
		mValue = Long.toString(lookupObj.ObjectID);
		mText = lookupObj.Title;
		mTextValue = mValue;
		mPickerField.performCompletion();
		mHideDropDown = true;
	}
	
	private void RestoreInitialValue()
	{
		// setText also runs HandleTextChange and clears the flag, so the flag and the value that
		// the text shows are set after it.
		mPickerField.setText(mText);
		mHideDropDown = true;
		mValue = mTextValue;
	}
	
	@Override
    public String GetValue()
    {
    	return mValue;
    }
	
	/**
	 * Shows an error dialog or installs the returned adapter, unless a pick or restore has set the
	 * flag since the last text change.
	 */
	@Override
	public void OnAsyncTaskComplete(AsyncTaskResult<ArrayAdapter<DlxLookupObject>> result)
	{
		if (mHideDropDown == false)
		{
			if (result.GetError() != null)
			{
				ErrorDialog err = new ErrorDialog(mContext, mInflater);
				err.ShowError(result.GetError());
			}
			else
			{
				ArrayAdapter<DlxLookupObject> adapter = result.GetResult();
				mPickerField.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Each call makes a new loader and sends the attribute ID and the typed filter, so each
	 * qualifying keystroke starts its own load.
	 */
	private void FillAutoCompleteList(String filter)
	{
		List<Long> excludeObjects = new ArrayList<Long>();
		LookupLoader loader = new LookupLoader(mContext, this, mSecurityManager.GetCredentials(), excludeObjects);
		//Execute task
		loader.execute(new String[] {Long.toString(mAttributeID), filter });
	}
}
