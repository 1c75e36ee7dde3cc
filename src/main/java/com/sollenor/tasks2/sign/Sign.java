/*
 * Screen where the user picks the main attachment and the extra attachments to sign, plus a
 * purpose or a claimed role depending on the server's signing configuration. onCreate reads the
 * task context, sets aside a sole unsigned container, fills the main-attachment spinner and the
 * checkbox list, and starts SigningOptionsLoader. OnAsyncTaskComplete takes the first returned
 * configuration and shows either the purpose spinner or the role field. The shared _attachments
 * list backs the checkbox adapter and is edited as the main selection changes. On Next the choices
 * are packed into DlxSigningData and sent to PrincipalSignInfo or ActionComment.
 */
package com.sollenor.tasks2.sign;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.sollenor.tasks2.ActionComment;
import com.sollenor.tasks2.AsyncTaskResult;
import com.sollenor.tasks2.BaseActivity;
import com.sollenor.tasks2.Cache.ServerFeaturesCache;
import com.sollenor.tasks2.ErrorDialog;
import com.sollenor.tasks2.IAsyncTaskListener;
import com.sollenor.tasks2.ILoginSuccessfulListener;
import com.sollenor.tasks2.R;
import com.sollenor.tasks2.SettingsManager;
import com.sollenor.tasks2.Wrappers.DlxPrincipal;
import com.sollenor.tasks2.rest.WorkerStatus;
import com.sollenor.tasks2.sign.models.DlxAttachment;
import com.sollenor.tasks2.sign.models.DlxSigningConfiguration;
import com.sollenor.tasks2.sign.models.DlxSigningData;
import com.sollenor.tasks2.sign.models.DlxSigningOptions;
import com.sollenor.tasks2.sign.models.DlxSigningPurpose;
import com.sollenor.tasks2.utils.ServerVersionUtils;

import java.util.ArrayList;
import java.util.List;

