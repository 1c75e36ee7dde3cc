/*
 * Shows a two-tab list of log entries for one object. The object ID and title arrive as intent
 * extras, and the title sets the tab labels and which log tab 2 loads. Tab 1 always loads the
 * action log. Each load builds a LogReader with credentials from the SecurityManager and runs it
 * on the object ID. The reader calls back OnAsyncTaskComplete, which shows an ErrorDialog or
 * installs the returned cursor adapter as the list adapter.
 */
package com.sollenor.tasks2;

import android.app.ListActivity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class LogViewer extends ListActivity implements ILoginSuccessfulListener, IAsyncTaskListener<AsyncTaskResult<SimpleCursorAdapter>>, View.OnClickListener{
	
	private String mLogTitle = "";
	private String mObjectID = "";
	/**
	 * Either 1 or 2, kept in step with the two marker images; onClick compares it so a tap on the
	 * tab already shown starts no new load.
	 */
	private int mActiveTabIndex = 1;
	private ImageView mTab1Marker = null;
	private ImageView mTab2Marker = null;
	
	private LogReader mListLoader;
	private SecurityManager mSecurityManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try {
			super.onCreate(savedInstanceState);
			SettingsManager.UpdateLocale(this);
		    setContentView(R.layout.log_with_tabs);     
		}
		catch (Exception ex)
		{
			ErrorDialog err = new ErrorDialog(this, getLayoutInflater());
			err.ShowError(ex);
		}
	    
	    //now, we need to read data passed from the Form Activity
	    Bundle extras = getIntent().getExtras();
	    // The title is compared against resource strings here and in onClick, and the ID is what
	    // every LogReader run is executed with.
	    mLogTitle = extras.getString("DLX_TITLE");
	    mObjectID = extras.getString("DLX_OBJECT_ID");
	    
	    TextView titleLabel = (TextView)findViewById(R.id.lbLogTitle);
	    titleLabel.setText(mLogTitle);
	    
	    Button btnTab1 = (Button)findViewById(R.id.btnTab1);
	    Button btnTab2 = (Button)findViewById(R.id.btnTab2);
	    
	    // A title matching neither resource leaves the tab buttons with their layout text.
	    if (getString(R.string.task_logs_title).equals(mLogTitle))
	    {
	    	btnTab1.setText(R.string.task_logs_tab1);
	    	btnTab2.setText(R.string.task_logs_tab2);
	    }
	    else if (getString(R.string.document_logs_title).equals(mLogTitle))
	    {
	    	btnTab1.setText(R.string.document_logs_tab1);
	    	btnTab2.setText(R.string.document_logs_tab2);
	    }
	    
	    btnTab1.setOnClickListener(this);
	    btnTab2.setOnClickListener(this);
	    
	    mTab1Marker = (ImageView)findViewById(R.id.tab1Marker);
	    mTab2Marker = (ImageView)findViewById(R.id.tab2Marker);
	    
	    mTab1Marker.setVisibility(View.VISIBLE);
	    mTab2Marker.setVisibility(View.INVISIBLE);

	    // Must exist before onStart, whose first load reads credentials from it.
	    mSecurityManager= new SecurityManager(this, getLayoutInflater(), this);
	    
	}
	
	@Override
    public void onStart()
    {
        super.onStart();
        // The action log is reloaded on every start, including on return from another activity,
        // so tab 1 becomes the active tab again.
        PopulateLog(getString(R.string.action_log_title));
        mTab1Marker.setVisibility(View.VISIBLE);
        mTab2Marker.setVisibility(View.INVISIBLE);
        this.mActiveTabIndex = 1;
    }
	
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SettingsManager.UpdateLocale(this);
    }
	
	private void PopulateLog(String title)
	{
		// A new reader is built for each load, since an AsyncTask instance can be executed only
		// once.
		mListLoader = new LogReader(title, this, this, mSecurityManager.GetCredentials());
		mListLoader.execute(mObjectID);
	}


	@Override
	public void OnAsyncTaskComplete(AsyncTaskResult<SimpleCursorAdapter> result) {
		// An error result leaves the current list adapter in place; otherwise the returned adapter
		// replaces it.
		if (result.GetError() != null)
		{
			ErrorDialog err = new ErrorDialog(this, getLayoutInflater());
			err.ShowError(result.GetError());
		}
		else
		this.setListAdapter(result.GetResult());		
	}
	
	@Override
	public void OnLoggedIn() {
		
		
	}


	
	@Override
	public void onClick(View buttonClicked) {
		int btnId = buttonClicked.getId();
		
		switch (btnId)
		{
		case R.id.btnTab1:
			
			if (this.mActiveTabIndex != 1) //other than 1 tab was previous active tab
			{
				PopulateLog(getString(R.string.action_log_title));
			
				mTab1Marker.setVisibility(View.VISIBLE);
				mTab2Marker.setVisibility(View.INVISIBLE);
				this.mActiveTabIndex = 1;
			}
			break;
		case R.id.btnTab2:
			if (this.mActiveTabIndex != 2)
			{
				// Tab 2 shows the performers log for task logs and the task log for document logs;
				// for any other title no load starts, yet the markers below still switch.
				if (getString(R.string.task_logs_title).equals(mLogTitle))
					PopulateLog(getString(R.string.performers_log_title));
				else if (getString(R.string.document_logs_title).equals(mLogTitle))
					PopulateLog(getString(R.string.task_log_title));
				
				mTab1Marker.setVisibility(View.INVISIBLE);
				mTab2Marker.setVisibility(View.VISIBLE);
				this.mActiveTabIndex = 2;
			}
			break;
		}
	}
}
