/*
 * Keeps a local SQLite store of companies, their phone numbers and call records, and copies the
 * whole database file in from a bundled resource or out to external storage. DatabaseHelper
 * creates the three tables and rebuilds them on a version change. Callers must call open() first,
 * because every query and write goes through the shared mDb handle that open() sets. Insert and
 * update methods map Java arguments onto table columns by position in the column arrays, storing
 * Booleans as 0 or 1. Fetch methods return Cursors that the caller owns, and some of them are
 * already moved to the first row.
 */
package com.dordarix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Database access helper class for companies, phone numbers and calls.
 * Defines the basic CRUD operations, and gives the ability to list all
 * companies as well as retrieve or modify a specific company.
 *
 */
public class DbAdapter {

    /**
     * SQLite's autoincrement key, used by every row-id method, such as fetchCompany, deleteCall
     * and updatePhoneNumber with a rowId. It is a separate column from KEY_ID, which holds an
     * integer id supplied by callers.
     */
    public static final String KEY_ROWID = "_id";
    
    public static final String KEY_OWNER_ID = "owner_id";
    public static final String KEY_ACTIVE = "active";
    public static final String KEY_CREATED = "created_at";
    public static final String KEY_COMPANY_NUMBER = "company_number";
    public static final String KEY_COMPANY_FIRST = "company_first";
    public static final String KEY_CUSTOMER_NUMBER = "customer_number";
    public static final String KEY_COMPANY_ID = "company_id";
    public static final String KEY_UPDATED = "updated_at";
    public static final String KEY_OVERRIDE_CID = "override_cid";
    public static final String KEY_IS_MAIN = "is_main";
    public static final String KEY_NUMBER = "number";
    public static final String KEY_CALL_TOKEN = "call_token";
    public static final String KEY_CALL_COUNT = "call_count";
    public static final String KEY_CALL_DURATION = "call_duration";
    public static final String KEY_HOLD_DURATION = "hold_duration";
    public static final String KEY_END_TIMESTAMP = "end_timestamp";
    public static final String KEY_KEYWORDS = "keywords";
    public static final String KEY_HOLD_TIMESTAMP = "hold_timestamp";
    public static final String KEY_NAME = "name";
    public static final String KEY_OWNER_TYPE = "owner_type";
    public static final String KEY_LOGO = "logo";
    public static final String KEY_TWITTER_HASHTAG = "twitter_hashtag";
    public static final String KEY_SECTOR_ID = "sector_id";
    public static final String KEY_ORDER = "order_key";
    public static final String KEY_ORDER_JSON = "order";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_ID = "id";
    public static final String KEY_CALL_STATUS = "status";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_POST_DIAL = "post_dial";
    public static final String KEY_PHONE_NUMBERS = "phone_numbers";

    /**
     * Both sort suffixes start with a space so they can be appended straight to a column name, for
     * example KEY_NAME + DESCENDING gives "name DESC".
     */
    public static final String DESCENDING = " DESC";
    public static final String ASCENDING = " ASC";

    private static final String TAG = "DbAdapter";
    /**
     * Replaced on every open(), and closing it also closes mDb.
     */
    private DatabaseHelper mDbHelper;
    /**
     * Shared writable handle used by every CRUD method. It is null until open() runs.
     */
    private SQLiteDatabase mDb;

    /**
     * Database creation sql statement
     */
    private static final String CREATE_COMPANIES_TABLE =
        "create table companies (_id integer primary key autoincrement, "
        		+ KEY_ACTIVE + " integer, "
                + KEY_UPDATED + " text, "
                + KEY_CREATED + " text, "
                + KEY_LOGO + " text, "
                + KEY_ID + " integer unique, "
                + KEY_POST_DIAL + " text, "
                + KEY_SECTOR_ID + " text, "
                + KEY_USER_ID + " text, "
                + KEY_TWITTER_HASHTAG + " text, "
                + KEY_OVERRIDE_CID + " integer, "
                + KEY_NAME + " text, "
                + KEY_NUMBER + " text, "
                + KEY_KEYWORDS + " text);";
    
    /**
     * The owner_id and owner_type columns link a number to its owner row. Unlike companies.id,
     * this table's id column has no unique constraint.
     */
    private static final String CREATE_PHONE_NUMBERS_TABLE =
            "create table phone_numbers (_id integer primary key autoincrement, "
                    + KEY_POST_DIAL + " text, "
                    + KEY_UPDATED + " text, "
                    + KEY_OWNER_ID + " integer, "
                    + KEY_CREATED + " text, "
                    + KEY_DESCRIPTION + " text, "
                    + KEY_OWNER_TYPE + " text, "
                    + KEY_IS_MAIN + " integer, "
                    + KEY_ORDER + " integer, "
                    + KEY_ID + " integer, "
                    + KEY_CALL_COUNT + " integer, "
                    
