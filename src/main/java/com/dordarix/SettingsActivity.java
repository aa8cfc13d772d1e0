package com.dordarix;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.admob.android.ads.AdManager;
import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlTargeting;
import com.dordarix.facebook.SessionEvents;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * DordaRix Settings
 * 
 * This activity provides the ability to manually run a company data sync. 
 * It also informs the user of the data and attempts to sync.
 * 
 */
public class SettingsActivity extends Activity implements OnClickListener {
	
	/**
	 * Tag used for debug logging from this activity.
	 */
	private static final String TAG 					= "DordaRix.SettingsActivity";
	
	/**
	 * The only dialog id used by this activity.
	 */
	private static final int DIALOG_HELP 				= 0;
	
	/**
	 * Shared static formatter for the last sync time, for example "Mar 05, 02:07:09 PM".
	 * SimpleDateFormat is not thread-safe, so it should only be used on the UI thread.
	 */
	private static SimpleDateFormat format				= new SimpleDateFormat("MMM dd, hh:mm:ss a");
	private Calendar cal;
	
	private DbAdapter mDbHelper;
	
	private SharedPreferences mAppPreferences;
	/**
	 * One editor is reused for all preference removals in the logout branch.
	 */
	private SharedPreferences.Editor mEditor;
	
	private Button tabSettings;
	private Button tabCompanies;
	private Button tabDial;
	private Button tabRecent;
	private ImageButton headerHelpButton;
	private ImageButton headerSearchButton;
	private TextView loggedInView;
	private Button buttonRefresh;
	private TextView settingsResults;
	private Button mLoginButton;
	
	/** Called at instantiation of activity. Sets visual properties. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        
        mDbHelper = new DbAdapter(this);
        mAppPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mEditor = mAppPreferences.edit();
		// Calendar used to turn the stored last_run epoch millis into a Date.
		cal = Calendar.getInstance();

        // Tabs
        tabSettings = (Button) findViewById(R.id.ButtonSettings);
        // The settings tab is the current screen, so it is styled as selected and made neither
        // focusable nor clickable.
        tabSettings.setBackgroundResource(R.drawable.tab_button_current);
        Drawable settingsIcon = getResources().getDrawable(R.drawable.tab_settings_selected);
    	tabSettings.setCompoundDrawablesWithIntrinsicBounds(null, settingsIcon, null, null);
    	tabSettings.setTextColor(0xFFFFFFFF);
    	tabSettings.setFocusable(false);
    	tabSettings.setClickable(false);
		
		tabCompanies = (Button) findViewById(R.id.ButtonSearch);
        tabCompanies.setOnClickListener(this);

        tabDial = (Button) findViewById(R.id.ButtonDial);
        tabDial.setOnClickListener(this);
        
        tabRecent = (Button) findViewById(R.id.ButtonRecent);
        tabRecent.setOnClickListener(this);
        
        // Header - set help dialog button's onClick listener
        headerHelpButton = (ImageButton) findViewById(R.id.HeaderButtonHelp);
        headerHelpButton.setOnClickListener(this);
        
        // Header - set search button's onClick listener
        headerSearchButton = (ImageButton) findViewById(R.id.HeaderButtonSearch);
        headerSearchButton.setOnClickListener(this);
        
        // Set onClick listener for the Logged-in Label
        loggedInView = (TextView) findViewById(R.id.SettingsLoggedIn);
        loggedInView.setOnClickListener(this);
        
        // Set onClick listener for the refresh button
        buttonRefresh = (Button) findViewById(R.id.SettingsButtonRefresh);
        buttonRefresh.setOnClickListener(this);
        
        // Set the results text field up
        settingsResults = (TextView) findViewById(R.id.SettingsResults);
        
        // Set up login button onclick
        mLoginButton = (Button) findViewById(R.id.SettingsLoginButton);
        mLoginButton.setOnClickListener(this);
        
        // Set up adwhirl if we aren't disabled
    	if ( DordarixAPI.SHOW_ADS )
    	{
    		setupAdwhirl();
    	}
    }

    /** Called on starting and resuming the activity. */
	@Override
	protected void onResume() 
    {
		// The database must be open before checkIfCallIsActive and updateRefresh run their
		// queries.
		mDbHelper.open();

		// See if there is an active call happening; switch dial tab to show this.
		checkIfCallIsActive();
		
		// Show status of the data sync
		updateRefresh();
		
		// If a sync is already running, the refresh button is disabled here; the receiver enables
		// it again when the service broadcasts completion.
		if ( isServiceRunning("com.dordarix.CompanyListService") )
		{
			buttonRefresh.setEnabled(false);
			buttonRefresh.setText(R.string.settings_update_button_load);
		}
		else
		{
			buttonRefresh.setEnabled(true);
			buttonRefresh.setText( R.string.settings_update_button );
		}
		
		// A stored user token means logged in; with no token, only the login button is shown.
		String userToken = mAppPreferences.getString("user_token", null);
		if ( userToken == null )
		{
	        loggedInView.setVisibility(View.GONE);
			mLoginButton.setVisibility(View.VISIBLE);
		}
		else
		{
			mLoginButton.setVisibility(View.GONE);
			String name = mAppPreferences.getString("name", "");
			// An empty stored name falls back to the generic logged-in text.
			if ( name.length() > 0 )
			{
				String loggedIn = getString(R.string.settings_logged_in, name);
				loggedInView.setText(loggedIn);
			}
			else
			{
				loggedInView.setText(R.string.settings_logged_in_noname);
			}
	        loggedInView.setVisibility(View.VISIBLE);
		}
		
	    // Initialize a new IntentFilter instance to design reception
	    IntentFilter intentFilter = new IntentFilter(); 
	    // Only the company list action is handled by receiverCompany; call status broadcasts are
	    // received and dropped.
	    intentFilter.addAction("/api/call/status");
	    intentFilter.addAction("com.dordarix.companylistservice");

	    // listen for specific intent(s)
	    registerReceiver(receiverCompany, intentFilter);
	    
		// super.onResume comes after registering, so the receiver is already in place when the
		// activity resumes.
		super.onResume();
	}

