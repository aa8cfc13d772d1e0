/*
 * Tests DbAdapter against the database that Robolectric keeps for each test. It covers importing
 * the bundled database over the current one, a failing import, exporting a copy, which ended calls
 * count as completed, and the two ways of deleting phone numbers. Each test gets an adapter opened
 * before it runs.
 */
package com.dordarix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbAdapterTest {

	private DbAdapter db;

	@Before
	public void open() {
		// open returns the adapter itself, which lets the call be chained.
		db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
	}

	private long call(String name) {
		// Every call made here shares the token, timestamp 0, company 1, number "1" and a null
		// description; only the name differs.
		return db.createCall("token", 0, 1, "1", name, null, null, false, "0:00", "0:00", null, 0);
	}

	@Test
	public void importReplacesTheDatabaseWithTheBundleAndStaysOpen() throws Exception {
		db.createCompany(true, "u", "c", "", 99, "", "", "", "", false, "Extra", "1", "");
		// After the import, the company with id 99 is gone, yet the same adapter can still insert,
		// so importing leaves it open.
		db.importDB();
		Cursor companies = db.fetchAllCompanies();
		assertEquals(4, companies.getCount());
		assertEquals(0, db.fetchCompanyById(99).getCount());
		assertTrue(db.createCompany(true, "u", "c", "", 99, "", "", "", "", false, "Extra", "1", "") > 0);
	}

	@Test
	public void aFailedImportIsReported() {
		File data = RuntimeEnvironment.getApplication().getDatabasePath(DbAdapter.DATABASE_FILE_NAME);
		data.delete();
		// A directory in place of the database file makes the copy fail, and importDB must surface
		// that as an IOException.
		data.mkdir();
		assertThrows(IOException.class, db::importDB);
	}

	@Test
	public void exportCopiesTheDatabaseToExternalStorage() throws Exception {
		db.importDB();
		db.exportDB();
		File export = new File(Environment.getExternalStorageDirectory(), "lucy_export.db");
		File data = RuntimeEnvironment.getApplication().getDatabasePath(DbAdapter.DATABASE_FILE_NAME);
		assertArrayEquals(Files.readAllBytes(data.toPath()), Files.readAllBytes(export.toPath()));
	}

	@Test
	public void completedCallsAreTheTenNewestEndedOnes() {
		for (int i = 1; i <= 12; i++) {
			// Twelve ended calls plus one running call: only the ten newest ended calls come back,
			// newest first, and the null description reads as "".
			db.updateCallStatus(call("Call " + i), "Call Ended", true);
		}
		call("Running");
		Cursor calls = db.fetchAllCompletedCalls();
		assertEquals(10, calls.getCount());
		calls.moveToFirst();
		assertEquals("Call 12", calls.getString(calls.getColumnIndex("name")));
		assertEquals("", calls.getString(calls.getColumnIndex("description")));
		assertEquals(13, db.fetchAllCallsSorted(DbAdapter.KEY_ROWID, DbAdapter.ASCENDING).getCount());
	}

	@Test
	public void anIntDeletesAllNumbersOfTheOwnerAndALongOneRow() {
		long first = db.createPhoneNumber("", "u", 7, "c", "A", "Company", true, 1, 70, 0, "1");
		db.createPhoneNumber("", "u", 7, "c", "B", "Company", false, 2, 71, 0, "2");
		db.createPhoneNumber("", "u", 8, "c", "C", "Company", true, 1, 80, 0, "3");
		// first is a long, so the long overload deletes that one row. The later 7 is an int, so
		// the int overload deletes every number owned by 7 and leaves owner 8's number.
		db.deletePhoneNumber(first);
		assertEquals(1, db.fetchPhoneNumberByOwner(7).getCount());
		db.deletePhoneNumber(7);
		assertEquals(0, db.fetchPhoneNumberByOwner(7).getCount());
		assertEquals(1, db.fetchPhoneNumberByOwner(8).getCount());
	}
}
