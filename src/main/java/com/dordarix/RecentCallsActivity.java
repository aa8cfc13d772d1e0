package com.dordarix;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;

import com.admob.android.ads.AdManager;
import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlTargeting;

import java.util.List;

/**
 * DordaRix Recent Calls
 * 
 * The recent calls activity shows the recent history of completed calls made 
 * with DordaRix.
 *
 */
public class RecentCallsActivity extends ListActivity implements OnClickListener {
	
	/**
	 * Tag used for debug logging from this activity.
	 */
	private static final String TAG 				= "DordaRix.RecentCallsActivity";

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog; each must be distinct.
	 */
	private static final int DIALOG_HELP 			= 0;
	private static final int DIALOG_ACTIVE_CALL		= 1;
	
	/**
	 * Opened in onResume and closed in onPause, so any query must run between those two calls.
	 */
	private DbAdapter mDbHelper;
	/**
	 * Holds the completed-calls cursor shown in the list; onListItemClick reads rows from it by
	 * list position.
	 */
	private Cursor mCursor;
	
	private Button tabRecent;
	private Button tabCompanies;
	private Button tabDial;
	private Button tabSettings;
	private ImageButton headerHelpButton;
	private ImageButton headerSearchButton;
	
	private SharedPreferences mAppPreferences;
	
	/** Called at instantiation of activity. Sets visual properties. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recent);
        
        mDbHelper = new DbAdapter(this);
        mAppPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Tabs - set recent as current
        tabRecent = (Button) findViewById(R.id.ButtonRecent);
        // The recent tab is the current screen, so it gets the selected look and is made neither
        // focusable nor clickable; it never gets a listener.
        tabRecent.setBackgroundResource(R.drawable.tab_button_current);
    	tabRecent.setTextColor(0xFFFFFFFF);
    	tabRecent.setFocusable(false);
    	tabRecent.setClickable(false);
    	Drawable recentIcon = getResources().getDrawable(R.drawable.tab_recent_selected);
    	tabRecent.setCompoundDrawablesWithIntrinsicBounds(null, recentIcon, null, null);
		
        // Set companies button's onClick handler. Launches company search.
        tabCompanies = (Button) findViewById(R.id.ButtonSearch);
        tabCompanies.setOnClickListener(this);

        // Set dial button's onClick handler. Launches dialpad.
        tabDial = (Button) findViewById(R.id.ButtonDial);
        tabDial.setOnClickListener(this);        
        
        // Set settings button's onClick handler. Launches settings.
        tabSettings = (Button) findViewById(R.id.ButtonSettings);
        tabSettings.setOnClickListener(this);

        // Header - set help dialog button's onClick listener
        headerHelpButton = (ImageButton) findViewById(R.id.HeaderButtonHelp);
        headerHelpButton.setOnClickListener(this);
        
        // Header - set search button's onClick listener
        headerSearchButton = (ImageButton) findViewById(R.id.HeaderButtonSearch);
        headerSearchButton.setOnClickListener(this);
        
        // Set up adwhirl if ads are enabled
    	if ( DordarixAPI.SHOW_ADS )
    	{
    		// The ad banner is only added when the global ad flag is on; setupAdwhirl also checks
    		// the platform level itself.
    		setupAdwhirl();
    	}
           
    }
    
    /** Called on starting and resuming the activity. */
	@Override
	protected void onResume() 
    {
		// The database must be open before checkIfCallIsActive and fillList run their queries
		// below.
		mDbHelper.open();
		
		// See if there is an active call happening; switch dial tab to show this.
		checkIfCallIsActive();
		
		// Fill in the list of recent calls
		fillList();
		
	    // Initialize a new IntentFilter instance to design reception
	    IntentFilter intentFilter = new IntentFilter(); 
	    // Both actions are registered, but the receiver in this class ignores the company list
	    // action and does nothing for call status.
	    intentFilter.addAction("/api/call/status");
	    intentFilter.addAction("com.dordarix.companylistservice");

	    // listen for specific intent(s)
	    registerReceiver(receiver, intentFilter);
	    
		// super.onResume comes after registering, so the receiver is already in place when the
		// activity resumes.
		super.onResume();
	}

    /** Called on activity pausing (e.g. screen rotation). */
	@Override
	protected void onPause() 
    {
		// The null check covers the case where the helper was never created; close is paired with
		// the open in onResume.
		if ( mDbHelper != null )
			mDbHelper.close();
		
		// Unregister listener for intents (would otherwise cause an exception)
		unregisterReceiver(receiver);
		
		// Every onResume registers the receiver again, so this unregister must stay paired with it
		// or the next resume adds a second registration.
		super.onPause();
	}

