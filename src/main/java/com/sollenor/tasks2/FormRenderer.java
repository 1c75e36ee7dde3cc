package com.sollenor.tasks2;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollenor.tasks2.Renderers.AttachmentsRenderer;
import com.sollenor.tasks2.Renderers.BaseFieldRenderer;
import com.sollenor.tasks2.Renderers.BooleanRenderer;
import com.sollenor.tasks2.Renderers.ChoiceRenderer;
import com.sollenor.tasks2.Renderers.ComputedRenderer;
import com.sollenor.tasks2.Renderers.CustomTableRenderer;
import com.sollenor.tasks2.Renderers.DateTimeRenderer;
import com.sollenor.tasks2.Renderers.LookupRenderer;
import com.sollenor.tasks2.Renderers.MultiSelectMirrorRenderer;
import com.sollenor.tasks2.Renderers.MultiselectRenderer;
import com.sollenor.tasks2.Renderers.NoteRenderer;
import com.sollenor.tasks2.Renderers.NumberRenderer;
import com.sollenor.tasks2.Renderers.PickerRenderer;
import com.sollenor.tasks2.Renderers.TextRenderer;
import com.sollenor.tasks2.Renderers.URLRenderer;
import com.sollenor.tasks2.Wrappers.DlxFormAttribute;
import com.sollenor.tasks2.Wrappers.DlxMultiObject;
import com.sollenor.tasks2.Wrappers.DlxPrincipal;
import com.sollenor.tasks2.Wrappers.DlxTab;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Creates the task/document form given task/document data
 *
 */
public class FormRenderer {
    //The calling context
    private Context mContext = null;
    /**
     * Optional. It stays null with the two-argument constructor and is passed to FormToolbar as
     * is.
     */
    private DlxPrincipal mCurrentPrincipal = null;
    //The inflater used to inflate the needed views
    private LayoutInflater mInflater = null;
    //Holds references to all field renderers that were created
    private  Hashtable<Long, BaseFieldRenderer> mFieldRenderers = new Hashtable<Long, BaseFieldRenderer>();

    /**
     * Constructor for the FormRenderer class
     *
     * @param context   A context to inflate views (use the activity context)
     * @param inflater  A LayoutInflater to be used
     */
    public FormRenderer(Context context, LayoutInflater inflater){
        mContext = context;
        mInflater = inflater;
    }

    public FormRenderer(Context context, LayoutInflater inflater, DlxPrincipal currentPrincipal){
        mContext = context;
        mInflater = inflater;
        mCurrentPrincipal = currentPrincipal;
    }


    /**
     * Returns all field renderers that were created, keyed by attribute object id
     *
     * @return  A table holding references to all field renderers
     */
    public Hashtable<Long, BaseFieldRenderer> GetFieldRenderers(){
        // Returns the live table, not a copy. It keeps growing across Render calls, and task and
        // document fields share it, so a later field with the same ObjectID replaces the earlier
        // renderer.
        return mFieldRenderers;
    }

    /**
     * Renders form data and return a View that corresponds to the created form
     *
     * @param dlxMultiObject    The multi-object describing form contents
     * @param taskTitle         The title of the task
     * @param documentTitle     The title of the document
     * @param completeAction     The complete action passed to the form toolbar
     * @param bReadOnly         Indicating whether this form is read-only, or can be edited
     *
     * @return  An inflated view describing the form, or null if there is no form data
     */
    public View Render(DlxMultiObject dlxMultiObject, String taskTitle,  String documentTitle, String completeAction, boolean bReadOnly){

        // Stays null when dlxMultiObject is null, and Render then returns null.
        LinearLayout vwMain = null;
        if(dlxMultiObject == null){

        }
        else {
            //The main form
            vwMain = (LinearLayout) mInflater.inflate(R.layout.task_with_document, null);
            LinearLayout vwTaskForm = (LinearLayout) vwMain.findViewById(R.id.taskForm);

            List<DlxFormAttribute> formAttributes = new ArrayList<DlxFormAttribute>();
            // Task tabs are flattened into one list in tab order. Task, its FormTabs and each
            // tab's Attributes must be non-null.
            for(DlxTab tab: dlxMultiObject.Task.FormTabs){
                for( DlxFormAttribute attribute: tab.Attributes){
                    formAttributes.add(attribute);
                }
            }


            RenderAttributes(vwTaskForm, formAttributes, bReadOnly);


            //If not expandable, hide link
            if((vwTaskForm.getChildCount() <= 9) || !bReadOnly ){
                View vwExpand = vwMain.findViewById(R.id.taskFormExpand);
                vwExpand.setVisibility(View.GONE);
            }

            TextView vwTitle = (TextView) vwMain.findViewById(R.id.taskFormTitle);
            vwTitle.setText(taskTitle);

            if(dlxMultiObject.Document != null) {
                LinearLayout vwDocumentForm = (LinearLayout) vwMain.findViewById(R.id.documentForm);

                // The list is reused for the document, and attachments attributes go to the front.
                // Because each one is inserted at index 0, several end up reversed: A1, X, A2
                // becomes A2, A1, X.
                formAttributes.clear();
                for (DlxTab tab : dlxMultiObject.Document.FormTabs) {
                    for (DlxFormAttribute attribute : tab.Attributes) {
                        if(attribute.Type.equalsIgnoreCase("attachments"))
                            formAttributes.add(0, attribute);
                        else
                            formAttributes.add(attribute);
                    }
                }


                RenderAttributes(vwDocumentForm, formAttributes, bReadOnly);


                //If not expandable, hide link
                if((vwDocumentForm.getChildCount() <= 9) || !bReadOnly){
                    View vwExpand = vwMain.findViewById(R.id.documentFormExpand);
                    vwExpand.setVisibility(View.GONE);
                }

                TextView vwDocumentTitle = (TextView) vwMain.findViewById(R.id.documentFormTitle);
                vwDocumentTitle.setText(documentTitle);
            }
            else{
                // With no document there is nothing to expand, so its link is hidden too.
                View vwExpand = vwMain.findViewById(R.id.documentFormExpand);
                vwExpand.setVisibility(View.GONE);
            }



            //Render a toolbar on the form
            if(vwMain != null){
                // Gets the same renderer table filled above, so it sees only fields whose
                // renderers were stored. The editable flag is the inverse of bReadOnly.
                FormToolbar formToolbar = new FormToolbar(dlxMultiObject, completeAction, mContext, mInflater, mFieldRenderers, mCurrentPrincipal, !bReadOnly);
                LinearLayout toolbarContainer = (LinearLayout)vwMain.findViewById(R.id.formToolbar);
                formToolbar.Render(toolbarContainer);
            }

        }

        return vwMain;
    }