    /** Called on activity pausing (e.g. screen rotation). */
	@Override
	protected void onPause() 
    {
		// Closed without a null check; this relies on onCreate having created the helper.
		mDbHelper.close();
		
		// Unregister listener for intents (would otherwise cause an exception)
		unregisterReceiver(receiverCompany);
		
		// Unregistering in onPause matches the register in every onResume, so registrations never
		// pile up.
		super.onPause();
	}
	
	/** Handles all onClick events from all widgets in the view. */
	public void onClick(View v) 
    {
		if ( tabCompanies.equals(v) )
		{
			startActivity(new Intent(this, CompanySearchActivity.class));
		}
		else if (tabDial.equals(v))
		{
    		startActivity(new Intent(this, DialActivity.class));
		}
		else if (tabRecent.equals(v))
		{
			startActivity(new Intent(this, RecentCallsActivity.class));
		}
		else if ( buttonRefresh.equals(v) )
		{
			// Start the company list service explicitly starting this
			Intent companyListIntent = new Intent(SettingsActivity.this, CompanyListService.class);
			startService(companyListIntent);
			buttonRefresh.setEnabled(false);
			// This literal text differs from the string resource used in onResume, so the button
			// label depends on which path set it last.
			buttonRefresh.setText("Refreshing. Please Wait...");
		}
		else if ( mLoginButton.equals(v) )
		{
			Intent loginIntent = new Intent(this, LoginSignup.class);
			// NO_HISTORY keeps the login screen off the back stack once the user leaves it.
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(loginIntent);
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
		else if ( v.equals(loggedInView) )
		{
			// Tapping the logged-in label logs the user out: the UI switches first, then the
			// stored name and token are removed.
			mLoginButton.setVisibility(View.VISIBLE);
			loggedInView.setVisibility(View.GONE);
			
			// Clear the app settings for name and token
			if ( mAppPreferences.contains("name") )
			{
				// Each key is only removed and committed if present, so a missing key causes no
				// write.
				mEditor.remove("name");
				mEditor.commit();
			}
			if ( mAppPreferences.contains("user_token") )
			{
				mEditor.remove("user_token");
				mEditor.commit();
			}
			
			// invoke the app event callback
			SessionEvents.onLogoutFinish();
			
			// The logout callback runs before this toast confirms the logout.
			Toast.makeText(this, R.string.settings_logged_out, Toast.LENGTH_SHORT).show();
		}
	}
	
	/** 	Gets data from the preferences about the latest data sync. */
	private void updateRefresh()
	{

        // The company row count; it stays 0 if the query fails or returns null.
        int companyCount = 0;
        int newPref = mAppPreferences.getInt("new_count", 0);
        int updatePref = mAppPreferences.getInt("updated_count", 0);
        int deletePref = mAppPreferences.getInt("deleted_count", 0);
        // A last_run value of 0 means no sync has finished, so only the total line is shown.
        long lastRunPref = mAppPreferences.getLong("last_run", 0);
        
        // Look up the number of companies in the DB
        if ( companyCount == 0 )
        {
        	Cursor c = null;
        	
        	try
        	{	
        		// A SQLException here starts a company list sync as a recovery step; the count
        		// then stays 0.
        		c = mDbHelper.fetchAllCompanies();
        		startManagingCursor(c);
        		
        		if ( c != null )
        			companyCount = c.getCount();
        	}
        	catch ( SQLException e )
        	{
        		// Starting the service here lets a later broadcast update this screen again
        		// through receiverCompany.
        		startService(new Intent(SettingsActivity.this, CompanyListService.class));
        	}
        	finally
        	{
        		if ( c != null )
        		{
        			// The count is read again in finally just before close; this also covers the
        			// path where the try failed after the cursor was assigned.
        			companyCount = c.getCount();
        			stopManagingCursor(c);
        			c.close();
        		}
        	}
        }
        
        // Total number of companies
        StringBuilder result = new StringBuilder( getString(R.string.settings_total) + "  " + String.valueOf(companyCount) + "\n" );
        
        // Append last update time from long epoch
        if ( lastRunPref > 0 )
        {
            // Converts stored epoch millis to local time, for example 0 would be skipped, while
            // any positive value is formatted.
            cal.setTimeInMillis(lastRunPref);
            Date thedate = cal.getTime();
            String lastRun = format.format(thedate);
            
            result.append(getString(R.string.settings_last_update) + ": " + lastRun + "\n");
            
            // Zero or negative counts count as no changes; the result might read "3 new  1 updated
            // " when deletions are 0.
            if ( newPref <= 0 && updatePref <= 0 && deletePref <= 0 )
            {
            	result.append(getString(R.string.settings_no_changes));
            }
            else
            {
            	// Append update counts
            	if ( newPref > 0 )
            		result.append( String.valueOf(newPref) + "  " + getString(R.string.settings_new) + "  " );
            	if ( updatePref > 0 )
            		result.append( String.valueOf(updatePref) + "  " + getString(R.string.settings_updated) + "  " );
            	if ( deletePref > 0 )
            		result.append( String.valueOf(deletePref) + "  " + getString(R.string.settings_deleted) );
            }
        }
        
        // The summary is rebuilt in full from the preferences each time, so repeated calls never
        // append to old text.
        settingsResults.setText( result.toString() );
	}
	
    /** Creates the contextual help dialog. */
	@Override
	protected Dialog onCreateDialog(int id) 
    {		
        // Built once per id and then cached by the activity's managed dialogs.
        Dialog dialog;
        
        switch(id) 
        {
        case DIALOG_HELP:
            
    	    dialog = new AlertDialog.Builder(SettingsActivity.this)
		        .setTitle(R.string.help_title)
		        .setNeutralButton(R.string.okay, new DialogInterface.OnClickListener() 
		        {
		            public void onClick(DialogInterface dialog, int whichButton) 
		            {
		            	dialog.dismiss();
		            }
		        })
		        .setMessage(R.string.help_settings)
		        .create();
    	    
    	    break;

        default:
            // Unknown ids return null, which makes showDialog fail for that id.
            dialog = null;
            break;
        }
        return dialog;
    }
	
    /** BroadcastReceiver class used for listening for intents coming from DordaRix components. */
    private BroadcastReceiver receiverCompany = new BroadcastReceiver() 
    {
        @Override  
        public void onReceive(Context context, Intent intent)
        {
        	// Starts empty and is replaced by the failure text, then the success text when
        	// list_success is true.
        	String toastMsg = ""; 
        	Bundle extras = intent.getExtras();
        	// getAction can be null for an explicit broadcast; calling equals on it would then
        	// throw.
        	final String action = intent.getAction();
        	
        	// Intent received from the CompanyListService being complete
        	if ( action.equals("com.dordarix.companylistservice") && extras != null )
        	{	
        		Log.d(TAG,"CompanyListService broadcast received");
        		
        		// Update the company sync data and UI
        		updateRefresh();
    		
        		// The notification is cleared only if the service has already set list_running to
        		// false.
        		clearNotification();
        		
        		// Toast for the user
        		toastMsg = getString(R.string.broadcast_toast_failed);
        		// A missing list_success extra reads as false, so it is reported as a failure.
        		boolean listSuccess = extras.getBoolean("list_success");
        		if ( listSuccess )
        		{
        			toastMsg = getString(R.string.broadcast_toast_success);
        		}
        		Toast.makeText(SettingsActivity.this, toastMsg, Toast.LENGTH_SHORT).show();
        		
        		// Enable the refresh button
        		buttonRefresh.setEnabled(true);
        		// This hard-coded label replaces the string resource text set in onResume.
        		buttonRefresh.setText("Refresh Company List");
        		
        	}
        	
        }
    };

    /** Clears the company service notification if the service is not running. */
	private void clearNotification()
    {
        // The notification id must equal the one the company list service posts with, or this
        // cancel has no effect.
        NotificationManager mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Relies on the service's own list_running flag rather than querying running services.
        boolean mCompanyServiceRunning = mAppPreferences.getBoolean("list_running", false);
        if ( !mCompanyServiceRunning )
        	mManager.cancel(CompanyListService.NOTIFICATION_ID);
    }
	
	/** Checks if a call is currently being run, and if so adds a (call) tab. */
    private void checkIfCallIsActive()
    {
    	// rowId stays -1 when there are no call rows or the query throws; -1 then keeps the normal
    	// dial tab.
    	long rowId = -1;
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
        
        // The row ID is used in the anonymous onClick class below, so it must be final.
        final long row = rowId;
        
		// See if there is an active call happening; switch dial tab to show this.
		if ( isServiceRunning("com.dordarix.CallService") && row != -1 )
		{
			// Set the button tab to show the call is running
	        tabDial.setText(R.string.tab_call);
	        // The call tab needs both a running CallService and a found call row; the else branch
	        // puts this activity back as the listener.
	        tabDial.setOnClickListener(new OnClickListener() 
	        {
				public void onClick(View v)
				{
					Intent startCall = new Intent(SettingsActivity.this, CallActivity.class);
					// CLEAR_TOP reuses a CallActivity already in the stack and removes the
					// activities above it.
					startCall.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startCall.putExtra("_id", row);
					startActivity(startCall);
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

            // The match is on the full class name string from the manifest.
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
    			AdWhirlTargeting.setKeywords(keyword);
    		}
    		
        	LinearLayout layout = (LinearLayout)findViewById(R.id.SettingsMain);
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