	/** Query DB for list of completed calls, and set the cursor to the result. */
	private void fillList() 
    {
        // A failed query is only logged; mCursor then keeps whatever value it had, or null on the
        // first run. A replaced cursor is released at the end.
        Cursor old = mCursor;
        try
        {
        	mCursor = mDbHelper.fetchAllCompletedCalls();
        }
        catch (Exception e)
        {
        	Log.d(TAG,e.toString());
        }
        
    	if ( mCursor != null )
    	{
    		// The activity manages the cursor's lifecycle from here on, until the next fillList
    		// replaces it.
    		startManagingCursor(mCursor);
    	
    		// The adapter is only set when there is at least one row; with no completed calls the
    		// list adapter stays unset.
    		if ( mCursor.moveToFirst() )
            {
    			// Column names in from line up by index with the view ids in to, so both arrays
    			// must keep the same order and length.
    			String[] from = new String[] { "name", "description", "call_duration", "hold_duration" };
                int[] to = new int[] { R.id.RowName, R.id.RowDescription, R.id.RowTotalDuration, R.id.RowHoldDuration };
        	    
                // Now create a simple cursor adapter and set it as the adapter
                SimpleCursorAdapter rows =
                    new SimpleCursorAdapter(this, R.layout.recent_row, mCursor, from, to);
                setListAdapter(rows);
            }
    	}
    	if ( old != null && old != mCursor )
    	{
    		stopManagingCursor(old);
    		old.close();
    	}
    }

	/** Called when a row in the listview is clicked. Opens the dialer prefilled with the call's company. */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
    	
