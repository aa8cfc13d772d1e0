package com.dordarix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

/**
 * Runs for as long as a call does: it posts the ongoing call notification and hands the call's
 * number to the phone. Started with the call's row as the long extra "_id".
 */
public class CallService extends Service {

	private static final String TAG = "DordaRix.CallService";

	// Id of the call notification; CompanyDetailsActivity cancels the same id
	public static final int NOTIFICATION_ID = 18970554;

	private DbAdapter mDbHelper;

	@Override
	public void onCreate() {
		super.onCreate();
		mDbHelper = new DbAdapter(this);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// -1 when the extra is absent.
		long rowId = intent.getLongExtra(DbAdapter.KEY_ROWID, -1);

		mDbHelper.open();
		Cursor call = mDbHelper.fetchCall(rowId);
		String number = call.getString(call.getColumnIndex(DbAdapter.KEY_COMPANY_NUMBER));
		call.close();
		// CallActivity reads this status for its status line.
		mDbHelper.updateCallStatus(rowId, "Call In Progress", false);
		// Closed before dialing; the service keeps no database open while the call runs.
		mDbHelper.close();
		Log.d(TAG, "Calling " + number);

		// Tapping the notification returns to the call screen
		Intent contentIntent = new Intent(this, CallActivity.class);
		contentIntent.putExtra(DbAdapter.KEY_ROWID, rowId);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent for this request code, so a tap
		// always carries this call's row id.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, contentIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		Notification notification = new Notification(R.drawable.stat_icon, null, System.currentTimeMillis());
		notification.setLatestEventInfo(this, getString(R.string.call_notif_title), number, pendingIntent);
		// An ongoing notification cannot be swiped away; onDestroy cancels it.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFICATION_ID, notification);

		// Hand the number to the phone
		Intent phone = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
		// Starting an activity from a Service context needs a new task.
		phone.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(phone);
	}

	@Override
	public void onDestroy() {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(NOTIFICATION_ID);
		super.onDestroy();
	}

	/**
	 * This is a started service only; returning null means clients cannot bind to it.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