    /**
     * Renders data for given array of attributes
     *
     * @param formBody          The layout to render data in
     * @param formAttributes    An array holding attributes to be rendered
     * @param bReadOnly         Indicates whether the form is read-only (if attr.IsReadOnly == false, the field will be treated as editable)
     */
    private void RenderAttributes(ViewGroup formBody, List<DlxFormAttribute> formAttributes, boolean bReadOnly){
        // Counts only attributes actually added. Skipped ones do not use up the three visible
        // slots in read-only mode.
        int attributeCount = 0;

        for(DlxFormAttribute formAttribute: formAttributes){

            // A field that cannot be edited and has no value would show nothing, so it is left out
            // entirely and adds no views.
            if((formAttribute.IsReadOnly || bReadOnly) && formAttribute.Value == null)
                continue;

            //A label to go above each view
            TextView vwLabelField = (TextView) mInflater.inflate(R.layout.form_field_label, null);
            vwLabelField.setText(formAttribute.Title);


            //Add an asterisk for required fields
            if (formAttribute.IsRequired && !bReadOnly && !formAttribute.IsReadOnly)
                vwLabelField.setText(vwLabelField.getText() +" *");


            //The view to be rendered
            View vwField  =  CreateFormField(formAttribute, bReadOnly);

            //An empty box to be used to left-pad
            View vwInfoBox = mInflater.inflate(R.layout.empty_box, null);

            // Exactly three views per attribute, in this order. The child-count checks in Render
            // assume that number.
            formBody.addView(vwInfoBox);
            formBody.addView(vwLabelField);
            formBody.addView(vwField);

            attributeCount++;

            //Hide a couple of attributes for view mode
            if((attributeCount > 3) && bReadOnly){
                vwLabelField.setVisibility(View.GONE);
                vwField.setVisibility(View.GONE);
                vwInfoBox.setVisibility(View.GONE);
            }
        }

        //If in edit mode, need to add one more empty field to left-pad the last row
        if(!bReadOnly){
            View vwInfoBox = mInflater.inflate(R.layout.empty_box, null);
            formBody.addView(vwInfoBox);
        }

    }

