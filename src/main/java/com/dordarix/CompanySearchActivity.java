/*
 * Lists companies from the local database with a live text filter and an A–Z fast-scroll index.
 * Tapping a company opens CompanyDetailsActivity when it has several numbers, or DialActivity
 * directly when it has exactly one. onResume opens the database, imports the packaged database if
 * the company table is empty, fills the list, updates the dial tab for a running call and
 * registers a receiver. onPause closes the database and unregisters that receiver. A
 * company-list-service broadcast refreshes the list and shows a result toast. mCursor is shared by
 * fillList, the adapter and the click handler, and fillList swaps it and closes the one it
 * replaces.
 */
package com.dordarix;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.adwhirl.AdWhirlLayout;

import java.io.IOException;
import java.util.List;

/**
 * 
 * Screen for searching for a company
 * 
 *
 */
public class CompanySearchActivity extends ListActivity implements View.OnClickListener {

	private static final String TAG = "DordaRix.CompanySearch";

	private SharedPreferences mAppPreferences;
	/**
	 * Kept for the activity's lifetime and used to store the tapped company's keywords under
	 * "adwhirl_keyword".
	 */
	private SharedPreferences.Editor mEditor;

	private DbAdapter mDbHelper;
	private Cursor mCursor;

	private EditText searchField;
	private Button searchButton;

	private Button tabCompanies;
	private Button tabDial;
	private Button tabRecent;
	private Button tabSettings;

	private ImageButton headerHelpButton;
	private ImageButton headerSearchButton;

	/**
	 * Rebuilt by every MyCursorAdapter constructor, so it indexes the cursor of the most recently
	 * created adapter.
	 */
	private AlphabetIndexer alphaIndexer;

	private static final String[] from = { "name" };
	private static final int[] to = { R.id.text1 };
	private static final int DIALOG_HELP = 0;
	private static final int DIALOG_ACTIVE_CALL = 1;
	/**
	 * Position of the last tapped company, or -1 before any tap; fillList uses it to scroll back
	 * to that row.
	 */
	private int currentRow = -1;

