/*
 * Robolectric tests of the settings screen, each run against a new local directory server whose
 * URL is saved as the app's server setting before anything launches. Each test drives the app
 * through Phone's launch, tap, type and back, then checks the screen text, shared preferences,
 * company database, notification and broadcast that result. Some tests stop the server first to
 * check the failure paths: an incomplete sync and a failed sign-in.
 */
package com.dordarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import directory.DirectoryServer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Phone phone = new Phone();
	private DirectoryServer server;

	@Before
	public void startServer() throws Exception {
		server = new DirectoryServer();
		// The server listens on a port picked when it starts, so the setting must be written
		// before launch for the app to reach this server.
		phone.prefs().edit().putString(DordarixAPI.SERVER_SETTING, server.url()).commit();
	}

	@After
	public void stopServer() {
		// Runs after every test, including those that already stopped the server, so its port is
		// closed before the next test starts another.
		server.stop();
	}

	private void openSettings() {
		phone.launch();
		phone.tap("Settings");
	}

	/**
	 * Returns names in the order fetchAllCompanies gives them; the list check in the refresh test
	 * depends on that order.
	 */
	private List<String> names() {
		Cursor companies = new DbAdapter(phone.app).open().fetchAllCompanies();
		List<String> names = new java.util.ArrayList<>();
		while (companies.moveToNext()) {
			names.add(companies.getString(companies.getColumnIndex("name")));
		}
		return names;
	}

	@Test
	public void theFiguresShowTheCountLastSyncAndChanges() {
		// The counts are seeded straight into the preferences, so the figures show without any
		// sync having run.
		phone.prefs().edit().putLong("last_run", 1000).putInt("new_count", 2).putInt("deleted_count", 3).commit();
		openSettings();
		String screen = phone.screen();
		assertTrue(screen, screen.contains("Companies:  4\nLast update: "));
		assertTrue(screen, screen.contains("\n2  new  3  deleted\n"));
		// With both counts at zero, leaving and reopening Settings makes it read the preferences
		// again and show "No changes" instead of the counts.
		phone.prefs().edit().putInt("new_count", 0).putInt("deleted_count", 0).commit();
		phone.back();
		phone.tap("Settings");
		phone.assertShows("No changes");
	}

	@Test
	public void refreshSyncsTheListFromTheServer() {
		openSettings();
		phone.tap("Refresh Company List");
		phone.assertShows("toast: " + phone.app.getString(R.string.broadcast_toast_success),
				"Companies:  4", "1  new  1  updated  1  deleted", "[Refresh Company List]");
		assertEquals(List.of("Air Maple", "Bright Bank", "Northern Air", "Telco Mobile"), names());
		DbAdapter db = new DbAdapter(phone.app).open();
		assertEquals(0, db.fetchPhoneNumberByOwner(5).getCount());
		Cursor numbers = db.fetchPhoneNumberByOwner(2);
		assertEquals(2, numbers.getCount());
		assertEquals("18005550222", numbers.getString(numbers.getColumnIndex("number")));
		assertEquals(3, db.fetchPhoneNumberByOwner(1).getCount());
		assertEquals(1, db.fetchPhoneNumberByOwner(6).getCount());
		// Closed Travel is deactivated and was never stored: it is skipped
		assertEquals(0, db.fetchCompanyById(7).getCount());
		// The stored day uses the server's yyyy-MM-dd form, so the next sync can send it as since,
		// and the server keeps only entries updated on or after it.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), phone.prefs().getString("since", null));

		// The next sync asks for the changes since today: there are none
		phone.tap("Refresh Company List");
		phone.assertShows("No changes");
		assertEquals(4, names().size());
	}

	@Test
	public void aSyncWithoutTheServerEndsIncomplete() {
		server.stop();
		// Starts the sync service directly, with no screen open; settle lets its queued work
		// finish before the checks.
		phone.app.startService(new Intent(phone.app, CompanyListService.class));
		phone.settle();
		NotificationManager manager = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(CompanyListService.NOTIFICATION_ID);
		assertEquals(phone.app.getString(R.string.notif_incomplete_title), notification.extras.getCharSequence(Notification.EXTRA_TITLE));
		// The default is true, so reading false proves the failed sync wrote false.
		assertFalse(phone.prefs().getBoolean("list_success", true));
		// The next sync asks again for the changes that this one missed
		assertNull(phone.prefs().getString("since", null));
		Intent broadcast = shadowOf(phone.app).getBroadcastIntents().get(0);
		assertEquals("com.dordarix.companylistservice", broadcast.getAction());
		assertFalse(broadcast.getBooleanExtra("list_success", true));
		assertTrue(phone.services.isEmpty());
	}

	@Test
	public void signInShowsTheNameAndTappingItSignsOut() {
		openSettings();
		phone.tap("Log in");
		assertEquals(LoginSignup.class, phone.top().getClass());
		// Fields 1, 2 and 3 take name, email and password; with no password yet the server answers
		// 401, so the screen stays put and shows the login_empty toast.
		phone.type(1, "Ann");
		phone.type(2, "ann@example.com");
		phone.tap("Log in");
		phone.assertShows("toast: " + phone.app.getString(R.string.login_empty));
		phone.type(3, "secret");
		phone.tap("Log in");
		assertEquals(SettingsActivity.class, phone.top().getClass());
		phone.assertShows("Logged in as Ann (tap to log out)");
		assertEquals("Ann", phone.prefs().getString("name", null));
		// 36 is the length of a UUID's text form, which is what the server hands out as
		// user_token.
		assertEquals(36, phone.prefs().getString("user_token", "").length());

		phone.tap("Logged in as Ann (tap to log out)");
		phone.assertShows("[Log in]", "toast: " + phone.app.getString(R.string.settings_logged_out));
		assertFalse(phone.prefs().contains("name"));
		assertFalse(phone.prefs().contains("user_token"));
	}

	@Test
	public void aFailedSignInStoresNothing() {
		// Stopped before Settings opens, so the login request cannot connect; the screen must stay
		// on LoginSignup and no token may be saved.
		server.stop();
		openSettings();
		phone.tap("Log in");
		phone.type(2, "ann@example.com");
		phone.type(3, "secret");
		phone.tap("Log in");
		phone.assertShows("toast: " + phone.app.getString(R.string.login_failed));
		assertEquals(LoginSignup.class, phone.top().getClass());
		assertNull(phone.prefs().getString("user_token", null));
	}
}
