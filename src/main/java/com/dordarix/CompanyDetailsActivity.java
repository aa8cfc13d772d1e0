/*
 * Shows one company's phone numbers as a two-line list of description and number, for the company
 * given by the "id" and "name" extras. Tapping a row hands that number, its description, the
 * company name and the id to DialActivity, then closes this screen. Each resume reopens the
 * database, first checks for a running call, and only then loads the list. The call check opens
 * CallActivity when CallService is running and a call row exists, and otherwise cancels the call
 * notification. Pausing closes the database.
 */
package com.dordarix;

import android.app.ActivityManager;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.util.List;

public class CompanyDetailsActivity extends ListActivity {

	private static final String TAG = "DordaRix.CompanyDetails";
	/**
	 * Stays -1 when the starting intent carries no extras, and onResume then skips loading the
	 * list.
	 */
	private int mId = -1;
	private String mName;
	private DbAdapter mDbHelper;
	private Cursor mCursor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.details);
		setTitle(R.string.number_select_message);

		mDbHelper = new DbAdapter(this);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mId = extras.getInt("id");
			mName = extras.getString("name");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mDbHelper.open();
		checkIfCallIsActive();

		if (mId != -1) {
			fillList();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mDbHelper.close();
	}

	private void fillList() {
		// The cursor of the previous resume is released.
		if (mCursor != null) {
			stopManagingCursor(mCursor);
			mCursor.close();
		}
		try {
			mCursor = mDbHelper.fetchPhoneNumberByOwner(mId);
			String[] from = new String[] { "description", "number" };
			int[] to = new int[] { android.R.id.text1, android.R.id.text2 };

			startManagingCursor(mCursor);
			// The adapter is only set when the query returned at least one row.
			if (mCursor.moveToFirst()) {
				SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.simple_list_item_2, mCursor, from, to);
				setListAdapter(adapter);
			}

		} catch (Exception e) {
			Log.e("DordaRix.CompanyDetails onResume", e.toString());
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The list position equals the cursor row because the adapter wraps this same cursor;
		// finish() removes this picker so going back from the dialer skips it.
		if (mCursor.moveToPosition(position)) {
			String number = mCursor.getString(mCursor.getColumnIndex("number"));
			String description = mCursor.getString(mCursor.getColumnIndex("description"));
			Intent i = new Intent(this, DialActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("number", number);
			i.putExtra("name", mName);
			i.putExtra("company_id", mId);
			i.putExtra("description", description);
			startActivity(i);
			finish();
		}

		super.onListItemClick(l, v, position, id);
	}

	private void checkIfCallIsActive() {
		Cursor recentCursor = null;

		// Stays -1 if there are no call rows or the query throws; otherwise it is the _id of the
		// first row.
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

		// Both conditions are needed: a running service without a call row, or a row without the
		// service, clears the notification instead.
		if (isServiceRunning("com.dordarix.CallService") && id != -1) {
			Intent i = new Intent(this, CallActivity.class);
			i.putExtra("_id", id);
			startActivity(i);
		} else {
			NotificationManager mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mManager.cancel(CallService.NOTIFICATION_ID);
		}
	}

	private boolean isServiceRunning(String fullClassName) {
		ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		// Integer.MAX_VALUE puts no limit on how many running services are returned, so every one
		// is compared by exact class name.
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);

		for (int i = 0; i < services.size(); i++) {
			if (fullClassName.equals(services.get(i).service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