public class Sign extends BaseActivity implements ILoginSuccessfulListener, View.OnClickListener, 
	IAsyncTaskListener<AsyncTaskResult<DlxSigningOptions>>
{	
	/**
	 * Internal name of the configuration that swaps the purpose spinner for the role field.
	 */
	private static final String ASiC_SIGNING_CONFIGURATION = "SigningConfiguration.MobileASiCConfiguration.Default";

	/**
	 * Backs the checkbox list; the current main attachment and a chosen container are removed from
	 * it.
	 */
	private List<DlxAttachment> _attachments;
	private long _objectId;
	private String _completeAction;
	private DlxAttachment _mainAttachment;
	private DlxSigningPurpose _signingPurpose;
	/**
	 * Set from the first configuration the loader returns; stays 0 until then.
	 */
	private long _signingConfigurationId;
	/**
	 * Object ID of the container picked in SetMainContainer, or 0 when none was picked; it is also
	 * the loader's parameter.
	 */
	private long _mainContainerId;
	private long _versionId;
	private long _taskID;
	private boolean _requireComment = false;
	private AttachmentForSigningAdapter attachmentForSigningAdapter;
	private SigningOptionsLoader _loader;
	private DlxPrincipal _currentPrincipal = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		
		SettingsManager.UpdateLocale(this);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) 
		{		
			this._completeAction = extras.getString("DLX_COMPLETE_ACTION");
			this._objectId = extras.getLong("DLX_OBJECT_ID");
			this._attachments = extras.getParcelableArrayList("DLX_ATTACHMENTS");
			this._versionId = extras.getLong("DLX_VERSION_ID");
			this._taskID =  extras.getLong("DLX_TASK_ID");
			this._requireComment = extras.getBoolean("DLX_REQUIRE_COMMENT", false);
			this._currentPrincipal = extras.getParcelable("DLX_PRINCIPAL");
		}
		
		setContentView(R.layout.sign);
		
		// Runs first so that a chosen container is out of _attachments before the spinner and list
		// are built from it.
		SetMainContainer();
		InitMainAttachment();
		InitAdditionalAttachmentView();
		InitButtonAction();
		
		// The role field starts hidden; only prepareSceneForASiC shows it.
		hideRoleFields();

		com.sollenor.tasks2.SecurityManager securityManager = new com.sollenor.tasks2.SecurityManager(this, getLayoutInflater(), Sign.this);
		this._loader = new SigningOptionsLoader(this, Sign.this, securityManager.GetCredentials());
		
		// The loader gets the container ID as a string, "0" when no container was picked.
		String[] params = new String[]
		{
			String.valueOf(this._mainContainerId)
		};
		
		this._loader.execute(params);		
	}
	
	private void SetMainContainer()
	{
		DlxAttachment container = null;
		
		// Example: [signed A, unsigned container C] picks C; [C, unsigned regular R], [R, C] or
		// two unsigned containers return early and pick none.
		for(DlxAttachment attachment : this._attachments)
		{
			if(attachment.isSigned())
				continue;
			
			// A container is used only when it is the sole unsigned attachment
			if(container != null || attachment.isRegular())
				return;
			
			if(attachment.isContainer())
				container = attachment;					
		}
		
		if(container != null)
		{
			this._mainContainerId = container.getObjectId();
			// Removing it keeps the container out of the checkbox list; getSigningData sends it
			// separately as the container ID.
			this._attachments.remove(container);
		}
	}
	
	private void InitAdditionalAttachmentView()
	{
		ListView attachmentView = (ListView) findViewById(R.id.attachmentList);
		
		if(this._attachments == null || this._attachments.size() == 0)
			this.showErrorDialog(R.string.error_no_attachments_for_sign);
		
		this.attachmentForSigningAdapter = new AttachmentForSigningAdapter(this, this._attachments);
		attachmentView.setAdapter(this.attachmentForSigningAdapter);		
	}
	
	private void InitMainAttachment()
	{
		Spinner spinner = (Spinner) findViewById(R.id.spinnerMainAttachment);
		
		List<DlxAttachment> mainAttachmentList = new ArrayList<DlxAttachment>();
		
		// An attachment flagged main wins outright and becomes the only choice; otherwise each
		// non-container is offered. Example: [A, B(main), C] offers just B, and [A, C] offers A
		// and C.
		for(DlxAttachment attachment : this._attachments)
		{
			if(attachment.isMain())
			{
				mainAttachmentList.clear();
				mainAttachmentList.add(attachment);
				break;
			}
			
			if(!attachment.isContainer())			
				mainAttachmentList.add(attachment);
		}
		
		if(mainAttachmentList.size() == 0)
			this.showErrorDialog(R.string.error_no_main_attachment);
		
		ArrayAdapter<DlxAttachment> adapter = new ArrayAdapter<DlxAttachment>(this, android.R.layout.simple_spinner_item, mainAttachmentList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
            {
            	// The previous main attachment returns to the checkbox list and the new one is
            	// removed from it by object ID, so one attachment never shows in both places.
            	if(Sign.this._mainAttachment != null)
            		Sign.this._attachments.add(Sign.this._mainAttachment);
            	
            	Sign.this._mainAttachment = (DlxAttachment)parent.getItemAtPosition(pos);
            	// It is marked selected, and so it stays checked if a later choice moves it back
            	// into the list.
            	Sign.this._mainAttachment.setSelected(true);
            	for(int i = 0; i < Sign.this._attachments.size(); i++)
            	{
            		if(Sign.this._mainAttachment.getObjectId() == Sign.this._attachments.get(i).getObjectId())
            		{
            			Sign.this._attachments.remove(i);
            			Sign.this.attachmentForSigningAdapter.notifyDataSetChanged();
            			break;
            		}
            	}
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
        
        // Setting the adapter lets the spinner select its first item, which runs the listener
        // above and fills _mainAttachment.
        spinner.setAdapter(adapter);
	}
	
	private void SetSignaturePurposes(List<DlxSigningConfiguration> configurations)
	{
		Spinner spinner = (Spinner) findViewById(R.id.spinnerSignaturePurpose);
		
		// Only the first configuration's purposes are offered, which matches
		// prepareSceneForSigning.
		DlxSigningConfiguration configuration = configurations.get(0);
		
		ArrayAdapterForSigningPurpose adapter = new ArrayAdapterForSigningPurpose(this, android.R.layout.simple_spinner_item, configuration.getPurposes());
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
            {
            	// The purpose stays null until something is selected, and getSigningData skips it
            	// while null.
            	Sign.this._signingPurpose = (DlxSigningPurpose)parent.getItemAtPosition(pos);            	
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) 
            {
            }
        });
        
        spinner.setAdapter(adapter);
	}
	
	private void InitButtonAction()
	{
		Button button = (Button) findViewById(R.id.btnNext);
		button.setOnClickListener(this);
	}
	
	@Override
	public void OnLoggedIn()
	{		
		
	}
		
	@Override
	public void onClick(View v) 
	{		
		Intent intent = new Intent(Sign.this, ActionComment.class);
		
		// With the confirmation feature on and the principal missing a phone number or personal
		// code, the user first goes to PrincipalSignInfo to enter them; otherwise straight to
		// ActionComment, with the same extras either way.
		if(ServerFeaturesCache.isFeatureEnabled("Feature.MobileSigningConfirmation") && this._currentPrincipal != null &&
			 (this._currentPrincipal.MobilePhone == null || this._currentPrincipal.MobilePhone.isEmpty() || this._currentPrincipal.PersonalCode == null || this._currentPrincipal.PersonalCode.isEmpty()))
		{
			 intent = new Intent(Sign.this, PrincipalSignInfo.class);
			 intent.putExtra("DLX_PRINCIPAL", this._currentPrincipal);
		}
		
		intent.putExtra("DLX_COMPLETE_ACTION", this._completeAction);
		intent.putExtra("DLX_OBJECT_ID", this._objectId);
		intent.putExtra("DLX_SIGNING_DATA", this.getSigningData());
		intent.putExtra("DLX_REQUIRE_COMMENT", this._requireComment);
		intent.putExtra("DLX_TASK_ID", this._taskID);
		startActivityForResult(intent, 0);		
	}
	
	private DlxSigningData getSigningData()
	{
		DlxSigningData data = new DlxSigningData();
		// AttachmentsToSign holds the checked attachments and Attachments holds every listed one;
		// both also get the main attachment.
		data.setAttachmentsToSign(this.getAdditionalAttachments(false));
        data.setAttachments(this.getAdditionalAttachments(true));
		// 0 stands for no main attachment selected yet.
		data.setMainAttachmentID(this._mainAttachment == null ? 0 : this._mainAttachment.getObjectId());
		
		if(this._signingPurpose != null)
			data.setPurpose(this._signingPurpose.getPurpose());
				
		String claimedRole = ((EditText) this.findViewById(R.id.editTextSignatureRole)).getText().toString();
		data.setClaimedRole(claimedRole);
		data.setSignatureProviderConfigurationID(this._signingConfigurationId);
		data.setDocumentVersionID(this._versionId);
		data.setContainerID(this._mainContainerId);
		data.setTaskID(this._taskID);
		
		// Older servers do not generate a control code, so one is made locally
		if(!ServerVersionUtils.isNewSigningAPISupported(getServerVersion()))
		{
			// The code is the first four hex digits of the data's hashCode, upper-cased; a
			// hashCode of 0x1a2b3c4d gives "1A2B".
			String controlCode = Integer.toHexString(data.hashCode());
			controlCode = controlCode.substring(0, 4).toUpperCase();
			data.setControlCode(controlCode);
		}
		
		return data;
	}
	
	private ArrayList<DlxAttachment> getAdditionalAttachments(boolean getAll)
	{
		// A new list each call, so callers cannot change _attachments through it.
		ArrayList<DlxAttachment> selected = new ArrayList<DlxAttachment>();
		
		for(DlxAttachment attachment : this._attachments)		
			if(attachment.isSelected() || getAll)
				selected.add(attachment);
		
		// The main attachment is appended last, since it is kept out of _attachments.
		if(this._mainAttachment != null)
			selected.add(this._mainAttachment);
			
		return selected;
	}
	
	@Override
	public void OnAsyncTaskComplete(AsyncTaskResult<DlxSigningOptions> result)
	{
		// NotFound is checked before any error, so a missing signing endpoint shows its own
		// message.
		if(this._loader.getWorkerStatus() == WorkerStatus.NotFound)
			this.showErrorDialog(R.string.error_no_signing_endpoint);
 		else if(result.GetError() != null)	
		{
			ErrorDialog err = new ErrorDialog(this, this.getLayoutInflater());
			err.ShowError(result.GetError());			
		}
		else
		{
			DlxSigningOptions options = result.GetResult();
			prepareSceneForSigning(options);			
		}
	}
	
	private void prepareSceneForSigning(DlxSigningOptions options)
	{
        // Only the first configuration is used, and its ID is what getSigningData sends as the
        // provider configuration.
        DlxSigningConfiguration configuration = options.getConfigurations().get(0);
        this._signingConfigurationId = configuration.getObjectID();

        // The ASiC configuration hides the purpose spinner and shows the role field; any other
        // name, or none, fills the purpose spinner.
        if(configuration.getInternalName() != null && configuration.getInternalName().equals(ASiC_SIGNING_CONFIGURATION))
            prepareSceneForASiC();
        else
            prepareSceneForADOC(options);
	}
	
	private void prepareSceneForADOC(DlxSigningOptions options)
	{		
		// Gets the whole list, but SetSignaturePurposes reads only the first configuration.
		SetSignaturePurposes(options.getConfigurations());
	}

    private void prepareSceneForASiC()
    {
        hidePurposeFields();
        // The role text is read in getSigningData whether or not this ran, giving an empty claimed
        // role while the field is hidden.
        showRoleFields();
    }

    private void hidePurposeFields()
    {
        this.findViewById(R.id.spinnerSignaturePurpose).setVisibility(View.GONE);
        this.findViewById(R.id.lblPurpose).setVisibility(View.GONE);
    }

    private void hideRoleFields()
    {
        this.findViewById(R.id.lblRole).setVisibility(View.GONE);
        this.findViewById(R.id.editTextSignatureRole).setVisibility(View.GONE);
    }

    private void showRoleFields()
    {
        this.findViewById(R.id.lblRole).setVisibility(View.VISIBLE);
        this.findViewById(R.id.editTextSignatureRole).setVisibility(View.VISIBLE);
    }
}