    /**
     * Creates a view given attribute data
     * The view is based on an attribute type (defined in DlxFormAttribute) and whether it is editable or read-only
     *
     * @param formAttribute The attribute to be rendered
     * @param bReadOnly     Indicating whether the view should be read-only or editable
     *
     * @return  An inflated and properly formatted view
     */
    private View CreateFormField(DlxFormAttribute formAttribute, boolean bReadOnly){
        View vwField =  null;

        // Enum.valueOf needs the exact constant name, case included. An unknown or null Type
        // throws, the exception is swallowed, and the field falls back to Undefined and shows
        // "N/A".
        AttributeType attrType = AttributeType.Undefined;
        try {
            attrType = Enum.valueOf(AttributeType.class, formAttribute.Type);
        }
        catch(Exception ex){

        }

        // Computed, MultiselectMirror, Attachments, CustomTable and Undefined fields get no entry
        // in mFieldRenderers. GetFieldRenderers and the toolbar never see them.
        switch(attrType){
            case Text:
                TextRenderer textRenderer = new TextRenderer(mContext, mInflater);
                vwField = textRenderer.Render(formAttribute, bReadOnly);

                mFieldRenderers.put(formAttribute.ObjectID, textRenderer);
                break;
            case DateTime:
                DateTimeRenderer dateTimeRenderer = new DateTimeRenderer(mContext, mInflater);
                vwField = dateTimeRenderer.Render(formAttribute, bReadOnly);

                mFieldRenderers.put(formAttribute.ObjectID, dateTimeRenderer);
                break;
            case Lookup:

                LookupRenderer lookupRenderer = new LookupRenderer(mContext, mInflater);
                vwField = lookupRenderer.Render(formAttribute, bReadOnly);

                mFieldRenderers.put(formAttribute.ObjectID, lookupRenderer);
                break;
            case Parent:
                //Parent attribute is the same as Lookup
                LookupRenderer parentRenderer = new LookupRenderer(mContext, mInflater);
                vwField = parentRenderer.Render(formAttribute, bReadOnly);

                mFieldRenderers.put(formAttribute.ObjectID, parentRenderer);
                break;
            case Boolean:
                BooleanRenderer boolRenderer = new BooleanRenderer(mContext, mInflater);
                vwField = boolRenderer.Render(formAttribute, bReadOnly);

                mFieldRenderers.put(formAttribute.ObjectID, boolRenderer);
                break;
            case Computed:
                // Takes its context and inflater per call rather than in the constructor, and is
                // not stored.
                ComputedRenderer computedRenderer = new ComputedRenderer();
                vwField = computedRenderer.Render(mInflater, mContext, formAttribute);
                break;
            case Note:
                NoteRenderer noteRenderer = new NoteRenderer(mContext, mInflater);
                vwField = noteRenderer.Render(formAttribute, bReadOnly);

                mFieldRenderers.put(formAttribute.ObjectID, noteRenderer);
                break;
            case Multiselect:
                MultiselectRenderer multiSelectRenderer = new MultiselectRenderer(mContext, mInflater, "", "");
                vwField = multiSelectRenderer.Render(formAttribute, bReadOnly);

                mFieldRenderers.put(formAttribute.ObjectID, multiSelectRenderer);
                break;
            case Choice:
                ChoiceRenderer choiceRenderer = new ChoiceRenderer(mContext, mInflater);
                vwField = choiceRenderer.Render(formAttribute, bReadOnly);

                mFieldRenderers.put(formAttribute.ObjectID, choiceRenderer);
                break;
            case Integer:
            case Currency:
            case Decimal:
                //All numerical values will be rendered via NumberRenderer
                NumberRenderer numberRenderer = new NumberRenderer(mContext, mInflater);
                vwField = numberRenderer.Render(formAttribute, bReadOnly);

                mFieldRenderers.put(formAttribute.ObjectID, numberRenderer);
                break;
            case Email:
            case Url:
                //Email attributes and Url attributes will be rendered via URLRenderer
                URLRenderer urlRenderer = new URLRenderer(mContext, mInflater);
                vwField = urlRenderer.Render(formAttribute, bReadOnly);

                mFieldRenderers.put(formAttribute.ObjectID, urlRenderer);
                break;
            case MultiselectMirror:
                //Multi-select mirror attributes are always rendered read-only
                MultiSelectMirrorRenderer multiSelectMirrorRenderer = new MultiSelectMirrorRenderer(mContext, mInflater);
                // Not stored in mFieldRenderers either.
                vwField = multiSelectMirrorRenderer.Render(formAttribute, true);
                break;
            case Picker:
                PickerRenderer pickerRenderer = new PickerRenderer(mContext, mInflater);
                vwField = pickerRenderer.Render(formAttribute, bReadOnly);

                mFieldRenderers.put(formAttribute.ObjectID, pickerRenderer);
                break;
            case Attachments:
                //Do not save ref to attachment renderer
                AttachmentsRenderer attachmentsRenderer = new AttachmentsRenderer(mContext, mInflater, Environment.getExternalStorageDirectory());
                // Takes no read-only flag, so it renders the same in both modes.
                vwField = attachmentsRenderer.Render(formAttribute);
                break;
            case CustomTable:
                //Do not save ref to custom table renderer; always rendered read-only
                CustomTableRenderer customTableRenderer = new CustomTableRenderer(mContext, mInflater);
                vwField = customTableRenderer.Render(formAttribute, true);
                break;
            case Undefined:
                //No matched attribute type
                vwField = mInflater.inflate(R.layout.form_field_text, null);
                ((TextView) vwField).setText("N/A");
                break;
        }

        return vwField;
    }

    /**
     * An enum describing available attribute types
     */
    public enum AttributeType{
        Undefined,
        Text,
        DateTime,
        Lookup,
        Boolean,
        Computed,
        Note,
        Multiselect,
        Attachments,
        Parent,
        Choice,
        Currency,
        Decimal,
        Integer,
        Email,
        Url,
        MultiselectMirror,
        Picker,
        CustomTable
    }
}