                    + KEY_NUMBER + " text);";
    
    /**
     * call_token is the only NOT NULL column in the schema, so inserting a call with a null token
     * fails and insert returns -1. end_timestamp stays NULL until updateCallStatus marks the call
     * ended.
     */
    private static final String CREATE_CALLS_TABLE =
            "create table calls (_id integer primary key autoincrement, "
                    + KEY_CALL_TOKEN + " text not null, "
                    + KEY_TIMESTAMP + " integer, "
                    + KEY_COMPANY_ID + " integer, "
                    + KEY_COMPANY_NUMBER + " text, "
                    + KEY_NAME + " text, "
                    + KEY_DESCRIPTION + " text, "
                    + KEY_CUSTOMER_NUMBER + " text, "
                    + KEY_COMPANY_FIRST + " integer, "
                    + KEY_CALL_DURATION + " text, "
                    + KEY_HOLD_DURATION + " text, "
                    + KEY_POST_DIAL + " text, "                    
                    + KEY_HOLD_TIMESTAMP + " integer, "        
                    + KEY_CALL_STATUS + " text, "
                    + KEY_END_TIMESTAMP + " integer);";

    public static final String PHONE_NUMBERS_TABLE = "phone_numbers";
    public static final String COMPANIES_TABLE = "companies";
    public static final String CALLS_TABLE = "calls";
   
    /**
     * Passed to the helper, which names the file it opens. DATABASE_FILE_NAME is used with
     * getDatabasePath in importDB and exportDB, so the two values must stay equal for the copies
     * to touch the same file the helper opens.
     */
    public static final String DATABASE_NAME = "data";
    public static final String DATABASE_FILE_NAME = "data";
    /**
     * Raising this number makes the helper run onUpgrade on existing installs, which drops all
     * stored rows. importDB also depends on this number matching the version stored in the bundled
     * file.
     */
    private static final int DATABASE_VERSION = 52;
    
    private final Context mCtx;
    
    /**
     * The order matters: createCompany and updateCompany write by index, so index 1 is active,
     * index 13 is keywords, and index 0 (_id) is never written. Reordering this array without
     * changing those methods would store values in the wrong columns.
     */
    private static final String[] COMPANY_COLUMNS = {KEY_ROWID, KEY_ACTIVE,
        KEY_UPDATED, KEY_CREATED, KEY_LOGO, KEY_ID, KEY_POST_DIAL, KEY_SECTOR_ID, 
        KEY_USER_ID, KEY_TWITTER_HASHTAG, KEY_OVERRIDE_CID, KEY_NAME, KEY_NUMBER, KEY_KEYWORDS};
    
    /**
     * The same positional contract as COMPANY_COLUMNS, used by both updatePhoneNumber overloads
     * and by createPhoneNumber: index 5 is description, index 7 is is_main, index 11 is number.
     */
    private static final String[] PHONE_NUMBERS_COLUMNS = {KEY_ROWID, KEY_POST_DIAL,
        KEY_UPDATED, KEY_OWNER_ID, KEY_CREATED, KEY_DESCRIPTION, KEY_OWNER_TYPE, KEY_IS_MAIN,
        KEY_ORDER, KEY_ID, KEY_CALL_COUNT, KEY_NUMBER};
    
    /**
     * The call methods write by position: index 2 is timestamp, index 9 is call_duration, index 10
     * is hold_duration, index 12 is hold_timestamp, index 13 is status and index 14 is
     * end_timestamp.
     */
    private static final String[] CALLS_COLUMNS = {KEY_ROWID, KEY_CALL_TOKEN, KEY_TIMESTAMP, 
    		KEY_COMPANY_ID, KEY_COMPANY_NUMBER, KEY_NAME, KEY_DESCRIPTION, KEY_CUSTOMER_NUMBER, 
    		KEY_COMPANY_FIRST, KEY_CALL_DURATION, KEY_HOLD_DURATION, KEY_POST_DIAL, KEY_HOLD_TIMESTAMP, 
    		KEY_CALL_STATUS, KEY_END_TIMESTAMP};

