/*
 * Shows the signed-in user's server tasks as a list, with refresh, sorting, a text filter, account
 * switching and a form for each task. Loading runs through the application's
 * LoadServerVersionAsync callback. PopulateTaskList then runs a TaskListLoader, and
 * OnAsyncTaskComplete keeps the loaded rows in mOriginalCursor. Sorting and filtering each build a
 * new MatrixCursor and put it in a fresh adapter, but mOriginalCursor stays the unsorted,
 * unfiltered source. The server version decides whether accounts and features are loaded and
 * whether the current principal goes to ObjectForm. A successful login reloads accounts, features
 * and the list.
 */
package com.sollenor.tasks2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.sollenor.tasks2.Cache.ServerFeaturesCache;
import com.sollenor.tasks2.Wrappers.DlxFeature;
import com.sollenor.tasks2.Wrappers.DlxPrincipal;
import com.sollenor.tasks2.Wrappers.DlxTask;
import com.sollenor.tasks2.utils.ServerVersionUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Receives row taps, login success and the task loader's adapter result, so the asynchronous
 * helpers it creates report back to this activity.
 */
public class TaskList extends BaseListActivity implements AdapterView.OnItemClickListener, ILoginSuccessfulListener, 
	IAsyncTaskListener<AsyncTaskResult<SimpleCursorAdapter> > {
	
	/**
	 * The most recent loader; OnAsyncTaskComplete reads its status message and access-denied flag,
	 * so it must be the instance whose result is being handled.
	 */
	private TaskListLoader mListLoader; 
	
	/**
	 * Last applied filter text, with the empty string meaning no filter. It survives reloads, so a
	 * refresh reapplies the same filter to the new rows.
	 */
	private String mSearchString = "";
	/**
	 * Rows from the last load, in server order. It is null while a load is pending, and then
	 * filtering returns null and sorting cannot build a cursor.
	 */
	private MatrixCursor mOriginalCursor = null;
	/**
	 * Kept so DoSort can dismiss the dialog once a choice has been applied.
	 */
	private AlertDialog mSortDialog = null;
	/**
	 * One binder shared by every adapter this screen builds, so sorted and filtered lists render
	 * rows the same way as the loaded list.
	 */
	private TaskListViewBinder mTaskListBinder = null;
	private SecurityManager mSecurityManager;
	
	/**
	 * Account chosen in the spinner, or the primary or only one; OpenForm passes it to the form.
	 */
	private DlxPrincipal mCurrentPrincipal = null;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.task_list, menu);
	    return true;
	}
	
	/**
	 * Refresh reloads from the server, Sort opens the sort chooser, and any other item falls
	 * through to the base activity's handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean bResult = true;
		
		int menuItemID = item.getItemId();
		
		switch(menuItemID)
		{
		case R.id.miRefresh:
	    	PopulateTaskList();
			break;
		case R.id.miSort:
			SortItems();
			break;
		case R.id.miSettings:
			ShowSettings();
			break;
		default:
			bResult = super.onOptionsItemSelected(item);			
			break;
		}
		return bResult;
	}
	
	/**
	 * The account and feature loads wait for the server version, because both decide from
	 * getServerVersion whether the server supports them.
	 */
	public void onCreate(Bundle savedInstanceState) 
	{
		try
		{
			super.onCreate(savedInstanceState);
			
			SettingsManager.UpdateLocale(this);
			
			mSecurityManager = new SecurityManager(this, getLayoutInflater(), this);
			DlxApplication app = (DlxApplication)getApplication();
			app.LoadServerVersionAsync(this, mSecurityManager, new Callable<Object>() {
			    public Object call() throws Exception {
					LoadPrincipals();
					LoadFeatures();
					return 1;
			    }
			});

			// The layout must be set before the list view, buttons and spinner are looked up below
			// and later.
			setContentView(R.layout.task_list_with_toolbar);
		}
		catch(Exception ex)
		{
			ErrorDialog err = new ErrorDialog(this, this.getLayoutInflater());
	    	err.ShowError(ex);
		}
		
		ListView lv = getListView();
		lv.setTextFilterEnabled(false);
		lv.setOnItemClickListener(this);
		
		// Without stored login details, the security manager's credentials are cleared, so the
		// first load runs without a saved login.
		if(!SettingsManager.IsLoginStored(this))
			ResetLogin();		
        
        mTaskListBinder = new TaskListViewBinder(this);
        InitButtons();
	}
	
	/**
	 * Fetches the server's feature list only when the server version supports the feature cache;
	 * the result arrives in OnAllFeaturesLoaded.
	 */
	private void LoadFeatures()
	{
		if(ServerVersionUtils.isFeaturesCacheSupported(getServerVersion()))
		{
			ServerFeatureLoader featuresLoader = new ServerFeatureLoader(this, this, SettingsManager.ReadCredentials(this));
			featuresLoader.execute(new String[] {});
		}
	}
	
	/**
	 * Fetches the accounts the user can act as, only when the server version supports account
	 * switching; the result arrives in OnAllPrincipalsLoaded.
	 */
	private void LoadPrincipals()
	{
		if(ServerVersionUtils.isAccountDuplicateSwitchingSupported(getServerVersion()))
		{
			PrincipalLoader principalLoader = new PrincipalLoader(this, this, SettingsManager.ReadCredentials(this));
			principalLoader.execute(new String[] {});
		}
	}
	
	public void OnAllPrincipalsLoaded(AsyncTaskResult<DlxPrincipal[]> result)
	{
		InitSpinner(result.GetResult());
	}
	/**
	 * Stores the features in ServerFeaturesCache through its class-level setter, so other screens
	 * read them from there rather than from this activity.
	 */
	public void OnAllFeaturesLoaded(AsyncTaskResult<DlxFeature[]> result)
	{
		ServerFeaturesCache.setCache(result.GetResult());
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void InitSpinner(DlxPrincipal[] principals)
	{
		//Only show if there is access to multiple accounts
		Spinner spinner = (Spinner) findViewById(R.id.principalLocation);
		// With zero or one principal the spinner is left as the layout defines it; a single
		// principal becomes the current one.
		if(principals != null && principals.length == 1)
			mCurrentPrincipal = principals[0];
		if(principals == null || principals.length <= 1)
			return;
		
		//Build array adapter
		final PrincipalSpinAdapter adapter = new PrincipalSpinAdapter(this,
				android.R.layout.simple_spinner_item, principals);
		adapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
		
		// The listener is attached before the adapter and the primary-account selection are set.
		// Choosing an entry asks the server to switch accounts, and OnPrimaryAccountSwitched then
		// reloads the list.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
			{
				DlxPrincipal principal = adapter.getItem(position);
				HandleSwitchPrimaryAccount(principal);
				mCurrentPrincipal = principal;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {}
		});
		
		spinner.setVisibility(View.VISIBLE);
		spinner.setAdapter(adapter);
		
		// Preselects the first principal flagged as primary. If none is flagged, mCurrentPrincipal
		// stays as it was.
		for(DlxPrincipal principal : principals)
		{
			if(principal.IsPrimaryAccount )
			{
				mCurrentPrincipal = principal;
				spinner.setSelection(adapter.getPosition(principal));
				break;
			}
		}
	}
	
    /**
     * Sends the chosen principal's ObjectID as text to ChangeAccount, using the stored
     * credentials.
     */
    private void HandleSwitchPrimaryAccount(DlxPrincipal principal)
    {
    	ChangeAccount changeAccount = new ChangeAccount(this, this, SettingsManager.ReadCredentials(this));
    	changeAccount.execute(String.valueOf(principal.ObjectID));
    }
	
	/**
	 * The switch result is not inspected; the list is simply reloaded so it shows the new
	 * account's tasks.
	 */
	public void OnPrimaryAccountSwitched(AsyncTaskResult<String> result)
	{
		PopulateTaskList();
	}
	
    /**
     * Reapplies the stored language setting after a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
      super.onConfigurationChanged(newConfig);
      SettingsManager.UpdateLocale(this);
    }
	
    /**
     * Returning false means the system search UI is not started; the search key opens this
     * screen's own search toolbar instead.
     */
    @Override
    public boolean onSearchRequested()
    {
    	ShowSearchToolbar();
    	return false;
    }
    
    private void InitButtons()
    {
    	ImageButton btnSearch = (ImageButton) findViewById(R.id.btnListSearch);
    	btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowSearchToolbar();
				
			}
		});
    }
    
    /**
     * The position of each label must match the comparator at the same index in GetComparators,
     * because DoSort uses the clicked index to pick the comparator.
     */
    private void SortItems()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(getString(R.string.sort_items_title));
    	CharSequence[] items = {getString(R.string.sort_due_date), 
    			getString(R.string.sort_created_desc),
    			getString(R.string.sort_created_asc),
    			getString(R.string.sort_doc_asc),
    			getString(R.string.sort_doc_desc)};
    	
    	builder.setItems(items, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int item) {
    	        DoSort(item);
    	    }
    	});
    	
    	mSortDialog = builder.show();

    }
    
    /**
     * Sorts whatever the adapter currently shows, so a filtered list stays filtered.
     * mOriginalCursor is left untouched, and clearing the filter brings back the server order.
     */
    private void DoSort(int itemClicked)
    {
    	if(getListAdapter() == null)
    		return;
    	
    	ArrayList<DlxTask> taskList = new ArrayList<DlxTask>();
    	SimpleCursorAdapter adapter = (SimpleCursorAdapter)getListAdapter();
    	MatrixCursor cursor = (MatrixCursor)adapter.getCursor();
    	
    	//Recreate list
    	for(int i=0; i<cursor.getCount(); i++)
    	{
    		// Columns are read by position: id, title, document title, document id, complete
    		// action, due date, overdue flag, created, draft id. The new cursor writes them back
    		// in that same order.
    		cursor.moveToPosition(i);
    		
    		DlxTask task = new DlxTask();
    		task.ObjectID = cursor.getLong(0);
    		task.Title = cursor.getString(1);
    		task.DocumentTitle = cursor.getString(2);
    		task.DocumentID = cursor.getLong(3);
    		task.TaskCompleteAction = cursor.getString(4);
    		task.DueDate = cursor.getString(5);
    		task.IsOverdue = Boolean.parseBoolean(cursor.getString(6));
    		task.Created = cursor.getString(7);
    		task.TaskDraftID = cursor.getLong(8);

    		taskList.add(task);
    	}
    	
    	//Sort
    	ArrayList<Comparator<DlxTask>> comparators = GetComparators();
    	Collections.sort(taskList, comparators.get(itemClicked));
    	
    	// Takes its column names from mOriginalCursor, so a list must have been loaded before a
    	// sort is applied.
    	MatrixCursor sortedCursor =  new MatrixCursor(mOriginalCursor.getColumnNames());
    	
    	//Populate sorted cursor
    	for(int i=0; i<taskList.size(); i++)
    	{
    		DlxTask task = taskList.get(i);
    		sortedCursor.addRow(new Object[] {task.ObjectID, task.Title, task.DocumentTitle, task.DocumentID, 
    				task.TaskCompleteAction, task.DueDate, task.IsOverdue, task.Created, task.TaskDraftID});
    	}

    	InitAdapter(sortedCursor);
    	
    	if(mSortDialog != null)
    		mSortDialog.dismiss();
    }
    
    /**
     * Index 0 sorts by nearness of the due date to now, 1 by creation text descending, 2 by
     * creation text ascending, 3 by document title A to Z, and 4 by document title Z to A.
     */
    private ArrayList<Comparator<DlxTask>> GetComparators()
    {
    	ArrayList<Comparator<DlxTask>> comparators = new ArrayList<Comparator<DlxTask>>(5);
    	
    	// Sorts by absolute distance from now, so past and future dates mix. A date 2 days ago
    	// ranks before one 5 days ahead.
    	comparators.add(0, new Comparator<DlxTask>(){

			@Override
			public int compare(DlxTask task1, DlxTask task2) {
				Date currentDate = new Date();
				Date date1 = new Date();
				Date date2 = new Date();
				
				// Dates are parsed in a fixed locale's short format. If a parse fails, that side
				// keeps the Date created just above, so the task counts as due now and sorts
				// first.
				try
				{
					date1 = DateFormat.getDateInstance(DateFormat.SHORT, new Locale("lt")).parse(task1.DueDate);
					date2 = DateFormat.getDateInstance(DateFormat.SHORT, new Locale("lt")).parse(task2.DueDate);
				}
				catch(Exception ex)
				{
				}
				
				long diff1 = Math.abs(date1.getTime() - currentDate.getTime());
				long diff2 = Math.abs(date2.getTime() - currentDate.getTime());
				
				return Long.compare(diff1, diff2);
			} 		
    		
    	});
    	
    	comparators.add(1, new Comparator<DlxTask>(){

			@Override
			public int compare(DlxTask task1, DlxTask task2) {
				// Compares the creation values as text, case-insensitively, so their order is
				// chronological only when the text format sorts that way.
				return task2.Created.compareToIgnoreCase(task1.Created);
			} 		
    		
    	});
    	
    	comparators.add(2, new Comparator<DlxTask>(){

			@Override
			public int compare(DlxTask task1, DlxTask task2) {
				return task1.Created.compareToIgnoreCase(task2.Created);
			} 		
    		
    	});
    	
    	comparators.add(3, new Comparator<DlxTask>(){

			@Override
			public int compare(DlxTask task1, DlxTask task2) {
				return task1.DocumentTitle.compareToIgnoreCase(task2.DocumentTitle);
			} 		
    		
    	});
    	
    	comparators.add(4, new Comparator<DlxTask>(){

			@Override
			public int compare(DlxTask task1, DlxTask task2) {
				return task2.DocumentTitle.compareToIgnoreCase(task1.DocumentTitle);
			} 		
    		
    	});
    	
    	return comparators;
    }
    
    /**
     * Clearing the container removes the search field from the screen, but mSearchString keeps any
     * applied filter in force.
     */
    private void HideSearchToolbar(){
    	LinearLayout searchToolbarContainer = (LinearLayout)findViewById(R.id.searchToolbar);
    	
    	if(searchToolbarContainer.getChildCount() > 0)
    		searchToolbarContainer.removeAllViews();
    	
    	ImageButton btnSearch = (ImageButton) findViewById(R.id.btnListSearch);
    	btnSearch.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the toolbar only when the container is empty, so repeated search presses never add a
     * second set of controls.
     */
    private void ShowSearchToolbar()
    {
    	ImageButton btnSearch = (ImageButton) findViewById(R.id.btnListSearch);
    	btnSearch.setVisibility(View.INVISIBLE);
    	
    	LinearLayout searchToolbarContainer = (LinearLayout)findViewById(R.id.searchToolbar);
    	
    	if(searchToolbarContainer.getChildCount() <= 0)
    	{
        	// Inflated without a parent only to obtain its child views, which are then moved into
        	// the container on the screen.
        	LinearLayout searchToolbar = (LinearLayout)getLayoutInflater().inflate(R.layout.search_toolbar, null);
        	
        	ArrayList<View> movingViews = new ArrayList<View>();
        	
        	//Remove all views from searchToolbar to avoid adding already placed object to other layout
        	for(int i=0; i<searchToolbar.getChildCount(); i++)
        	{
        		View tmpView = searchToolbar.getChildAt(i);
        		
        		if(tmpView.getId() == R.id.txtSearchString)
        		{
        			// Puts back the filter text that is in force, so reopening the toolbar shows
        			// the filter being applied.
        			if(mSearchString.length() > 0)
        				((EditText)tmpView).setText(mSearchString);
            		// Enter applies the filter and is consumed. Every other key returns false, so
            		// typing goes through normally.
            		tmpView.setOnKeyListener(new View.OnKeyListener() {
            		    public boolean onKey(View v, int keyCode, KeyEvent event) {
            		        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            		        	ApplyFilter();
            		            return true;
            		        }
            				return false;
            		    }
            		});
        		}
        		else if(tmpView.getId() == R.id.btnSearchClear)
        			tmpView.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						ResetFilter();
    					}
    				});
				movingViews.add(tmpView);
        	}

        	// Each view must be detached from the inflated layout first, because Android refuses
        	// to add a view that already has a parent.
        	searchToolbar.removeAllViews();
        	
        	//Add all views to top toolbar
        	for(int i=0; i<movingViews.size(); i++)
        	{
        		View tmpView = movingViews.get(i);
        		searchToolbarContainer.addView(tmpView);
        	}
    	}
    }
    
    /**
     * The text is saved before filtering, so a later reload filters by it too. If nothing has
     * loaded, InitAdapter gets null and leaves the list as it is.
     */
    private void ApplyFilter(){
    	EditText txtSearchString = (EditText) findViewById(R.id.txtSearchString);
    	String searchString = txtSearchString.getText().toString(); 
    	mSearchString = searchString;
    	InitAdapter(GetFilteredCursor(searchString));
    }
    
    /**
     * The field is cleared and the original cursor restored before the toolbar is hidden, because
     * hiding removes the field from the view tree.
     */
    private void ResetFilter(){
    	EditText txtSearchString = (EditText) findViewById(R.id.txtSearchString);
    	mSearchString = "";
    	txtSearchString.setText(mSearchString);
    	InitAdapter(mOriginalCursor);
    	HideSearchToolbar();
    }
    
    /**
     * A null cursor leaves the current adapter in place. Otherwise the four named columns are
     * bound to the row layout's views in matching order, and the count label is refreshed.
     */
    private void InitAdapter(MatrixCursor cursor)
    {
    	if(cursor == null)
    		return;
    	// Used to map  columns to Views
        String[] taskListDisplayedColumns = { "DocumentTitle", "Title", "DueDate", "IsOverdue"};
        int[] taskListDisplayedValues = new int[]{R.id.taskListDocument, R.id.taskListTitle, R.id.taskListDeadline, R.id.iconOverdue};
        
    	SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.task_row, cursor, taskListDisplayedColumns, taskListDisplayedValues);
        adapter.setViewBinder(mTaskListBinder);
        setListAdapter(adapter);
    	
        UpdateTaskCount();
    }
    
    /**
     * Keeps rows whose task title or document title contains the search text, ignoring case. For
     * example, "inv" matches a title "Invoice review". An empty search keeps every row.
     */
    private MatrixCursor GetFilteredCursor(String searchString)
    {
    	if(mOriginalCursor == null)
    		return null;
    	
    	MatrixCursor filteredCursor = new MatrixCursor(mOriginalCursor.getColumnNames());
    	
    	for(int i=0; i<mOriginalCursor.getCount(); i++)
    	{
    		mOriginalCursor.moveToPosition(i);
    		String taskTitle = mOriginalCursor.getString(1);
    		String documentTitle = mOriginalCursor.getString(2);
    		if(taskTitle.toLowerCase().contains(searchString.toLowerCase()) || documentTitle.toLowerCase().contains(searchString.toLowerCase()))
    		{
    			// Copies all nine columns so the result has the same shape DoSort and
    			// HandleOpenClick read by position.
    			filteredCursor.addRow(new Object[] {mOriginalCursor.getLong(0),
    					taskTitle, 
    					documentTitle, 
    					mOriginalCursor.getLong(3), 
    					mOriginalCursor.getString(4),
    					mOriginalCursor.getString(5),
    					mOriginalCursor.getString(6),
    					mOriginalCursor.getString(7),
    					mOriginalCursor.getString(8)});
    		}
    	}
    	
    	return filteredCursor;
    }
    
    private void ResetLogin()
    {
    	mSecurityManager.ClearCredentials();
    }
    
    @Override
    public void onStop(){
       super.onStop();
    }
    
    @Override
    public void onResume(){
       super.onResume();
    }

    /**
     * Each return to the foreground reloads the list from the server.
     */
    @Override
    public void onStart() {
        super.onStart();
	    PopulateTaskList();
    }
    
	/**
	 * Asks for both external storage permissions, with request code 1, whenever write access has
	 * not been granted.
	 */
	private void verifyStoragePermissions(Activity activity) 
	{
	    // Check if we have write permission
	    int REQUEST_EXTERNAL_STORAGE = 1;
	    String[] PERMISSIONS_STORAGE = {
	            Manifest.permission.READ_EXTERNAL_STORAGE,
	            Manifest.permission.WRITE_EXTERNAL_STORAGE
	    };
	    
	    int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

	    if (permission != PackageManager.PERMISSION_GRANTED) {
	        // We don't have permission so prompt the user
	        ActivityCompat.requestPermissions(
	                activity,
	                PERMISSIONS_STORAGE,
	                REQUEST_EXTERNAL_STORAGE
	        );
	    }
	}
    
    /**
     * Clears the list and the count label before loading starts, so sorting or filtering during a
     * load finds no adapter or source rows.
     */
    private void PopulateTaskList()
    {
    	verifyStoragePermissions(this);

		getListView().setAdapter(null);
		
	    SettingsManager.UpdateLocale(this);
		ResetTaskCount();
		
		// Each load gets a new loader instance, and the field then points at it for
		// OnAsyncTaskComplete.
		mListLoader = new TaskListLoader(this, this, mSecurityManager.GetCredentials());
		
		DlxApplication app = (DlxApplication)getApplication();
		// The loader runs only once the application has the server version.
		app.LoadServerVersionAsync(this, mSecurityManager, new Callable<Object>() {
		    public Object call() throws Exception {
				mListLoader.execute();
				return 1;
		    }
		});

    	
    }

	/**
	 * The status text is set on the empty label every time, so it shows whenever the list has no
	 * rows. After that an error, a denied login and a result are checked in that order.
	 */
	public void OnAsyncTaskComplete(AsyncTaskResult<SimpleCursorAdapter> result){
		
		TextView labelEmpty = (TextView)findViewById(android.R.id.empty);
		labelEmpty.setText(mListLoader.GetStatusMessage());
		
		if(result.GetError() != null){
			ErrorDialog err = new ErrorDialog(this, this.getLayoutInflater());
	    	err.ShowError(result.GetError());
		}
		else if(mListLoader.WasAccessDenied()){
    		mSecurityManager.DoLogin();
		}
		else if(result.GetResult() != null)
		{	
			SimpleCursorAdapter adapterResult = result.GetResult();
			// Keeps the loader's cursor as the unsorted, unfiltered source for filtering, sorting
			// and resetting.
			mOriginalCursor = (MatrixCursor)adapterResult.getCursor();
			// With no filter the loader's adapter is shown as it is; otherwise a filtered copy of
			// its rows is shown.
			if(mSearchString == "")
			{
				adapterResult.setViewBinder(mTaskListBinder);
				setListAdapter(adapterResult);
				UpdateTaskCount();
			}
			else
				InitAdapter(GetFilteredCursor(mSearchString));
			
			registerForContextMenu(getListView());
		}
	}

    /**
     * Puts the plain title back on the label and drops the adapter and the source rows while a
     * load is pending.
     */
    private void ResetTaskCount()
    {
		TextView taskCountLabel=(TextView)findViewById(R.id.lbTaskCount);
		taskCountLabel.setText(getString( R.string.task_list_title));
		setListAdapter(null);
    	mOriginalCursor = null;
    }
    
	/**
	 * Replaces any earlier count suffix. Taking the text up to one character before "(" also drops
	 * the space: "Tasks (12)" becomes "Tasks", and with 3 rows the label becomes "Tasks (3)".
	 */
	private void UpdateTaskCount()
	{
		ListAdapter adapter = getListAdapter();
		int taskCount = 0;
		if(adapter != null && adapter.getCount() > 0)
			taskCount = adapter.getCount();
			
		TextView taskCountLabel=(TextView)findViewById(R.id.lbTaskCount);
		String strText = taskCountLabel.getText().toString();
    	if(strText.contains("("))
    		strText = strText.substring(0, strText.indexOf("(")-1);
    	
    	strText += " (" + String.valueOf(taskCount) + ")";
    	
		taskCountLabel.setText(strText);
	}

	@Override
	public void OnLoggedIn() 
	{
		// Accounts and features wait for the version, like the list: a rejected login stopped
		// their first load.
		((DlxApplication)getApplication()).LoadServerVersionAsync(this, mSecurityManager, new Callable<Object>() {
		    public Object call() throws Exception {
				LoadPrincipals();
				LoadFeatures();
				PopulateTaskList();
				return 1;
		    }
		});
	}
	
	/**
	 * Hides the search toolbar but keeps the filter that is in force.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		//Hide search toolbar
		HideSearchToolbar();
		
		//Open item form
    	MatrixCursor itemCursor = (MatrixCursor)parent.getAdapter().getItem(position);
    	// The adapter's item is its cursor moved to the tapped row.
    	HandleOpenClick(itemCursor, 0);
		
	}
	
	/**
	 * Reads the row's values by column name. The object type is always "TASK", and the form opens
	 * in view mode.
	 */
	private void HandleOpenClick(MatrixCursor itemCursor, int menuItemID)
	{
		
		int taskIDColumn = itemCursor.getColumnIndex("_id");
		int documentIDColumn = itemCursor.getColumnIndex("DocumentID");
		int documentTitleColumn = itemCursor.getColumnIndex("DocumentTitle");
		int taskTitleColumn = itemCursor.getColumnIndex("Title");
		int taskCompleteActionColumn = itemCursor.getColumnIndex("TaskCompleteAction");
		int taskOverdueColumn = itemCursor.getColumnIndex("IsOverdue");
		
		Long documentID = itemCursor.getLong(documentIDColumn);
		Long taskObjectID = itemCursor.getLong(taskIDColumn);
		String documentTitle = itemCursor.getString(documentTitleColumn);
		String taskTitle = itemCursor.getString(taskTitleColumn);
		String taskCompleteAction = itemCursor.getString(taskCompleteActionColumn);
		String isOverdue = itemCursor.getString(taskOverdueColumn);
		boolean bTaskOverdue = Boolean.parseBoolean(isOverdue);
		
		//If this object has a saved draft for in-progress task, open draft version
		int taskDraftIDColumn = itemCursor.getColumnIndex("TaskDraftID");
		Long taskDraftID = itemCursor.getLong(taskDraftIDColumn);
		// A draft id above zero replaces the task's own id, so the form opens the saved draft. A
		// draft id of 57 opens object 57, and 0 opens the task itself.
		if(taskDraftID > 0)
		{
			taskObjectID = taskDraftID;
		}
		
		OpenForm(taskObjectID, documentID, taskTitle, documentTitle, "TASK", taskCompleteAction, bTaskOverdue);
	}
	
	/**
	 * Passes every value to ObjectForm as an intent extra, with ids as decimal strings, and opens
	 * it with request code 0. A failure to start the form is shown in an error dialog.
	 */
	private void OpenForm(Long objectID, Long relatedID, String objectTitle, String relatedTitle, String objectType, String taskCompleteAction, boolean bOverdue)
	{
		Intent intent = new Intent(this, ObjectForm.class); 
		
		intent.putExtra("DLX_OBJECT_ID", Long.toString(objectID));
		intent.putExtra("DLX_RELATED_ID", Long.toString(relatedID));
		intent.putExtra("DLX_OBJECT_TITLE", objectTitle);
		intent.putExtra("DLX_RELATED_TITLE", relatedTitle);
		intent.putExtra("DLX_OBJECT_TYPE", objectType);
		intent.putExtra("DLX_COMPLETE_ACTION", taskCompleteAction);
		intent.putExtra("DLX_EDIT_MODE", false);
		intent.putExtra("DLX_TASK_OVERDUE", bOverdue);
		// mCurrentPrincipal is null only while no principal has been loaded; one account is made current in InitSpinner.
		if(ServerVersionUtils.isSigningInfoConfirmationSupported(getServerVersion()))
			intent.putExtra("DLX_PRINCIPAL", mCurrentPrincipal);
		
		try
		{
			startActivityForResult(intent, 0);			
		}
		catch(Exception ex)
		{
			ErrorDialog err = new ErrorDialog(this, this.getLayoutInflater());
	    	err.ShowError(ex);
		}
	}
	
	/**
	 * Opens the preferences screen; a failure to start it is shown in an error dialog.
	 */
	private void ShowSettings()
	{
		Intent intent = new Intent(this, Preferences.class); 
		
		try
		{
			startActivity(intent);			
		}
		catch(Exception ex)
		{
			ErrorDialog err = new ErrorDialog(this, this.getLayoutInflater());
	    	err.ShowError(ex);
		}
	}
	
	/**
	 * Opens the options menu, so a view click gives the same Refresh, Sort and Settings choices as
	 * the menu.
	 */
	public void OnClickMethod(View v){
		openOptionsMenu();
	}


}
