/*
 * Downloads a JSON company list from the configured server and mirrors it into the local database,
 * then records the outcome in the default shared preferences, posts a status notification and
 * broadcasts whether the run succeeded. onCreate prepares the database helper, a partial wake lock
 * and a preference editor; onStart launches a FetchCompanies task unless one is already running.
 * The task's background step fetches and parses the list, then inserts, updates or deletes company
 * rows and re-creates their phone numbers. onPostExecute calls updateStatus, saves the next
 * "since" date, releases the wake lock and stops the service. The shared field mStatus carries the
 * result: running before the fetch, incomplete after any failure, and promoted to complete by
 * updateStatus otherwise.
 */
package com.dordarix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;

/**
 * Started-only service: all work happens in one background task per start, and the service stops
 * itself when that task finishes.
 */
public class CompanyListService extends Service{	
	
	/**
	 * Used both as the log tag and as the wake lock tag.
	 */
	private static final String TAG = "DordaRix.CompanyListService";
	public static final String NAME = "com.dordarix.CompanyListService";
	
	/**
	 * Appended to the scheme, host and port of the server setting; any path in that setting is
	 * dropped.
	 */
	private static final String URL_PATH = "/api/company/list";
	
	// Constants
	public static final String PARAM_SINCE = "since";
	/**
	 * mStatus starts at 0, which is STATUS_INCOMPLETE, until a task sets it to running.
	 */
	public static final int STATUS_INCOMPLETE = 0;
	public static final int STATUS_RUNNING = 1;
    public static final int STATUS_COMPLETE = 2;
    
    // Id of the status notification
    public static final int NOTIFICATION_ID = 455079810;
    
    /**
     * Read by onStart to refuse a second task, set on the UI thread by onPreExecute and
     * updateStatus, and set to incomplete from the background thread on any failure.
     */
    private int mStatus;
    
    // SharedPreferences variables
    public final static String DEFAULT_SINCE = "2010-12-20";
	/**
	 * Keys into the default shared preferences; SERVICE_SUCCESS is also the extra name on the
	 * broadcast intent.
	 */
	public final static String SERVICE_SUCCESS = "list_success";
	public final static String SERVICE_RUNNING = "list_running";
	public final static String LAST_RUN = "last_run";
	public final static String NEXT_ALARM = "next_alarm";
	public final static String NEW_COUNT = "new_count";
	public final static String ACTIVE_COUNT = "active_count";
	public final static String UPDATED_COUNT = "updated_count";
	public final static String DELETED_COUNT = "deleted_count";
	public final static String ALARM_INTERVAL = "interval";
	public final static String ALARM_ACTIVE = "active";

	private SharedPreferences mAppPreferences;
	/**
	 * A single editor is kept for the service's lifetime; each batch of puts becomes durable only
	 * when commit is called.
	 */
	private SharedPreferences.Editor mEditor;
	
	// Generic broadcast intent for activity to listen for
	protected static final String BROADCAST_LIST_SERVICE = "com.dordarix.companylistservice";
	/**
	 * The same Intent instance is reused, so each broadcast overwrites the success extra from the
	 * previous one.
	 */
	private final Intent serviceBroadcast = new Intent(BROADCAST_LIST_SERVICE);

	private DbAdapter mDbHelper;
    
    /**
     * Millisecond timestamps truncated to int; only their differences are logged, divided into
     * whole seconds.
     */
    private int mTaskStart = 0;
    private int mTaskComplete = 0;
        
    private int mTimeStart = 0;
    private int mTimeComplete = 0;

    PowerManager mPowerManager;
    PowerManager.WakeLock mWakeLock;
    
	/**
	 * Per-run counters, saved to preferences and then reset to zero by updateStatus.
	 */
	private int newCount = 0;
	private int updatedCount = 0;
	private int activeCount = 0;
	private int deletedCount = 0;


	@Override
	public void onCreate() { 
		super.onCreate();
		
		// Create database helper
		mDbHelper = new DbAdapter(this);
		
		// Prevent CPU sleep
		mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the screen may be off; it is acquired
		// here and released only in onPostExecute, so it spans the whole download and parse.
		mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		mWakeLock.acquire();

		// Get the app preferences and set the editor using the default settings
		mAppPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mEditor = mAppPreferences.edit();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// A repeated start while a task is running only re-delivers the intent; this check stops a
		// second, parallel task from being launched.
		if (mStatus != STATUS_RUNNING) {
			FetchCompanies task = new FetchCompanies();
			task.execute();
		}
		super.onStart(intent, startId);
	}
	