    /**
     * Database helper class; recreates all tables on a version change.
     *
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // A null cursor factory makes queries return the default SQLite cursors.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // SQLiteOpenHelper calls this only when the database file has no stored version yet,
            // such as on first open.
            db.execSQL(CREATE_COMPANIES_TABLE);
            db.execSQL(CREATE_PHONE_NUMBERS_TABLE);
            db.execSQL(CREATE_CALLS_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // SQLiteOpenHelper calls this when the stored version is lower than DATABASE_VERSION.
            // No data is migrated: every table is dropped and recreated empty.
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // IF EXISTS keeps the drop from failing when a table is missing from the old file.
            db.execSQL("DROP TABLE IF EXISTS companies");
            db.execSQL("DROP TABLE IF EXISTS phone_numbers");
            db.execSQL("DROP TABLE IF EXISTS calls");
            // Reuses the creation statements so the rebuilt schema is the same as a fresh install.
            onCreate(db);
        }
    }

    /**
     * Constructor - takes the context to allow the DatabaseOpenHelper to open or create the database
     *
     * @param ctx the Context within which to work
     */
    public DbAdapter(Context ctx) {
        // Only the context is kept here. No database access happens until open() is called.
        this.mCtx = ctx;
    }

    /**
     * Open the companies database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     *
     * @return this (self reference, allowing this to be chained in an initialization call)
     * @throws SQLException if the database could be neither opened or created
     */
    public DbAdapter open() throws SQLException {
        // Each call builds a new helper and handle, so calling close() and then open() (as
        // importDB does) picks up a replaced database file.
        mDbHelper = new DatabaseHelper(mCtx);
        // May run onCreate or onUpgrade before returning, and throws if the file can be neither
        // opened nor created.
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closes the helper and, with it, the mDb handle. open() must run again before any other
     * method is used.
     */
    public synchronized void close() {
        mDbHelper.close();
    }


    /**
     * Create a new company using the values provided. If the company is
     * successfully created return the new rowId for it, otherwise return
     * a -1 to indicate failure.
     *
     * @return rowId or -1 if failed
     */
    public long createCompany(Boolean active, String updated, String created, String logo,               
            int id, String post_dial, String sector_id, String user_id, String twitter_hashtag,
            Boolean override_cid, String name, String number, String keywords) {
    	
        // active and override_cid are unboxed, so passing a null Boolean throws
        // NullPointerException. Each is stored as 1 for true and 0 for false.
        ContentValues initialValues = new ContentValues();
        int active_bool  = 0;
        if (active) {
        	active_bool = 1;
        }
        initialValues.put(COMPANY_COLUMNS[1], active_bool);
        initialValues.put(COMPANY_COLUMNS[2], updated);
        initialValues.put(COMPANY_COLUMNS[3], created);
        initialValues.put(COMPANY_COLUMNS[4], logo);
        // companies.id is declared unique, so a second company with the same id fails the insert
        // and the method returns -1 instead of a row id.
        initialValues.put(COMPANY_COLUMNS[5], id);
        initialValues.put(COMPANY_COLUMNS[6], post_dial);
        initialValues.put(COMPANY_COLUMNS[7], sector_id);
        initialValues.put(COMPANY_COLUMNS[8], user_id);
        initialValues.put(COMPANY_COLUMNS[9], twitter_hashtag);
        int override_cid_bool  = 0;
        if (override_cid) {
        	override_cid_bool = 1;
        }
        initialValues.put(COMPANY_COLUMNS[10], override_cid_bool);
        initialValues.put(COMPANY_COLUMNS[11], name);
        initialValues.put(COMPANY_COLUMNS[12], number);
        initialValues.put(COMPANY_COLUMNS[13], keywords);
        
        // SQLiteDatabase.insert reports a constraint failure by returning -1 instead of throwing.
        return mDb.insert(COMPANIES_TABLE, null, initialValues);
    }

    /**
     * Delete the company with the given rowId
     *
     * @param rowId id of company to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteCompany(long rowId) throws SQLException {

    	// Returns true when at least one row matched the given _id.
    	return mDb.delete(COMPANIES_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Delete all companies
     *
     * @return true if deleted, false otherwise
     */
    public boolean deleteAllCompanies() throws SQLException {

    	// A null where clause deletes every row and returns how many were removed, so an empty
    	// table gives false.
    	return mDb.delete(COMPANIES_TABLE, null, null) > 0;
    }

    /**
     * Return a Cursor over the list of all active companies in the database
     *
     * @return Cursor over all active companies, sorted by name
     */
    public Cursor fetchAllCompanies() throws SQLException {

        // Filters on active = 1, so companies stored with active false are left out.
        return mDb.query(COMPANIES_TABLE, COMPANY_COLUMNS, KEY_ACTIVE + "=1",
        		null, null, null, KEY_NAME + ASCENDING);        
    }
    
    public Cursor fetchAllCompaniesSorted(String column,
            String order) throws SQLException {                
        // This listing has no active filter, so it includes inactive companies. The order argument
        // is appended directly, so pass ASCENDING or DESCENDING, which carry the leading space.
        return mDb.query(COMPANIES_TABLE, COMPANY_COLUMNS, null,
        		null, null, null, column + order);
    }
    
	public Cursor searchCompanies(String keyword) {

		// Only four columns come back. The two patterns match a name that starts with the keyword,
		// or any later word that does: keyword "ap" matches "Apex" through "ap%" and "Big Apex"
		// through "% ap%", but not "Map". SQLite's LIKE ignores case for ASCII letters. Only
		// active companies are searched.
		return mDb.query(COMPANIES_TABLE, new String[] {
				KEY_ROWID, KEY_NAME, KEY_ID, KEY_KEYWORDS }, KEY_ACTIVE + "="
				+ 1 + " AND (" + KEY_NAME + " LIKE ? OR "
				+ KEY_NAME + " LIKE ?)", new String[] { keyword + "%", "% " + keyword + "%" }, null, null,
				KEY_NAME + ASCENDING);		
	}    
    
    /**
     * Return a Cursor positioned at the company that matches the given rowId
     *
     * @param rowId id of company to retrieve
     * @return Cursor positioned to matching company, if found
     */
    public Cursor fetchCompany(long rowId) throws SQLException {
    	
    	// If no row matches, the cursor is empty and moveToFirst returns false, so callers should
    	// check getCount before reading.
    	Cursor mCursor =
    		mDb.query(true, COMPANIES_TABLE, COMPANY_COLUMNS, KEY_ROWID + " = "
    				+ rowId, null, null, null, null, null);	
    	
    	
    	if (mCursor != null) {    		    			    			
            mCursor.moveToFirst();        	            
        }        
        return mCursor;        
    }
    
    /**
     * This lookup is by the id column, not _id, and returns only row id, timestamps and id.
     */
    public Cursor fetchCompanyById(int id) throws SQLException {
    	String[] args = new String[1];
    	args[0] = String.valueOf(id);
        // The id is bound as text to a LIKE with no wildcards, so it matches the row whose id
        // equals it, for example "42". The cursor is not moved, so the caller must move it before
        // reading.
        Cursor mCursor =
        	mDb.query(true, COMPANIES_TABLE, new String[] {KEY_ROWID, KEY_UPDATED, KEY_CREATED, KEY_ID}, 
        			 "id like ? ", args, null, null, null, null);
        
        return mCursor;        
    }
        
    /**
     * Update the company using the details provided. The company to be updated is
     * specified using the rowId, and it is altered to use the values passed in
     *
     * @param rowId id of company to update
     * @return true if the company was successfully updated, false otherwise
     */
    public boolean updateCompany(long rowId, Boolean active, String updated, String created, String logo,               
            int id, String post_dial, String sector_id, String user_id, String twitter_hashtag,
            Boolean override_cid, String name, String number, String keywords) {                                           
        // Every column except _id is overwritten, including created_at. Callers must therefore
        // pass all current values, not just the changed ones. Null Booleans throw when unboxed.
        ContentValues args = new ContentValues();
        int active_bool  = 0;
        if (active) {
        	active_bool = 1;
        }
        args.put(COMPANY_COLUMNS[1], active_bool);
        args.put(COMPANY_COLUMNS[2], updated);
        args.put(COMPANY_COLUMNS[3], created);
        args.put(COMPANY_COLUMNS[4], logo);
        args.put(COMPANY_COLUMNS[5], id);
        args.put(COMPANY_COLUMNS[6], post_dial);
        args.put(COMPANY_COLUMNS[7], sector_id);
        args.put(COMPANY_COLUMNS[8], user_id);
        args.put(COMPANY_COLUMNS[9], twitter_hashtag);
        int override_cid_bool  = 0;
        if (override_cid) {
        	override_cid_bool = 1;
        }
        args.put(COMPANY_COLUMNS[10], override_cid_bool);
        args.put(COMPANY_COLUMNS[11], name);
        args.put(COMPANY_COLUMNS[12], number);
        args.put(COMPANY_COLUMNS[13], keywords);
        // Returns false when no row has that _id, for example when the company was deleted.
        return mDb.update(COMPANIES_TABLE, args, KEY_ROWID + " = " + rowId, null) > 0;
    }
    
    /** Create a new phone number using the values provided. If the phone number is
     * successfully created return the new rowId for it, otherwise return
     * a -1 to indicate failure.
     *
     * @return rowId or -1 if failed
     */
    public long createPhoneNumber(String post_dial, String updated,
            int owner_id, String created, String description, String owner_type,
            Boolean is_main,  int order,
            int id, int call_count, String number) {
        // Both null and the literal text "null" in any letter case are stored as an empty
        // description. is_main must not be null, since it is unboxed.
        ContentValues initialValues = new ContentValues();
        initialValues.put(PHONE_NUMBERS_COLUMNS[1], post_dial);
        initialValues.put(PHONE_NUMBERS_COLUMNS[2], updated);
        initialValues.put(PHONE_NUMBERS_COLUMNS[3], owner_id);
        initialValues.put(PHONE_NUMBERS_COLUMNS[4], created);        
        if (description == null || description.equalsIgnoreCase("null")) {
        	description = "";
        }	
        initialValues.put(PHONE_NUMBERS_COLUMNS[5], description);
        initialValues.put(PHONE_NUMBERS_COLUMNS[6], owner_type);
        int is_main_bool  = 0;
        if (is_main) {
        	is_main_bool = 1;
        }
        initialValues.put(PHONE_NUMBERS_COLUMNS[7], is_main_bool);
        initialValues.put(PHONE_NUMBERS_COLUMNS[8], order);        
        initialValues.put(PHONE_NUMBERS_COLUMNS[9], id);
        initialValues.put(PHONE_NUMBERS_COLUMNS[10], call_count);
        initialValues.put(PHONE_NUMBERS_COLUMNS[11], number);
        return mDb.insert(PHONE_NUMBERS_TABLE, null, initialValues);
    }

    /**
     * Delete the phone number with the given rowId
     *
     * @param rowId id of phone number to delete
     * @return true if deleted, false otherwise
     */
    public boolean deletePhoneNumber(long rowId) throws SQLException {                
    	// Takes a long, unlike the int overload below, which matches owner_id.
    	return mDb.delete(PHONE_NUMBERS_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Overload resolution picks this version for an int argument. deletePhoneNumber(5) removes
     * every number whose owner_id is 5, while deletePhoneNumber(5L) removes only the row with _id
     * 5.
     */
    public boolean deletePhoneNumber(int owner_id) throws SQLException {                
    	return mDb.delete(PHONE_NUMBERS_TABLE, KEY_OWNER_ID + "=" + owner_id, null) > 0;
    }
    
    public boolean deleteAllPhoneNumbers() throws SQLException {                
    	return mDb.delete(PHONE_NUMBERS_TABLE, null, null) > 0;
    }

    /**
     * Sorted newest first by row id, since _id increases with each insert.
     */
    public Cursor fetchAllPhoneNumbers() throws SQLException {                
        return mDb.query(PHONE_NUMBERS_TABLE, PHONE_NUMBERS_COLUMNS, null,
        		null, null, null, KEY_ROWID + DESCENDING);
        
        
    }
    
    public Cursor fetchAllPhoneNumbersSorted(String column,
            String order) throws SQLException {                
        // The order argument is appended directly, as in fetchAllCompaniesSorted.
        return mDb.query(PHONE_NUMBERS_TABLE, PHONE_NUMBERS_COLUMNS, null,
        		null, null, null, column + order);
    }

    /**
     * The cursor is moved to the first row when there is a match, and is empty otherwise.
     */
    public Cursor fetchPhoneNumber(long rowId) throws SQLException {    	
    	Cursor mCursor =
    		mDb.query(true, PHONE_NUMBERS_TABLE, PHONE_NUMBERS_COLUMNS, KEY_ROWID + "=" + rowId, null,
    				null, null, null, null);    	    			    			
    	if (mCursor != null) {    		    			    			
            mCursor.moveToFirst();        	            
        }    
    	return mCursor;        
    }
    
    /**
     * Matches on the id column through a text LIKE, and the cursor is not moved before it is
     * returned. Because id is not unique in this table, more than one row can come back.
     */
    public Cursor fetchPhoneNumberById(int phone_number_id) throws SQLException {
    	String[] args = new String[1];
    	args[0] = String.valueOf(phone_number_id);
        Cursor mCursor =
        	mDb.query(true, PHONE_NUMBERS_TABLE, PHONE_NUMBERS_COLUMNS, "id like ? ", args, null, null, null, null);       
        return mCursor;        
    }
    
    /**
     * Returns every number of one owner, placed on the first row. owner_type is not checked, so
     * owners of different types with the same owner_id are mixed together.
     */
    public Cursor fetchPhoneNumberByOwner(int owner_id) throws SQLException {    	
    	Cursor mCursor =
    		mDb.query(PHONE_NUMBERS_TABLE, PHONE_NUMBERS_COLUMNS, KEY_OWNER_ID + "=" + owner_id, null,
    				null, null, null, null);
    	if (mCursor != null) {
    		mCursor.moveToFirst();
    	}
        return mCursor;        
    }
    
    /**
     * The number is bound as a parameter, so the match is exact with no wildcards. String.valueOf
     * turns a null argument into the text "null", which is what gets searched for.
     */
    public Cursor fetchPhoneNumberByNumber(String number) throws SQLException {    	
    	Cursor mCursor =
    		mDb.query(PHONE_NUMBERS_TABLE, PHONE_NUMBERS_COLUMNS, KEY_NUMBER + "=?",
    				new String[] { String.valueOf(number) },
    				null, null, null, null);
    	if (mCursor != null) {
    		mCursor.moveToFirst();
    	}
        return mCursor;        
    }
    
    public boolean updatePhoneNumber(long rowId, String post_dial, String updated,
            int owner_id, String created, String description, String owner_type,
            boolean is_main, int order,
            int id, int call_count, String number) {                                                  	
        // Identifies the row by _id and rewrites every other column. The description is normalized
        // the same way as in createPhoneNumber.
        ContentValues args = new ContentValues();
        args.put(PHONE_NUMBERS_COLUMNS[1], post_dial);
        args.put(PHONE_NUMBERS_COLUMNS[2], updated);
        args.put(PHONE_NUMBERS_COLUMNS[3], owner_id);
        args.put(PHONE_NUMBERS_COLUMNS[4], created);        
        if (description == null || description.equalsIgnoreCase("null")) {
        	description = "";
        }
        args.put(PHONE_NUMBERS_COLUMNS[5], description);
        args.put(PHONE_NUMBERS_COLUMNS[6], owner_type);
        int is_main_number  = 0;
        if (is_main) {
        	is_main_number = 1;
        }
        args.put(PHONE_NUMBERS_COLUMNS[7], is_main_number);
        args.put(PHONE_NUMBERS_COLUMNS[8], order);
        args.put(PHONE_NUMBERS_COLUMNS[9], id);
        args.put(PHONE_NUMBERS_COLUMNS[10], call_count);
        args.put(PHONE_NUMBERS_COLUMNS[11], number);
        return mDb.update(PHONE_NUMBERS_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * This overload has no rowId and finds rows by the id column instead. Since phone_numbers.id
     * is not unique, every row sharing that id gets the same values.
     */
    public boolean updatePhoneNumber(String post_dial, String updated,
            int owner_id, String created, String description, String owner_type,
            boolean is_main, int order,
            int id, int call_count, String number) {                                                  	
        ContentValues args = new ContentValues();
        args.put(PHONE_NUMBERS_COLUMNS[1], post_dial);
        args.put(PHONE_NUMBERS_COLUMNS[2], updated);
        args.put(PHONE_NUMBERS_COLUMNS[3], owner_id);
        args.put(PHONE_NUMBERS_COLUMNS[4], created);        
        if (description == null || description.equalsIgnoreCase("null")) {
        	description = "";
        }
        args.put(PHONE_NUMBERS_COLUMNS[5], description);
        args.put(PHONE_NUMBERS_COLUMNS[6], owner_type);
        int is_main_number  = 0;
        if (is_main) {
        	is_main_number = 1;
        }
        args.put(PHONE_NUMBERS_COLUMNS[7], is_main_number);
        args.put(PHONE_NUMBERS_COLUMNS[8], order);
        args.put(PHONE_NUMBERS_COLUMNS[9], id);
        args.put(PHONE_NUMBERS_COLUMNS[10], call_count);
        args.put(PHONE_NUMBERS_COLUMNS[11], number);
        // The id is also written into the row, so the match value and the stored value are the
        // same.
        return mDb.update(PHONE_NUMBERS_TABLE, args, "id = " + id, null) > 0;
    }      
    
    public long createCall(String call_token, long timestamp,
            int company_id, String company_number, String name, String description,
            String customer_number,  Boolean company_first,
            String call_duration, String hold_duration,
            String post_dial, long hold_timestamp) {
    	
        // The status always starts as "Call Starting" and end_timestamp is left NULL, which keeps
        // the call out of the completed-call queries until updateCallStatus ends it. company_first
        // must not be null, since it is unboxed.
        ContentValues initialValues = new ContentValues();
        initialValues.put(CALLS_COLUMNS[1], call_token);
        initialValues.put(CALLS_COLUMNS[2], timestamp);
        initialValues.put(CALLS_COLUMNS[3], company_id);
        initialValues.put(CALLS_COLUMNS[4], company_number);
        initialValues.put(CALLS_COLUMNS[5], name);        
        if (description == null || description.equalsIgnoreCase("null")) {
        	description = "";
        }	
        initialValues.put(CALLS_COLUMNS[6], description);
        initialValues.put(CALLS_COLUMNS[7], customer_number);
        
        // Convert boolean to integer
        int is_company_first = 0;
        if (company_first) {
        	is_company_first = 1;
        }
        initialValues.put(CALLS_COLUMNS[8], is_company_first);
        initialValues.put(CALLS_COLUMNS[9], call_duration);
        initialValues.put(CALLS_COLUMNS[10], hold_duration);
        initialValues.put(CALLS_COLUMNS[11], post_dial);        
        initialValues.put(CALLS_COLUMNS[12], hold_timestamp); 
        initialValues.put(CALLS_COLUMNS[13], "Call Starting");
        return mDb.insert(CALLS_TABLE, null, initialValues);
    }

    /**
     * Delete the call with the given rowId
     *
     * @param rowId id of call to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteCall(long rowId) throws SQLException {                
    	return mDb.delete(CALLS_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    public boolean deleteAllCalls() throws SQLException {                
    	return mDb.delete(CALLS_TABLE, null, null) > 0;
    }

    public Cursor fetchAllCalls() throws SQLException {                
        // The string "10" is the LIMIT clause, so only the ten highest row ids are returned,
        // newest first.
        return mDb.query(CALLS_TABLE, CALLS_COLUMNS, null,
        		null, null, null, KEY_ROWID + DESCENDING, "10");
    }
    
    public Cursor fetchAllCallsSorted(String column,
            String order) throws SQLException {                
        // Unlike fetchAllCalls, this query has no row limit.
        return mDb.query(CALLS_TABLE, CALLS_COLUMNS, null,
        		null, null, null, column + order);
    }
    
    public Cursor fetchAllCompletedCalls() throws SQLException {                
        // A call counts as completed once end_timestamp is set, which only updateCallStatus with
        // callEnded true does. Only the ten newest completed calls are returned.
        return mDb.query(CALLS_TABLE, CALLS_COLUMNS, KEY_END_TIMESTAMP  + " IS NOT NULL",
        		null, null, null, KEY_ROWID + DESCENDING, "10");
    }
    
    public Cursor fetchAllCompletedCallsSorted(String column,
            String order) throws SQLException {                
        // Returns all completed calls with no limit, sorted by the appended column and order
        // suffix.
        return mDb.query(CALLS_TABLE, CALLS_COLUMNS, KEY_END_TIMESTAMP  + " IS NOT NULL",
        		null, null, null, column + order);
    }

    public Cursor fetchCall(long rowId) throws SQLException {    	
    	// Placed on the first row when the _id matches.
    	Cursor mCursor =
    		mDb.query(true, CALLS_TABLE, CALLS_COLUMNS, KEY_ROWID + "=" + rowId, null,
    				null, null, null, null);    	    			    			
    	if (mCursor != null) {    		    			    			
            mCursor.moveToFirst();        	            
        }    
    	return mCursor;        
    }
        
    public boolean updateCall(long rowId, String call_token, long timestamp,
            int company_id, String company_number, String name, String description,
            String customer_number,  Boolean company_first,
            String call_duration, String hold_duration,
            String post_dial, long hold_timestamp, String status) {            	
        // Writes status from the caller but never end_timestamp, so this method alone cannot move
        // a call into or out of the completed set.
        ContentValues args = new ContentValues();
        args.put(CALLS_COLUMNS[1], call_token);
        args.put(CALLS_COLUMNS[2], timestamp);
        args.put(CALLS_COLUMNS[3], company_id);
        args.put(CALLS_COLUMNS[4], company_number);
        args.put(CALLS_COLUMNS[5], name);        
        if (description == null || description.equalsIgnoreCase("null")) {
        	description = "";
        }	
        args.put(CALLS_COLUMNS[6], description);
        args.put(CALLS_COLUMNS[7], customer_number);
        
        // Convert boolean to integer
        int is_company_first = 0;
        if (company_first) {
        	is_company_first = 1;
        }
        args.put(CALLS_COLUMNS[8], is_company_first);
        args.put(CALLS_COLUMNS[9], call_duration);
        args.put(CALLS_COLUMNS[10], hold_duration);
        args.put(CALLS_COLUMNS[11], post_dial);        
        args.put(CALLS_COLUMNS[12], hold_timestamp);
        args.put(CALLS_COLUMNS[13], status);
        return mDb.update(CALLS_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * The single-column updates below change one field and leave the rest of the row as it is.
     */
    public boolean updateCallDuration(long rowId, String call_duration) {            	    	    	
        ContentValues args = new ContentValues();        
        args.put(CALLS_COLUMNS[9], call_duration);
        return mDb.update(CALLS_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * The end time comes from SystemClock.elapsedRealtime, which counts milliseconds since boot,
     * not wall-clock time. A value stored before a reboot is therefore not comparable with one
     * stored after it.
     */
    public boolean updateCallStatus(long rowId, String status, boolean callEnded) {            	    	    	    	
        ContentValues args = new ContentValues();        
        args.put(CALLS_COLUMNS[13], status);
        if (callEnded) {
        	// Only set when callEnded is true, so a status-only change keeps the call in the
        	// in-progress set.
        	long timestamp = SystemClock.elapsedRealtime();
            args.put(CALLS_COLUMNS[14], timestamp);        	
        }
        return mDb.update(CALLS_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    public boolean updateHoldDuration(long rowId, String hold_duration) {
                            	        
        ContentValues args = new ContentValues();        
        args.put(CALLS_COLUMNS[10], hold_duration);
        return mDb.update(CALLS_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Overwrites the timestamp stored by createCall.
     */
    public boolean setCallTimestamp(long rowId, long call_timestamp) {            	    	    	    	
        ContentValues args = new ContentValues();        
        args.put(CALLS_COLUMNS[2], call_timestamp);
        return mDb.update(CALLS_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Writes hold_timestamp (index 12), not the hold duration.
     */
    public boolean setCallHoldTimestamp(long rowId, long hold_timestamp) {            	    	    	    	
        ContentValues args = new ContentValues();        
        args.put(CALLS_COLUMNS[12], hold_timestamp);
        return mDb.update(CALLS_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Replaces the live database file with the bundled raw resource. Any rows written since the
     * last import are lost.
     */
    public void importDB() throws IOException{				
		Log.d(TAG, "Importing company DB");
		OutputStream dos = null;
		InputStream dis = null;
		try {			
			// The open connection would read the replaced file as empty or corrupt, so it is
			// closed before the copy and opened again after it.
			close();
			File dbFile = mCtx.getDatabasePath(DATABASE_FILE_NAME);
			// Creates the databases directory if it does not exist yet, as on a fresh install, so
			// that FileOutputStream can create the file.
			dbFile.getParentFile().mkdirs();
			    		
    		// Opening the stream truncates the existing database file before any bytes are copied.
    		dos = new FileOutputStream(dbFile);    		
    		dis = mCtx.getResources().openRawResource(R.raw.data);
    		
    		// Transfer bytes from the inputfile to the OutputStream
    		byte[] buffer = new byte[1028];
    		int length;

    		// read returns -1 at end of stream, which ends the loop. Each pass writes only the
    		// length bytes actually read.
    		while ((length = dis.read(buffer))>0){
    			dos.write(buffer, 0, length);
    		}

    		// Close the streams
    		dos.flush();
    		dos.close();
    		dis.close();

    		// Open the copied database through the helper so it matches the current schema version
    		// Opening through DatabaseHelper runs onUpgrade if the copied file's stored version
    		// differs from DATABASE_VERSION. That upgrade drops and recreates every table, so the
    		// bundled file must carry version 52 for its rows to survive.
    		open();
    		
		} catch (Exception e) {
			// Any failure, including one from close() or open(), is rethrown as an IOException
			// with the cause attached.
			e.printStackTrace();
			throw new IOException("Import of the company database failed", e);
	    } finally {
			// The finally block closes both streams again even after the normal path has closed
			// them.
			if (dos != null)
				dos.close();
			if (dis != null)
				dis.close();
		}
	}

	/**
	 * Copies the raw database file to the root of external storage, overwriting any earlier export
	 * with the same name.
	 */
	public void exportDB() throws IOException {
		Log.d(TAG, "exporting company DB");
		File root = Environment.getExternalStorageDirectory();
		OutputStream os = null;
		InputStream is = null;

		try {
			// createNewFile only runs when the file is missing, and FileOutputStream then
			// truncates an existing file.
			File myFile = new File(root, "lucy_export.db");
			if (!myFile.exists()) {
				myFile.createNewFile();
			}

			os = new FileOutputStream(myFile);

			File dbFile = mCtx.getDatabasePath(DATABASE_FILE_NAME);
			is = new FileInputStream(dbFile);

			// The whole file is read into one array sized by available() and written out with a
			// single write call.
			byte[] data = new byte[is.available()];
			is.read(data);
			os.write(data);
			is.close();
			os.close();

		} catch (Exception e) {
			// Logs and prints the failure, then rethrows it wrapped in an IOException for the
			// caller.
			Log.d(TAG, e.getLocalizedMessage());
			e.printStackTrace();
			throw new IOException("Export of the company database failed", e);
		} finally {
			// Closes both streams whether or not the copy succeeded.
			if (is != null)
				is.close();
			if (os != null)
				os.close();
		}
	}

}
