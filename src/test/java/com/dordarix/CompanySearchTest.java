/*
 * Checks the company search screen on the simulated phone. It covers the first launch's data
 * import, the A-to-Z list of active companies with its section index and ad layout, and the word
 * search with its clear button. It also checks where picking a company leads, depending on how
 * many numbers it has, and the header tabs with their help dialogs.
 */
package com.dordarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.adwhirl.AdWhirlLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompanySearchTest {

	private final Phone phone = new Phone();

	@Test
	public void firstLaunchImportsTheBundleAndListsActiveCompaniesAtoZ() {
		CompanySearchActivity search = (CompanySearchActivity) phone.launch();
		phone.assertShows("  - Air Maple", "  - Bright Bank", "  - Northern Air", "  - Rapid Cable");
		ListView list = search.getListView();
		assertEquals(4, list.getCount());
		// A letter's section is its offset from 'A' plus one, so 'N' gives 14. The indexer places
		// that section at position 2, the third of the four rows.
		assertEquals(2, ((SectionIndexer) list.getAdapter()).getPositionForSection("N".charAt(0) - 'A' + 1));
		// The ad layout sits as the first child of the screen's main layout, above the list.
		assertTrue(((LinearLayout) search.findViewById(R.id.SearchMain)).getChildAt(0) instanceof AdWhirlLayout);
	}

	@Test
	public void searchMatchesTheFirstOrALaterWordOfActiveCompaniesAndTheButtonClearsIt() {
		CompanySearchActivity search = (CompanySearchActivity) phone.launch();
		Button button = (Button) search.findViewById(R.id.SearchButton);
		Cursor all = ((CursorAdapter) search.getListAdapter()).getCursor();
		// Field 1 is the search box. Typing settles, so the filtered query has already run before
		// the checks.
		phone.type(1, "air");
		// Each keystroke's cursor takes the place of the one before
		assertTrue(all.isClosed());
		// Old Air Freight is inactive: its later word matches, yet it stays hidden
		assertEquals(2, search.getListView().getCount());
		phone.assertShows("  - Air Maple", "  - Northern Air");
		// While the box holds text, the button shows the clear icon. Tapping it by its id name
		// empties the box, restores all four rows and brings back the search icon.
		assertEquals(R.drawable.ic_menu_close_clear_cancel, shadowOf(button.getBackground()).getCreatedFromResId());
		phone.tap("SearchButton");
		assertEquals("", search.<android.widget.EditText>findViewById(R.id.SearchBox).getText().toString());
		assertEquals(4, search.getListView().getCount());
		assertEquals(R.drawable.ic_menu_search, shadowOf(button.getBackground()).getCreatedFromResId());
	}

	@Test
	public void pickingACompanyDialsItsOneNumberListsSeveralAndIgnoresNone() {
		phone.launch();
		phone.tap("Northern Air");
		DialActivity dial = (DialActivity) phone.top();
		assertEquals("18005550201", dial.getIntent().getStringExtra("number"));
		assertEquals("Northern Air", dial.getIntent().getStringExtra("name"));
		assertEquals(2, dial.getIntent().getIntExtra("company_id", 0));
		assertEquals("Bookings", dial.getIntent().getStringExtra("description"));
		// Picking a company also stores an ad keyword in the default preferences.
		assertEquals("airline charter", phone.prefs().getString("adwhirl_keyword", null));
		phone.back();
		phone.tap("Air Maple");
		assertEquals(CompanyDetailsActivity.class, phone.top().getClass());
		// A company with several numbers opens a details list, where each row reads description,
		// then number.
		phone.assertShows("  - Reservations|18005550101", "  - Baggage|18005550102", "  - Customer Relations|18005550103");
		phone.tap("Baggage");
		assertEquals(DialActivity.class, phone.top().getClass());
		assertEquals("18005550102", phone.top().getIntent().getStringExtra("number"));
		assertEquals(1, phone.top().getIntent().getIntExtra("company_id", 0));
		phone.back();
		// Back from the dial screen lands on the search list, so the details screen had already
		// closed when it dialled.
		assertEquals(CompanySearchActivity.class, phone.top().getClass());
		phone.tap("Bright Bank");
		assertEquals(CompanySearchActivity.class, phone.top().getClass());
		// A company with no numbers opens nothing, and the stack still holds only the search
		// screen.
		assertEquals(1, phone.stack.size());
	}

	@Test
	public void tabsMoveBetweenTheScreensAndEachHasItsHelp() {
		phone.launch();
		phone.tap("HeaderButtonHelp");
		phone.assertShows("dialog:", phone.app.getString(R.string.help_search));
		// OK closes each help dialog, so the next tap reaches the screen rather than the dialog.
		phone.tap("OK");
		phone.tap("Recent");
		assertEquals(RecentCallsActivity.class, phone.top().getClass());
		phone.tap("HeaderButtonHelp");
		phone.assertShows(phone.app.getString(R.string.help_recent));
		phone.tap("OK");
		phone.tap("Settings");
		assertEquals(SettingsActivity.class, phone.top().getClass());
		phone.tap("HeaderButtonHelp");
		phone.assertShows(phone.app.getString(R.string.help_settings));
		phone.tap("OK");
		phone.tap("Dial");
		assertEquals(DialActivity.class, phone.top().getClass());
		phone.back();
		phone.tap("HeaderButtonSearch");
		assertEquals(CompanySearchActivity.class, phone.top().getClass());
	}
}