    	// While a call service is running, tapping a row offers to jump to that call instead of
    	// starting a new dial.
    	if ( isServiceRunning("com.dordarix.CallService") )
		{
    		showDialog(DIALOG_ACTIVE_CALL);
		}
    	else
    	{	
    		// Find out what row was clicked
    		mCursor.moveToPosition(position);	
    		// These column names must exist in the cursor returned by fetchAllCompletedCalls;
    		// getColumnIndex gives -1 for a missing column, and the get call then fails.
    		String name = mCursor.getString(mCursor.getColumnIndex("name"));
    		String number = mCursor.getString(mCursor.getColumnIndex("company_number"));
    		String description = mCursor.getString(mCursor.getColumnIndex("description"));
    		int companyId = mCursor.getInt(mCursor.getColumnIndex("company_id"));
        
    		// Launch the dialer passing the company info as extras
    		Intent prefillCompanyIntent = new Intent(this, DialActivity.class);
    		// NEW_TASK is added so the dialer starts in its own task stack.
    		prefillCompanyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		prefillCompanyIntent.putExtra("number", number);
    		prefillCompanyIntent.putExtra("name", name);
    		prefillCompanyIntent.putExtra("company_id", companyId);
    		prefillCompanyIntent.putExtra("description", description);
    		startActivity(prefillCompanyIntent);
    	}
    }
	
	/** Handle all onClick events */
	public void onClick(View v) 
    {
		// tabDial's listener is swapped in checkIfCallIsActive, so this branch only runs while no
		// call is active.
		if ( tabCompanies.equals(v) )
		{
			// Launches into company search activity.
			startActivity(new Intent(this, CompanySearchActivity.class));
		}
		else if (tabDial.equals(v))
		{
    		startActivity(new Intent(this, DialActivity.class));
		}
		else if (tabSettings.equals(v))
		{
			startActivity(new Intent(this, SettingsActivity.class));
		}
		else if ( v.equals(headerSearchButton) )
		{
			// Launches into company search activity.
			startActivity(new Intent(this, CompanySearchActivity.class));
		}
		else if ( v.equals(headerHelpButton))
		{
			showDialog(DIALOG_HELP);	
		}
	}
	
    /** Creates dialogs including the contextual help dialog and an active call dialog. */
	@Override
	protected Dialog onCreateDialog(int id) 
    {		
        // Built once per id and then cached by the activity's managed dialogs.
        Dialog dialog;
        
        switch(id) 
        {
        case DIALOG_HELP:  
        	
    	    dialog = new AlertDialog.Builder(RecentCallsActivity.this)
		        .setTitle(R.string.help_title)
		        .setNeutralButton(R.string.okay, new DialogInterface.OnClickListener() 
		        {
		            public void onClick(DialogInterface dialog, int whichButton) 
		            {
		            	dialog.dismiss();
		            }
		        })
		        .setMessage(R.string.help_recent)
		        .create();

    	    break;
    	    
        case DIALOG_ACTIVE_CALL:
        	
        	dialog = new AlertDialog.Builder(RecentCallsActivity.this)
                .setTitle(R.string.dial_error_title)
                .setPositiveButton(R.string.tab_call, new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {
                    	goToCurrentCall();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {
                    	dialog.dismiss();
                    }
                })
                .setMessage(R.string.dial_already_running)
                .create();
        	
        	break;
            
        default:
            // Unknown ids return null, which makes showDialog fail for that id.
            dialog = null;
            break;
        }
        return dialog;
    }	
	
	/** Checks if a call is currently being run, and if so adds a (call) tab. */
    private void checkIfCallIsActive()
    {
    	// See if there is an active call happening; switch dial tab to show this.
		if ( isServiceRunning("com.dordarix.CallService") )
		{
			// Set the button tab to show the call is running
	        tabDial.setText(R.string.tab_call);
	        // While a call runs, the dial tab becomes a call tab and its listener is replaced; the
	        // else branch puts this activity back as the listener on later resumes.
	        tabDial.setOnClickListener(new OnClickListener() 
	        {
				public void onClick(View v)
				{	
					goToCurrentCall();
				}
	        });
		}
		else
		{
			// Otherwise, just go to the dial activity like always
	        tabDial.setText(R.string.tab_dial);
	        tabDial.setOnClickListener(this);
		}
    }
    
    /** BroadcastReceiver class used for listening for intents coming from the mobile client service. */
    private BroadcastReceiver receiver = new BroadcastReceiver() 
    {
        @Override  
        public void onReceive(Context context, Intent intent)
        {
        	// getAction can be null for an explicit broadcast; calling equals on it would then
        	// throw.
        	final String action = intent.getAction();
        	
        	// Status of call received from service; nothing is done with it
        	if ( action.equals("/api/call/status") )
        	{	
        	}
        }
        
    };
    
    /** Jumps user into the current call service activity. */
    private void goToCurrentCall()
    {
		// Determine the call's DB row ID
		long rowId = -1;
		// The first row of fetchAllCalls is taken as the current call; rowId stays -1 when there
		// are no rows or the query throws.
		Cursor calls = null;
        try
        {
        	calls = mDbHelper.fetchAllCalls();
        	// This cursor is closed by hand in the finally block below, which first ends the
        	// activity's management of it.
        	startManagingCursor(calls);
        
        	if ( calls.moveToFirst() )
        		rowId = calls.getLong(calls.getColumnIndex("_id"));
        }
        catch (Exception e) 
        {
		} 
        finally 
        {
		    if ( calls != null )
		    {
		    	stopManagingCursor(calls);
		    	calls.close();
		    }
		}

		// Launch the call screen
		Intent startCall = new Intent(RecentCallsActivity.this, CallActivity.class);
		// CLEAR_TOP reuses a CallActivity already in the stack and removes the activities above
		// it.
		startCall.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// CallActivity gets -1 when no call row was found.
		startCall.putExtra("_id", rowId);
		startActivity(startCall);
    }
    
    /** Checks to see if a service is running. 
    @param className The class name from the manifest of the service to lookup. e.g. com.dordarix.CallService 
    @return TRUE if service is running. */
    private boolean isServiceRunning(String className)
    {
        boolean running = false;

        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);

        // Integer.MAX_VALUE asks for every running service, so none is left out of the scan.
        List<ActivityManager.RunningServiceInfo> rs = am.getRunningServices(Integer.MAX_VALUE);

        int i = 0;
        while ( i < rs.size() )
        {
            ActivityManager.RunningServiceInfo runningService = rs.get(i);

            // The match is on the full class name string, for example com.dordarix.CallService.
            if ( className.equals(runningService.service.getClassName()) )
            {
                running = true;
                break;
            }

            i++;
        }
        
        return running;
    }
    
    /** The Adwhirl integration. Only on SDK > 1.5. */
    private void setupAdwhirl()
    {
    	// Build.VERSION.SDK is the platform level as a string; above 3 means newer than Android
    	// 1.5.
    	if ( Integer.valueOf(android.os.Build.VERSION.SDK).intValue() > 3 )
    	{
    		AdManager.setTestDevices( new String[] {
    			"emulator", // Android emulator
    			"YOUR_TEST_DEVICE_ID"
    		});
    		
    		String keyword = mAppPreferences.getString("adwhirl_keyword", null);
    		if ( keyword != null )
    		{
    			// Ad targeting keywords are only set when the user preference holds a value.
    			AdWhirlTargeting.setKeywords(keyword);
    		}
    		
        	LinearLayout layout = (LinearLayout)findViewById(R.id.RecentMain);
        	AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, "YOUR_ADWHIRL_KEY");
        	RelativeLayout.LayoutParams adWhirlLayoutParams = 
        		new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
        										RelativeLayout.LayoutParams.WRAP_CONTENT);
        	// Index 0 puts the banner at the top of the main layout. The params are RelativeLayout
        	// params even though they are added to a LinearLayout.
        	layout.addView(adWhirlLayout, 0, adWhirlLayoutParams);
            layout.invalidate();
    	}
    }
}
