/*
 * Keeps downloaded images in one SQLite table behind a content provider, with a url and that
 * image's bytes in each row. Only query and insert work; update and delete throw. Every Uri
 * argument is ignored, so each call goes to the single images table. The helper opens the database
 * on the first read or write.
 */
package com.pelrorix.image;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The downloaded images by URL: url and the image's bytes in data.
 */
public class ImageDatabase extends ContentProvider {

	public static final String AUTHORITY = "com.pelrorix.provider.Images";

	public static final class Images implements BaseColumns {
		private Images() {}

		/**
		 * Inserted rows are reported under this Uri with their row id appended.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/images");

		public static final String URL = "url";
		public static final String DATA = "data";
	}

	private static final String DATABASE_NAME = "images.db";
	private static final int DATABASE_VERSION = 1;
	private static final String IMAGE_TABLE_NAME = "images";

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Because url is unique with replace on conflict, inserting a url already stored drops
			// the old row and adds a new one, which also gets a new _id.
			db.execSQL("CREATE TABLE " + IMAGE_TABLE_NAME + " ("
					+ Images._ID + " INTEGER PRIMARY KEY,"
					+ Images.URL + " TEXT UNIQUE ON CONFLICT REPLACE,"
					+ Images.DATA + " BLOB"
					+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// A version change discards every stored image and starts with an empty table.
			db.execSQL("DROP TABLE IF EXISTS " + IMAGE_TABLE_NAME);
			onCreate(db);
		}
	}

	private DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The selection and its arguments go straight to SQLite, with no grouping or having
		// clause.
		return mOpenHelper.getReadableDatabase().query(IMAGE_TABLE_NAME, projection, selection, selectionArgs,
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowId = mOpenHelper.getWritableDatabase().insert(IMAGE_TABLE_NAME, null, values);
		// SQLite's insert returns -1 when it fails, and the caller then gets null.
		return rowId > 0 ? ContentUris.withAppendedId(Images.CONTENT_URI, rowId) : null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Images are only added");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Images are only added");
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is given for any Uri.
		return null;
	}
}
