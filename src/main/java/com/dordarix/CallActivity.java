package com.dordarix;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

/**
 * DordaRix Call
 * 
 * Shows the call given as the long extra "_id" with its company, number and status. Hold starts
 * and stops the time on hold; End ends the call and stops the call service.
 * 
 */
public class CallActivity extends Activity implements OnClickListener {

	private DbAdapter mDbHelper;
	/**
	 * -1 when no call was given; there is then nothing to show and the screen closes.
	 */
	private long mRowId = -1;

	private TextView mName;
	private TextView mNumber;
	private TextView mStatus;
	private Button mHoldButton;
	private Button mEndButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call);

		mDbHelper = new DbAdapter(this);
		mRowId = getIntent().getLongExtra(DbAdapter.KEY_ROWID, -1);

		mName = (TextView) findViewById(R.id.CallName);
		mNumber = (TextView) findViewById(R.id.CallNumber);
		mStatus = (TextView) findViewById(R.id.CallStatus);
		mHoldButton = (Button) findViewById(R.id.CallHoldButton);
		mHoldButton.setOnClickListener(this);
		mEndButton = (Button) findViewById(R.id.CallEndButton);
		mEndButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Opened on every resume and closed on every pause, so showCall and onClick always run
		// against an open database.
		mDbHelper.open();
		// The row is read again on each resume, so the status written by CallService shows when
		// the screen comes back.
		showCall();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mDbHelper.close();
	}

	/** Shows the call's name, number and status, or closes the screen when there is no such call. */
	private void showCall() {
		Cursor call = mDbHelper.fetchCall(mRowId);
		// No row, as for the -1 default, means there is nothing to show, so the screen finishes on
		// its first resume.
		if (call.getCount() == 0) {
			call.close();
			finish();
			return;
		}
		mName.setText(call.getString(call.getColumnIndex(DbAdapter.KEY_NAME)));
		mNumber.setText(call.getString(call.getColumnIndex(DbAdapter.KEY_COMPANY_NUMBER)));
		mStatus.setText(call.getString(call.getColumnIndex(DbAdapter.KEY_CALL_STATUS)));
		call.close();
	}

	public void onClick(View v) {
		Cursor call = mDbHelper.fetchCall(mRowId);
		// Times come from SystemClock.elapsedRealtime(), the clock of the call's timestamp
		long now = SystemClock.elapsedRealtime();
		long start = call.getLong(call.getColumnIndex(DbAdapter.KEY_TIMESTAMP));
		long holdStart = call.getLong(call.getColumnIndex(DbAdapter.KEY_HOLD_TIMESTAMP));
		String[] held = call.getString(call.getColumnIndex(DbAdapter.KEY_HOLD_DURATION)).split(":");
		call.close();

		// A hold in progress ends on Hold or End, and its time is added to the time on hold
		if (holdStart > 0) {
			// The stored hold time is "m:ss". For example, "1:05" gives (1 * 60 + 5) * 1000 =
			// 65000 ms before this hold's time is added.
			long heldMillis = (Long.parseLong(held[0]) * 60 + Long.parseLong(held[1])) * 1000;
			mDbHelper.updateHoldDuration(mRowId, duration(heldMillis + now - holdStart));
			// 0 marks no hold in progress, which the holdStart > 0 test above relies on.
			mDbHelper.setCallHoldTimestamp(mRowId, 0);
			mDbHelper.updateCallStatus(mRowId, "Call In Progress", false);
		} else if (mHoldButton.equals(v)) {
			mDbHelper.setCallHoldTimestamp(mRowId, now);
			mDbHelper.updateCallStatus(mRowId, "On Hold", false);
		}

		// End during a hold has already closed that hold above, so its time counts. Call time runs
		// from the start, holds included: 65 s on hold plus 30 s gives "1:35".
		if (mEndButton.equals(v)) {
			mDbHelper.updateCallDuration(mRowId, duration(now - start));
			mDbHelper.updateCallStatus(mRowId, "Call Ended", true);
			// Stopping the service also cancels the call notification in its onDestroy.
			stopService(new Intent(this, CallService.class));
			finish();
		} else {
			showCall();
		}
	}

	/** Formats milliseconds as m:ss, for example 75000 as "1:15". */
	static String duration(long millis) {
		// Integer division drops part seconds (1999 gives "0:01"). Minutes are not capped: 3600000
		// gives "60:00".
		long seconds = millis / 1000;
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