	/**
	 * Every status posts under the same NOTIFICATION_ID, so each call replaces the previous
	 * notification; the running one opens SettingsActivity, the other two open
	 * CompanySearchActivity.
	 */
	private void updateNotification() {
		// Update the notification based on the current status.

		int icon = R.drawable.stat_icon;
		
	    CharSequence contentTitle = null;   // expanded message title
	    CharSequence contentText = null;      // expanded message text
	    Intent contentIntent = null;   // intent triggered by clicking the expanded notification
		
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

		Notification notification;

		switch (mStatus) {
		case STATUS_RUNNING:
			contentTitle = getString(R.string.notif_running_title);
			contentText = getString(R.string.notif_running_message);
			notification = new Notification(icon, null, System.currentTimeMillis());
		 
			notification.flags = Notification.FLAG_ONGOING_EVENT;
	        
			contentIntent = new Intent(CompanyListService.this, SettingsActivity.class);
			// FLAG_CANCEL_CURRENT replaces any earlier pending intent with this request code, so a
			// tap always follows the current status rather than a stale target.
			PendingIntent runningPendingIntent = PendingIntent.getActivity(CompanyListService.this, NOTIFICATION_ID, contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			notification.setLatestEventInfo(CompanyListService.this, contentTitle, contentText, runningPendingIntent);
		        
			// The running notification ends up with both the ongoing and auto-cancel flags.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			mNotificationManager.notify(NOTIFICATION_ID, notification);
			break;

		case STATUS_INCOMPLETE:
			// The HTTP call to download/refresh can't be accomplished at this time.
			contentTitle = getString(R.string.notif_incomplete_title);
			contentText = getString(R.string.notif_incomplete_message);
			contentIntent = new Intent(CompanyListService.this, CompanySearchActivity.class);
			PendingIntent incompletePendingIntent = PendingIntent.getActivity(CompanyListService.this, NOTIFICATION_ID,
					contentIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			notification = new Notification(icon, null, System.currentTimeMillis());
			notification.setLatestEventInfo(CompanyListService.this, contentTitle, contentText, incompletePendingIntent);
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			mNotificationManager.notify(NOTIFICATION_ID, notification);
			break;

		case STATUS_COMPLETE:
			contentTitle = getString(R.string.notif_complete_title);
			contentText = getString(R.string.notif_complete_message);
			
			contentIntent = new Intent(CompanyListService.this, CompanySearchActivity.class);
			PendingIntent completePendingIntent = PendingIntent.getActivity(CompanyListService.this, NOTIFICATION_ID, contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			notification = new Notification(icon, null, System.currentTimeMillis());
			notification.setLatestEventInfo(CompanyListService.this, contentTitle, contentText, completePendingIntent);
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			mNotificationManager.notify(NOTIFICATION_ID, notification);
			break;
		}
	}	

	private class FetchCompanies extends AsyncTask<Void, Integer, Void>{
	
		JSONArray companyArray = null;
		JsonNode jsonRoot = null;
		
		@SuppressWarnings("deprecation")
		@Override
		protected void onPreExecute() {
			Log.d(TAG, "ComapnyListService Started");
			
			// remember start time
			mTimeStart = (int) System.currentTimeMillis();
			
			// onPreExecute runs on the UI thread before doInBackground, so mStatus already reads
			// running when the network work begins.
			mStatus = STATUS_RUNNING;
			updateNotification();
	    }
		
		@Override
		protected Void doInBackground(Void... unused) {
			AndroidHttpClient client = null;
		    // Build URI with encoded query parameters.
	    	String query =  PARAM_SINCE + "=" + mAppPreferences.getString(PARAM_SINCE, DEFAULT_SINCE);
		    try {
		    	URI server = URI.create(mAppPreferences.getString(DordarixAPI.SERVER_SETTING, DordarixAPI.SERVER));
		    	// The multi-argument URI constructor quotes illegal characters in the query; a
		    	// port of -1, meaning none was given, is left out of the result.
		    	URI uri = new URI(server.getScheme(), null, server.getHost(), server.getPort(), URL_PATH, query, null);
		    	Log.d(TAG, "Contructed GET URI: " + uri.toString());
		        HttpUriRequest request = new HttpGet(uri);
		    	// The client is closed in the finally block whether the request succeeds, fails or
		    	// throws.
		    	client = AndroidHttpClient.newInstance("DordaRix/1.0 (Android)");
		        HttpResponse response = client.execute(request);			        	
		        // Only a 200 reply is parsed; any other code marks the run incomplete and leaves
		        // jsonRoot null.
		        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				    InputStream in = response.getEntity().getContent();
				    BufferedReader buffer = new BufferedReader(new InputStreamReader(in));
			        ObjectMapper mapper = new ObjectMapper();
			        JsonFactory f = mapper.getJsonFactory();
					JsonParser jp = f.createJsonParser(buffer);
			        // The whole body is read into a tree; each element is expected to be an object
			        // that wraps a "company" object.
			        jsonRoot = mapper.readTree(jp);
		        }
		        else {
		        	Log.w(TAG, "HTTP returned " + response.getStatusLine().getStatusCode() + " for " + uri);
		        	mStatus = STATUS_INCOMPLETE;        	
		        }
		    } catch (Exception e) {
		    	Log.w(TAG, "Error accessing server", e);
		    	mStatus = STATUS_INCOMPLETE;
		    } finally {
		    	if (client != null)
		    		client.close();
		    }
		    if(jsonRoot != null){
				// Check whether each company is already stored and update it, otherwise create it
				Cursor fetchCursor = null;
				
				// Decides whether the current company's phone numbers are re-created once its row
				// has been handled; each branch below sets it.
				boolean parseCompanyNumber = true;
				long companyRowId = -1;

				try {
					mTaskStart = (int) System.currentTimeMillis();
		        	
					// Opened once for the whole loop and closed in the outer finally block.
					mDbHelper.open();
	
		        	int objectCount = jsonRoot.size();
		        	Log.d(TAG,"Number of Companies: " + objectCount);
		        	String companyName = null;
		        	JsonNode company = null;
	
		           	for(int i=0; i<objectCount; i++){
		        		company = null;
		        		try {
				 			JsonNode json = jsonRoot.get(i);
				       		if (json != null) {
				       			company = json.get("company");
				       		}
		        		}
		        		catch(Exception e){
		        			Log.e(TAG, "Not a valid company object. " + e.toString());
		        		}
		        		// Elements that are null, lack a "company" key or throw while being read
		        		// are skipped.
		        		if (company == null) {
		        			continue;
		        		}
		        		Log.d(TAG, "Company Object: " + company.toString());

			    		try {
			    			// A missing key makes get return null so the call throws; the catch
			    			// below logs it, and the finally block still closes the cursor.
			    			int companyId = company.get("id").getIntValue();
			    			companyName = company.get("name").getTextValue();
			    			
			    			fetchCursor = mDbHelper.fetchCompanyById(companyId);
			    			
			    			// Get active state of company
			    			Boolean active = company.get("active").getBooleanValue();
			    			
			    			// If a row with this server id is stored, it is deleted when the
			    			// company is inactive, or compared by updated_at when it is active.
			    			if(fetchCursor.moveToFirst()){
			    				companyRowId = fetchCursor.getLong(fetchCursor.getColumnIndex("_id"));
			    				int foreignCompanyId = fetchCursor.getInt(fetchCursor.getColumnIndex("id"));
			    				String updatedAt = fetchCursor.getString(fetchCursor.getColumnIndex("updated_at"));
	    						
			    				if(!active){
			    					// Company is not active: delete from local db
			    					parseCompanyNumber = false;
			    					deletedCount++;
			    					// The company row is removed by its local row id, but its
			    					// phone numbers are removed by the server company id.
			    					mDbHelper.deleteCompany(companyRowId);
			    					mDbHelper.deletePhoneNumber(foreignCompanyId);
			    					Log.d(TAG, "Deleted " + companyName);
			    				}
			    				else{
				    				activeCount++;
				    			
				    				String updated = company.get("updated_at").getTextValue();

				    				// Timestamps are compared as plain strings, so any difference,
				    				// older or newer, triggers an update.
				    				if(!updated.equals(updatedAt)){
				    					
				    					// update
				    					boolean updateSucceeded = false;
				    					parseCompanyNumber = true;
				    					Log.d(TAG, "Updating company " + companyName);
					    				String created = company.get("created_at").getTextValue();
					    				String logo = company.get("logo").getTextValue();
					    				String postDial = company.get("post_dial").getTextValue();
					    				String sectorId = company.get("sector_id").getTextValue();
					    				String userId = company.get("user_id").getTextValue();
					    				String twitter = company.get("twitter_hashtag").getTextValue();
					    				Boolean override = company.get("override_cid").getBooleanValue();
					    				String number = company.get("number").getTextValue();
					    				String keywords = company.get("keywords").getTextValue();
					    				
					    				try{
					    					updateSucceeded = mDbHelper.updateCompany(companyRowId, active, updated, created, logo,
					    							companyId, postDial, sectorId, userId, twitter, override, companyName,
					    							number, keywords);
					    				}
					    				catch (Exception e){
					    					Log.e(TAG, e.toString());
					    				}
					    				finally{
					    					// Numbers are rebuilt only when the company row was updated.
					    					parseCompanyNumber = updateSucceeded;
					    					// Old numbers are cleared only after the row update
					    					// succeeds, so the loop below re-inserts the current
					    					// list; a failure to clear them is printed and does
					    					// not stop the re-insert.
					    					if (updateSucceeded){
					    						// delete phone numbers; they are created again below
					    						updatedCount++;
					    						try{
					    							if(mDbHelper.deletePhoneNumber(foreignCompanyId)){
					    								Log.d(TAG, "Cleared " + companyName + "'s phone numbers");
					    							}
					    						}
					    						catch (Exception e){
					    							e.printStackTrace();
					    						}
					    						Log.d(TAG, companyName + " updated");
					    					}
					    				}
				    				}
				    				else {
				    					parseCompanyNumber = false;
				    					Log.d(TAG, "No change. Skipping");
				    				}
			    				}
			    			}
			    			else if(active){
			    				parseCompanyNumber = true;
			    				String updated = company.get("updated_at").getTextValue();
		    					String created = company.get("created_at").getTextValue();
			    				String logo = company.get("logo").getTextValue();
			    				String postDial = company.get("post_dial").getTextValue();
			    				String sectorId = company.get("sector_id").getTextValue();
			    				String userId = company.get("user_id").getTextValue();
			    				String twitter = company.get("twitter_hashtag").getTextValue();
			    				Boolean override = company.get("override_cid").getBooleanValue();
			    				String number = company.get("number").getTextValue();
			    				String keywords = company.get("keywords").getTextValue();

			    				try{
			   				 		companyRowId = mDbHelper.createCompany(active, updated, created, logo, companyId, postDial,
			   				 				sectorId, userId, twitter, override, companyName, number, keywords);
					    		}
					    		catch (SQLiteConstraintException constraint){
					    			Log.e(TAG, constraint.toString());	
					    		}
							    finally{
					    			// A company counts as new only when createCompany returned a
					    			// row id other than -1.
					    			if (companyRowId != -1){
							    		newCount++;
							    		Log.d(TAG, companyName + " created at row " + String.valueOf(companyRowId));
							    	}
					    		}
			    			}
			    			else {
			    				// Company at this index is deactivated and not stored: skip it
			    				parseCompanyNumber = false;
			    			}
			    		} catch (Exception e) {
			    			Log.e(TAG, e.toString());
			    		}
			    		finally{
			    			// Closed on every path, since each company opens a fresh cursor.
			    			if (fetchCursor != null)
	    						fetchCursor.close();
	    				}
				    	
				    	if(!parseCompanyNumber){
				    		continue;
				    	}
				    	else{
				    		Log.d(TAG, "Parsing phone number(s)");
				    	}

				    	// Reached only for a company that was inserted or successfully updated;
				    	// the whole "phone_numbers" array is inserted.
				    	JsonNode phoneNumbers = company.get("phone_numbers");
						int phoneNumberCount = phoneNumbers.size();
						
						for(int j=0; j< phoneNumberCount; j++){
							JsonNode pNode = phoneNumbers.get(j);
							
							Log.d(TAG, "Phone Number Object: " + pNode.toString());
							
					    	// These reads sit outside any per-number try, so a missing key ends
					    	// the entire loop through the outer catch, which marks the run
					    	// incomplete.
					    	String numberUpdated = pNode.get("updated_at").getTextValue();
					    	String numberPostDial = pNode.get("post_dial").getTextValue();
					    	String numberCreated = pNode.get("created_at").getTextValue();
					    	String numberDescription = pNode.get("description").getTextValue();
					    	String numberOwnerType = pNode.get("owner_type").getTextValue();
					    	Boolean numberIsMain = pNode.get("is_main").getBooleanValue();
					    	int numberOrder = pNode.get("order").getIntValue();
					    	int numberOwnerId = pNode.get("owner_id").getIntValue();
					    	int numberCallCount = pNode.get("call_count").getIntValue();
					    	String numberNumber = pNode.get("number").getTextValue();
					    	int numberId = pNode.get("id").getIntValue();
					    	long phoneNumberRowId = -1;

					    	// A failed insert is logged and the loop moves on to the next number.
					    	try{
					    		phoneNumberRowId = mDbHelper.createPhoneNumber(numberPostDial, numberUpdated, numberOwnerId,
					    				numberCreated, numberDescription, numberOwnerType, numberIsMain, numberOrder,
					    				numberId, numberCallCount, numberNumber);
					    	}
					    	catch(Exception exception){
					    		Log.d(TAG, exception.toString()); 
					    	}
					    	finally{
					    		if(phoneNumberRowId != -1){
					    			Log.d(TAG, "Number added: " + companyName + " " + numberDescription + " at row " + String.valueOf(phoneNumberRowId));
					    		}
					    	}
					    }
	        		}
				
				}catch (Exception e) {
					Log.e(TAG + " JSON Error: ", e.toString());
					mStatus = STATUS_INCOMPLETE;
				}
				finally {
					// Always closed, even after an error, so the next run can open it again.
					mDbHelper.close();
		
					// log elapsed time
					mTaskComplete = (int) System.currentTimeMillis();
					int time = mTaskComplete - mTaskStart;
					Log.d(TAG, "JSON parsing took " + String.valueOf(time / 1000) + " seconds");
				}
	    	}
		    else {
		    	// No parsed tree means no database work at all, and the run counts as incomplete.
		    	mStatus = STATUS_INCOMPLETE;
		    }
		    // On success mStatus is still running here; updateStatus turns that into complete.
		    return null;
		}
		
		@Override
		protected void onPostExecute(Void unused) {
			companyArray = null;
	        // Runs on the UI thread after doInBackground, so the notification, preferences and
	        // broadcast are all updated there.
	        updateStatus();
	        mTimeComplete = (int) System.currentTimeMillis();
	        
	        Calendar nowTime = Calendar.getInstance();
			nowTime.setTimeInMillis(System.currentTimeMillis());
			int nowYear = nowTime.get(Calendar.YEAR);
			int nowMonth = nowTime.get(Calendar.MONTH) + 1;
			int nowDay = nowTime.get(Calendar.DAY_OF_MONTH);
			// Month is zero-based, so one is added; for month index 2 and day 5 the padded parts
			// become "03" and "05", giving the yyyy-MM-dd form sent as the since query.
			String since = String.valueOf(nowYear) + "-" + String.format("%02d", nowMonth) + "-" + String.format("%02d", nowDay);
	        // After a complete run the next run asks the server only for changes since today's
	        // date; an incomplete one keeps the old date. SERVICE_RUNNING is cleared here as well as
	        // in onDestroy.
	        if (mStatus == STATUS_COMPLETE)
	        	mEditor.putString(PARAM_SINCE, since);
			mEditor.putBoolean(SERVICE_RUNNING, false);
			mEditor.commit();
			
	        int time = mTimeComplete - mTimeStart;
	        Log.d(TAG, "New companies: " + String.valueOf(newCount) + " Updated: " + String.valueOf(updatedCount) + " in " + String.valueOf(time / 1000) + " total seconds. Saved Since as " + since);
	        // Matches the acquire in onCreate; stopSelf then ends the service, and onDestroy
	        // clears SERVICE_RUNNING a second time.
	        mWakeLock.release();
	        stopSelf();
		}
	}
	
	/**
	 * Any status other than incomplete becomes complete. It then updates the notification, stores
	 * the run time, the success flag and the counters, resets the counters and broadcasts the
	 * result, in that order.
	 */
	private void updateStatus() {
		Boolean succeeded = false;
		
		if (mStatus != STATUS_INCOMPLETE) {
			mStatus = STATUS_COMPLETE;
			succeeded = true;
		}
		
		// Update the notification.
		updateNotification();
		
		mEditor.putLong(LAST_RUN, System.currentTimeMillis());
		mEditor.putBoolean(SERVICE_SUCCESS, succeeded);
		mEditor.putInt(NEW_COUNT, newCount);
		mEditor.putInt(DELETED_COUNT, deletedCount);
		mEditor.putInt(UPDATED_COUNT, updatedCount);
		mEditor.commit();
		// Reset after saving so a later run in the same service instance starts counting from
		// zero.
		newCount = 0;
		deletedCount = 0;
		updatedCount = 0;


		// Receivers listening for BROADCAST_LIST_SERVICE read this boolean to learn whether the
		// run succeeded.
		serviceBroadcast.putExtra(SERVICE_SUCCESS, succeeded);
		CompanyListService.this.sendBroadcast(serviceBroadcast);		
	}
	
	@Override
	public void onDestroy() {
		// Clears the running flag even if the service is destroyed before the task has finished.
		mEditor.putBoolean(SERVICE_RUNNING, false);
		mEditor.commit();
		super.onDestroy();       	
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can only start the service and cannot bind to it.
		return null;
	}
	
}
