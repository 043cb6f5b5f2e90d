/*
 * Content provider keeping sobs in one SQLite table, addressed as a whole through .../sobs or as
 * one row through .../sobs/<id>. query, getType, delete and update dispatch on the UriMatcher
 * built in the static block and reject other URIs; insert accepts only the table URI and fills in
 * every column the caller omitted. Writes notify the ContentResolver, so cursors registered by
 * query see the change.
 */
package com.pelrorix.layer.sob;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.pelrorix.geo.Geo;

import java.util.HashMap;

public class SobDatabase extends ContentProvider {

	public static final String AUTHORITY="com.pelrorix.provider.Sobs";

	/**
	 * Column names and URI constants shared with Sob and SobObserver; the same names are the keys
	 * of the projection map.
	 */
	public static final class Sobs implements BaseColumns {
		// This class cannot be instantiated
		private Sobs() {}

		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/sobs");

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of sobs.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.pelrorix.sob";

		/**
		 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single sob.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.pelrorix.sob";

		/**
		 * The default sort order for this table
		 */
		public static final String DEFAULT_SORT_ORDER = "modified DESC";

		public static final String TITLE = "title";
		public static final String CLASS = "class";
		public static final String LATITUDE = "lat";
		public static final String LONGITUDE = "lon";
		public static final String CUSTOM = "cust";
		public static final String PROVIDER = "prov";
		public static final String PROVIDER_ID = "prov_id";
		public static final String CREATED_DATE = "created";
		public static final String MODIFIED_DATE = "modified";
	}

	private static final String LOG_TAG = "SobDatabase";

	private static final String DATABASE_NAME = "sobs.db";
	/**
	 * Raising this number makes onUpgrade drop the table, so every stored sob is lost on upgrade.
	 */
	private static final int DATABASE_VERSION = 24;
	private static final String SOB_TABLE_NAME = "sobs";

	/**
	 * Identity map of the allowed column names, given to SQLiteQueryBuilder for both URI kinds.
	 */
	private static HashMap<String, String> sSobProjectionMap;

	private static final int SOBS = 1;
	private static final int SOB_ID = 2;

