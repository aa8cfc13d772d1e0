/*
 * Drives the dialling flow end to end on the simulated phone. It covers dialling from the search
 * list, holding and ending a call, a refused empty number, the ways back into a running call, and
 * the call screen opened with no call. Each test starts from the launcher screen through Phone and
 * taps by visible text. It then checks the call rows through a fresh DbAdapter, the services Phone
 * keeps, the intents handed on, and the call notification.
 */
package com.dordarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CursorAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

	private final Phone phone = new Phone();

	private Notification callNotification() {
		NotificationManager manager = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(CallService.NOTIFICATION_ID);
	}

	/**
	 * Opens a new adapter on each use and returns every call row. The tests read the first row,
	 * which with a single call is the one just dialled.
	 */
	private Cursor newestCall() {
		return new DbAdapter(phone.app).open().fetchAllCalls();
	}

	/** Picks Northern Air and dials its one number. */
	private void dialNorthernAir() {
		phone.launch();
		phone.tap("Northern Air");
		phone.tap("Dial");
	}

	@Test
	public void dialRecordsTheCallRunsTheServiceAndShowsTheCall() {
		dialNorthernAir();
		Cursor call = newestCall();
		assertTrue(call.moveToFirst());
		long id = call.getLong(0);
		assertEquals(2, call.getInt(call.getColumnIndex("company_id")));
		assertEquals("18005550201", call.getString(call.getColumnIndex("company_number")));
		assertEquals("Bookings", call.getString(call.getColumnIndex("description")));
		assertTrue(call.isNull(call.getColumnIndex("end_timestamp")));

		assertTrue(phone.services.containsKey(CallService.class.getName()));
		// Read before any assertShows, since reading the screen empties handedOn.
		Intent phoneCall = phone.handedOn.get(0);
		assertEquals(Intent.ACTION_CALL, phoneCall.getAction());
		assertEquals("tel:18005550201", phoneCall.getDataString());
		Intent tap = shadowOf(callNotification().contentIntent).getSavedIntent();
		assertEquals(CallActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(id, tap.getLongExtra("_id", -1));
		assertTrue((callNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);

		assertEquals(CallActivity.class, phone.top().getClass());
		assertEquals(id, phone.top().getIntent().getLongExtra("_id", -1));
		// The status reads "Call In Progress" because settle starts the call service, which writes
		// that status, before it opens the call screen, which reads it in onResume.
		phone.assertShows("Northern Air", "18005550201", "Call In Progress");
	}

	@Test
	public void holdAndEndWriteTheDurationsAndRecentCallsRedialsIt() {
		dialNorthernAir();
		phone.tap("Hold");
		phone.assertShows("On Hold");
		// Worked numbers: Hold at 0 s starts the hold. Hold at 65 s ends it, and 65000 ms added to
		// "0:00" gives "1:05". End at 95 s records the time since dialling as "1:35".
		phone.waitSeconds(65);
		phone.tap("Hold");
		phone.assertShows("Call In Progress");
		phone.waitSeconds(30);
		phone.tap("End");

		Cursor call = newestCall();
		assertTrue(call.moveToFirst());
		assertEquals("1:35", call.getString(call.getColumnIndex("call_duration")));
		assertEquals("1:05", call.getString(call.getColumnIndex("hold_duration")));
		assertEquals("Call Ended", call.getString(call.getColumnIndex("status")));
		assertFalse(call.isNull(call.getColumnIndex("end_timestamp")));
		// End stops the service, whose onDestroy cancels the notification, and finishes the call
		// screen. The dial screen had already finished, so the search list is left on top.
		assertTrue(phone.services.isEmpty());
		assertNull(callNotification());
		assertEquals(CompanySearchActivity.class, phone.top().getClass());

		phone.tap("Recent");
		// A Recent row joins name, description, call duration and hold duration with "|".
		phone.assertShows("Ad: airline charter", "  - Northern Air|Bookings|1:35|1:05");
		Cursor shown = ((CursorAdapter) ((ListActivity) phone.top()).getListAdapter()).getCursor();
		phone.tap("Northern Air");
		assertEquals(DialActivity.class, phone.top().getClass());
		assertEquals("18005550201", phone.top().getIntent().getStringExtra("number"));
		assertEquals(2, phone.top().getIntent().getIntExtra("company_id", 0));
		phone.assertShows("Northern Air", "Bookings", "[field 1: 18005550201]");
		// Back on the list, the new query's cursor takes the place of the one shown before
		phone.back();
		phone.assertShows("  - Northern Air|Bookings|1:35|1:05");
		assertTrue(shown.isClosed());
	}

	@Test
	public void theDialTabStartsEmptyAndAnEmptyNumberIsRefused() {
		phone.launch();
		phone.tap("Dial");
		phone.assertShows("[field 1: ]");
		phone.tap("Dial");
		phone.assertShows("toast: " + phone.app.getString(R.string.dial_empty));
		assertEquals(DialActivity.class, phone.top().getClass());
		assertEquals(0, newestCall().getCount());
	}

	@Test
	public void whileACallRunsTheScreensLeadToIt() {
		dialNorthernAir();
		long id = phone.top().getIntent().getLongExtra("_id", -1);
		phone.back();
		// While a call runs, the search screen shows a Call button. Picking another company brings
		// up a dialog instead of dialling, and its Call button returns to the same call row.
		phone.assertShows("[Call]");
		phone.tap("Air Maple");
		phone.assertShows("dialog:", phone.app.getString(R.string.dial_already_running));
		phone.tap("Call");
		assertEquals(CallActivity.class, phone.top().getClass());
		assertEquals(id, phone.top().getIntent().getLongExtra("_id", -1));
		phone.back();

		phone.tap("Recent");
		phone.tap("Call");
		assertEquals(id, phone.top().getIntent().getLongExtra("_id", -1));
		phone.back();
		phone.tap("Settings");
		phone.tap("Call");
		assertEquals(id, phone.top().getIntent().getLongExtra("_id", -1));
		phone.back();

		// Phone.open does not settle, so settle is needed to carry out the details screen's move
		// to the running call.
		phone.open(new Intent(phone.app, CompanyDetailsActivity.class).putExtra("id", 1).putExtra("name", "Air Maple"));
		phone.settle();
		assertEquals(CallActivity.class, phone.top().getClass());
		assertEquals(id, phone.top().getIntent().getLongExtra("_id", -1));
	}

	@Test
	public void theCallScreenClosesWithoutACall() {
		// setup runs through onResume, where showCall finds no row for -1 and finishes.
		CallActivity call = Robolectric.buildActivity(CallActivity.class, new Intent().putExtra("_id", -1L)).setup().get();
		assertTrue(call.isFinishing());
	}
}