	private BroadcastReceiver receiverCompany = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "CompanyListService broadcast received");
			String action = intent.getAction();
			Bundle extras = intent.getExtras();
			// Only the company list action with extras is acted on; the other actions registered
			// in onResume pass through without effect. A false "list_success" leaves the failure
			// toast text.
			if (action.equals("com.dordarix.companylistservice") && extras != null) {
				boolean success = extras.getBoolean("list_success");
				clearNotification();
				fillList(null);
				String message = context.getString(R.string.broadcast_toast_failed);
				if (success) {
					message = context.getString(R.string.broadcast_toast_success);
				}
				Toast t = Toast.makeText(context, message, Toast.LENGTH_SHORT);
				t.show();
				
				// Removing the sticky broadcast keeps it from being delivered again the next time
				// onResume registers the receiver.
				removeStickyBroadcast(intent);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		mDbHelper = new DbAdapter(this);

		mAppPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mEditor = mAppPreferences.edit();

		searchField = (EditText) findViewById(R.id.SearchBox);
		// Every text change reloads the list through mTextWatcher.
		searchField.addTextChangedListener(mTextWatcher);

		searchButton = (Button) findViewById(R.id.SearchButton);
		searchButton.setOnClickListener(this);
		searchButton.setBackgroundResource(R.drawable.ic_menu_search);

		tabCompanies = (Button) findViewById(R.id.ButtonSearch);
		// The companies tab is styled as current and made non-clickable, since it stands for this
		// screen.
		Drawable img = getResources().getDrawable(R.drawable.tab_search_selected);
		tabCompanies.setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);
		tabCompanies.setBackgroundResource(R.drawable.tab_button_current);
		tabCompanies.setTextColor(Color.WHITE);
		tabCompanies.setFocusable(false);
		tabCompanies.setClickable(false);

		// tabDial gets no listener here; checkIfCallIsActive sets one on every resume, depending
		// on whether a call is running.
		tabDial = (Button) findViewById(R.id.ButtonDial);
		tabRecent = (Button) findViewById(R.id.ButtonRecent);
		tabRecent.setOnClickListener(this);
		tabSettings = (Button) findViewById(R.id.ButtonSettings);
		tabSettings.setOnClickListener(this);

		headerHelpButton = (ImageButton) findViewById(R.id.HeaderButtonHelp);
		headerHelpButton.setOnClickListener(this);
		headerSearchButton = (ImageButton) findViewById(R.id.HeaderButtonSearch);
		headerSearchButton.setVisibility(View.GONE);

		// Touching the list hides the soft keyboard of the search field.
		getListView().setOnTouchListener(listTouchListener);
		
		if(DordarixAPI.SHOW_ADS) {
			setupAdwhirl();
		}
	}

	@Override
	protected void onResume() {
		mDbHelper.open();
		// The empty-table import runs before fillList so the first list already shows the imported
		// companies.
		checkDatabase();
		fillList(null);
		checkIfCallIsActive();

		IntentFilter i = new IntentFilter();
		i.addAction("com.dordarix.companylistservice");
		i.addAction("/api/call/status");
		i.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		// Registered here and unregistered in onPause, so broadcasts are only handled while this
		// screen is in the foreground.
		registerReceiver(receiverCompany, i);
		
		super.onResume();
	}

	private void checkDatabase() {
		Cursor data = null;
		try {
			data = mDbHelper.fetchAllCompanies();
			startManagingCursor(data);
			// An empty company table triggers importDB; an SQLException or an IOException from the
			// import is only logged.
			if (data.getCount() == 0) {
				Log.d(TAG, "Company Database is empty. Importing pre-packaged db.");
				mDbHelper.importDB();
			}

		} catch (SQLException e) {
			Log.e(TAG, e.toString());
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		} finally {
			if (data != null) {
				stopManagingCursor(data);
				data.close();
			}
		}
	}

	@Override
	protected void onPause() {
		mDbHelper.close();
		unregisterReceiver(receiverCompany);
		super.onPause();
	}

	/**
	 * Any non-empty text in the search field overrides the filter argument, and null with an empty
	 * field loads all companies. For example, fillList(null) while the field holds "bank" still
	 * searches for "bank".
	 */
	private void fillList(String filter) {

		Cursor old = mCursor;
		String searchString = searchField.getText().toString();
		if (searchString.length() > 0) {
			filter = searchString;
		}

		if (filter != null) {
			try {
				mCursor = mDbHelper.searchCompanies(filter);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		} else {
			try {
				mCursor = mDbHelper.fetchAllCompanies();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}

		// If the query threw, mCursor still holds the previous cursor, which may be null on the
		// first call.
		if (mCursor != null) {
			startManagingCursor(mCursor);

			// Restore the previously selected row if it still exists
			if (mCursor.moveToPosition(currentRow)) {
				setListAdapter(new MyCursorAdapter(this, R.layout.row, mCursor, from, to));
				if (currentRow != -1) {
					getListView().setSelection(currentRow);
				}

				// Otherwise start at the top
			} else if (mCursor.moveToFirst()) {
				setListAdapter(new MyCursorAdapter(this, R.layout.row, mCursor, from, to));

				// No results
			} else {
				// The adapter is still set for an empty result, so the list shows no rows rather
				// than the previous ones.
				setListAdapter(new MyCursorAdapter(this, R.layout.row, mCursor, from, to));
			}
		}
		// The cursor that this one replaces is released.
		if (old != null && old != mCursor) {
			stopManagingCursor(old);
			old.close();
		}
	}

	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			int icon = R.drawable.ic_menu_search;
			String filter = null;
			// With text present the button shows the clear icon, and tapping it empties the field,
			// which runs this method again and reloads all companies.
			if (searchField.getText().toString().length() > 0) {
				icon = R.drawable.ic_menu_close_clear_cancel;
				filter = s.toString();
			}
			fillList(filter);
			searchButton.setBackgroundDrawable(getResources().getDrawable(icon));
		}
	};

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// If call is already active, show dialog
		if (isServiceRunning("com.dordarix.CallService")) {
			showDialog(DIALOG_ACTIVE_CALL);
		} else {
			// The position maps directly to a cursor row because the adapter wraps mCursor.
			mCursor.moveToPosition(position);
			currentRow = position;

			int owner = mCursor.getInt(mCursor.getColumnIndex("id"));
			String name = mCursor.getString(mCursor.getColumnIndex("name"));
			String keywords = mCursor.getString(mCursor.getColumnIndex("keywords"));

			mEditor.putString("adwhirl_keyword", keywords);
			// commit() writes the keywords synchronously before any new activity starts.
			mEditor.commit();

			Log.d(TAG, "Selected company " + name + ", row " + String.valueOf(position) + " ID: " + String.valueOf(owner));

			try {
				Cursor phone = mDbHelper.fetchPhoneNumberByOwner(owner);
				startManagingCursor(phone);
				// A company with no numbers does nothing, more than one opens the number picker,
				// and exactly one goes straight to the dialer.
				if (phone.getCount() > 0) {
					// Start new activity to choose phone number if company has
					// more
					// than 1 phone number
					if (phone.getCount() > 1) {
						Intent i = new Intent(this, CompanyDetailsActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.putExtra("id", owner);
						i.putExtra("name", name);
						startActivity(i);

					} else {
						String number = phone.getString(phone.getColumnIndex("number"));
						String description = phone.getString(phone.getColumnIndex("description"));
						Intent i = new Intent(this, DialActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.putExtra("number", number);
						i.putExtra("name", name);
						i.putExtra("company_id", owner);
						i.putExtra("description", description);
						startActivity(i);
					}
				}
			} catch (SQLException e) {
				// ignore database errors
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Search button
		if (searchButton.equals(v)) {
			if (searchField.getText().toString().length() > 0) {
				searchField.setText("");
			}

			// Dial tab
		} else if (tabDial.equals(v)) {
			Intent i = new Intent(this, DialActivity.class);
			startActivity(i);

			// Recent tab
		} else if (tabRecent.equals(v)) {
			Intent i = new Intent(this, RecentCallsActivity.class);
			startActivity(i);

			// Settings tab
		} else if (tabSettings.equals(v)) {
			Intent i = new Intent(this, SettingsActivity.class);
			startActivity(i);

			// Help button
		} else if (v.equals(headerHelpButton)) {
			showDialog(DIALOG_HELP);
		}
	}

	private View.OnTouchListener listTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Returning true when the keyboard was actually hidden consumes that touch, so the
			// list does not react to it.
			return imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {

		case DIALOG_HELP:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.help_title)
					.setNeutralButton(R.string.okay, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).setMessage(R.string.help_search).create();
			return dialog;
		case DIALOG_ACTIVE_CALL:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.dial_error_title)
					.setPositiveButton(R.string.tab_call, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							goToCurrentCall();
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).setMessage(R.string.dial_already_running).create();
			return dialog;
		default:
			break;
		}
		return null;
	}

	private void clearNotification() {
		NotificationManager mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The notification is kept while the "list_running" preference, false by default, says the
		// list service is still working.
		boolean mCompanyServiceRunning = mAppPreferences.getBoolean("list_running", false);
		if (!mCompanyServiceRunning) {
			mManager.cancel(CompanyListService.NOTIFICATION_ID);
		}
	}

	private void checkIfCallIsActive() {
		// Checked on every resume: while CallService runs, the dial tab is relabelled as a call
		// tab that opens the current call.
		if (isServiceRunning("com.dordarix.CallService")) {
			tabDial.setText(R.string.tab_call);
			tabDial.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goToCurrentCall();
				}
			});

		} else {
			tabDial.setText(R.string.tab_dial);
			tabDial.setOnClickListener(this);
		}
	}

	private void goToCurrentCall() {
		Cursor recentCursor = null;
		// Stays -1 when there are no call rows or the query throws, and CallActivity still starts
		// with that value. Otherwise it holds the _id of the first row of fetchAllCalls.
		long id = -1;

		try {
			recentCursor = mDbHelper.fetchAllCalls();
			startManagingCursor(recentCursor);

			if (recentCursor.moveToFirst()) {
				id = recentCursor.getLong(recentCursor.getColumnIndex("_id"));
			}
		} catch (Exception e) {

		} finally {
			if (recentCursor != null) {
				stopManagingCursor(recentCursor);
				recentCursor.close();
			}
		}
		Intent i = new Intent(this, CallActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP reuses a CallActivity already in the task and removes the
		// activities above it.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("_id", id);
		startActivity(i);
	}

	private boolean isServiceRunning(String fullClassName) {
		ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		// Integer.MAX_VALUE returns all running services, which are matched by exact class name.
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);

		for (int i = 0; i < services.size(); i++) {
			if (fullClassName.equals(services.get(i).service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gives the list fast-scroll sections from the first letter of "name". Section 0 is the space
	 * and 1 to 26 are A to Z, so getPositionForSection(2) finds the first row starting with B.
	 * AlphabetIndexer assumes the cursor is sorted by that column.
	 */
	class MyCursorAdapter extends SimpleCursorAdapter implements SectionIndexer {

	    public MyCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
	        super(context, layout, c, from, to);
	        alphaIndexer = new AlphabetIndexer(c, mCursor.getColumnIndex("name"), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
	    }

	    public int getPositionForSection(int section) {
	        return alphaIndexer.getPositionForSection(section);
	    }

	    public int getSectionForPosition(int position) {
	        return alphaIndexer.getSectionForPosition(position);
	    }

	    public Object[] getSections() {
	        return alphaIndexer.getSections();
	    }       

	}
	
	private void setupAdwhirl() {
		// Build.VERSION.SDK is a string of the API level; the ad layout is only added above level
		// 3, at index 0 so it sits at the top of SearchMain.
		if(Integer.valueOf(Build.VERSION.SDK) > 3) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.SearchMain);
			AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, "YOUR_ADWHIRL_KEY");
			RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layout.addView(adWhirlLayout, 0, adWhirlLayoutParams);
			layout.invalidate();	       
		}
	}
}