	private static final UriMatcher sUriMatcher;
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + SOB_TABLE_NAME + " ("
					+ Sobs._ID + " INTEGER PRIMARY KEY,"
					+ Sobs.TITLE + " TEXT,"
					+ Sobs.CLASS + " TEXT,"
					+ Sobs.LATITUDE + " FLOAT,"
					+ Sobs.LONGITUDE + " FLOAT,"
					+ Sobs.CUSTOM + " TEXT,"
					+ Sobs.PROVIDER + " TEXT,"
					+ Sobs.PROVIDER_ID + " TEXT,"
					+ Sobs.CREATED_DATE + " INTEGER,"
					+ Sobs.MODIFIED_DATE + " INTEGER"
					+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// Drops and recreates instead of migrating, so old rows are not carried over.
			db.execSQL("DROP TABLE IF EXISTS " + SOB_TABLE_NAME);
			onCreate(db);
		}
	}

	private DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		// The helper opens nothing yet; getReadableDatabase and getWritableDatabase in the other
		// methods create or upgrade the database on first use.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (sUriMatcher.match(uri)) {
		case SOBS:
			qb.setTables(SOB_TABLE_NAME);
			qb.setProjectionMap(sSobProjectionMap);
			break;

		case SOB_ID:
			qb.setTables(SOB_TABLE_NAME);
			qb.setProjectionMap(sSobProjectionMap);
			// The sobs/# pattern matches only a numeric segment, so segment 1 is the row id:
			// .../sobs/7 adds _id=7, ANDed with the caller's selection.
			qb.appendWhere(Sobs._ID + "=" + uri.getPathSegments().get(1));
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// If no sort order is specified use the default
		String orderBy;
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = Sobs.DEFAULT_SORT_ORDER;
		} else {
			orderBy = sortOrder;
		}

		// Get the database and run the query
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// The default puts the most recently modified rows first; SobObserver passes a distance
		// expression instead.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

		// Tell the cursor what uri to watch, so it knows when its source data changes
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		String result;
		switch (sUriMatcher.match(uri)) {
		// Directory type for the table URI, item type for a single-row URI.
		case SOBS:
			result = Sobs.CONTENT_TYPE;
			break;

		case SOB_ID:
			result = Sobs.CONTENT_ITEM_TYPE;
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Validate the requested uri
		if (sUriMatcher.match(uri) != SOBS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		ContentValues values;
		if (initialValues != null) {
			// Copies so the defaults below never alter the caller's ContentValues.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		// One timestamp for both dates, so a fresh row has created equal to modified.
		Long now = Long.valueOf(System.currentTimeMillis());

		// Make sure that the fields are all set
		if (values.containsKey(Sobs.CREATED_DATE) == false) {
			values.put(Sobs.CREATED_DATE, now);
		}

		if (values.containsKey(Sobs.MODIFIED_DATE) == false) {
			values.put(Sobs.MODIFIED_DATE, now);
		}

		if (values.containsKey(Sobs.TITLE) == false) {
			values.put(Sobs.TITLE, "");
		}

		if (values.containsKey(Sobs.CLASS) == false) {
			values.put(Sobs.CLASS, "");
		}

		if (values.containsKey(Sobs.LATITUDE) == false) {
			// The same marker Lob uses for an unset position.
			values.put(Sobs.LATITUDE, Geo.INVALID_COORDINATE);
		}

		if (values.containsKey(Sobs.LONGITUDE) == false) {
			values.put(Sobs.LONGITUDE, Geo.INVALID_COORDINATE);
		}

		if (values.containsKey(Sobs.CUSTOM) == false) {
			values.put(Sobs.CUSTOM, "");
		}

		if (values.containsKey(Sobs.PROVIDER) == false) {
			values.put(Sobs.PROVIDER, "");
		}

		if (values.containsKey(Sobs.PROVIDER_ID) == false) {
			values.put(Sobs.PROVIDER_ID, "");
		}

		// Every column now has a value: values holding only a title get empty class, custom,
		// provider and provider id, both coordinates at Geo.INVALID_COORDINATE and both dates at
		// now.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// TITLE is the null-column hack, used only for empty values, which the defaults above rule
		// out.
		long rowId = db.insert(SOB_TABLE_NAME, Sobs.TITLE, values);
		// SQLiteDatabase.insert returns -1 on failure, so any failed insert ends in the
		// SQLException below.
		if (rowId > 0) {
			Uri sobUri = ContentUris.withAppendedId(Sobs.CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(sobUri, null);
			return sobUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case SOBS:
			// A null where deletes every row in the table.
			count = db.delete(SOB_TABLE_NAME, where, whereArgs);
			break;

		case SOB_ID:
			String sobId = uri.getPathSegments().get(1);
			// E.g. .../sobs/7 with where "title=?" becomes "_id=7 AND (title=?)"; an empty where
			// leaves just the id test.
			count = db.delete(SOB_TABLE_NAME, Sobs._ID + "=" + sobId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notifies the given URI even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case SOBS:
			// Same rules as delete: table-wide here, id plus optional where below.
			count = db.update(SOB_TABLE_NAME, values, where, whereArgs);
			break;

		case SOB_ID:
			String sobId = uri.getPathSegments().get(1);
			count = db.update(SOB_TABLE_NAME, values, Sobs._ID + "=" + sobId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	static {
		// NO_MATCH makes unknown URIs match -1, which each switch sends to its
		// IllegalArgumentException.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(AUTHORITY, "sobs", SOBS);
		sUriMatcher.addURI(AUTHORITY, "sobs/#", SOB_ID);

		sSobProjectionMap = new HashMap<String, String>();
		sSobProjectionMap.put(Sobs._ID, Sobs._ID);
		sSobProjectionMap.put(Sobs.TITLE, Sobs.TITLE);
		sSobProjectionMap.put(Sobs.CLASS, Sobs.CLASS);
		sSobProjectionMap.put(Sobs.LATITUDE, Sobs.LATITUDE);
		sSobProjectionMap.put(Sobs.LONGITUDE, Sobs.LONGITUDE);
		sSobProjectionMap.put(Sobs.CUSTOM, Sobs.CUSTOM);
		sSobProjectionMap.put(Sobs.PROVIDER, Sobs.PROVIDER);
		sSobProjectionMap.put(Sobs.PROVIDER_ID, Sobs.PROVIDER_ID);
		sSobProjectionMap.put(Sobs.CREATED_DATE, Sobs.CREATED_DATE);
		sSobProjectionMap.put(Sobs.MODIFIED_DATE, Sobs.MODIFIED_DATE);
	}
}
