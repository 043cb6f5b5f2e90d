/*
 * Keeps a per-layer cache of sobs in SobDatabase and feeds it to the listener nearest first.
 * onLobs upserts the sobs found by a worker thread and posts run to the Handler's thread, which
 * prunes expired rows, reports the distance of the farthest sob within the Layer.getMaxLobs limit
 * and then streams sobs. onLocation instead records the position and streams at once. Each Sob is
 * rebuilt from its stored class name by reflection.
 */
package com.pelrorix.layer.sob;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.pelrorix.layer.Layer;
import com.pelrorix.layer.LayerUpdateListener;
import com.pelrorix.layer.lob.Lob;
import com.pelrorix.layer.lob.LobObserver;
import com.pelrorix.layer.sob.SobDatabase.Sobs;

import java.util.ArrayList;

public class SobObserver extends LobObserver implements Runnable{

	private static final String LOG_TAG = "SobObserver";

	private static final String[] PROJECTION = {
		Sobs.CLASS,
		Sobs.PROVIDER_ID,
		Sobs.TITLE,
		Sobs.LATITUDE,
		Sobs.LONGITUDE,
		Sobs.CUSTOM
	};
	
	// Delete sobs after 24 hours
	private static final long EXPIRATION_TIMEOUT = 86400000;
	
	private Context           mContext;	
	private ContentResolver mContentResolver;
	private LayerUpdateListener mListener;
	private Handler           mHandler;
	private Layer             mLayer;
	
	/**
	 * Both stay 0 until onLocation runs with a listener set, so earlier queries sort by distance
	 * from (0, 0).
	 */
	private float mLatitude;
	private float mLongitude;
	
	public SobObserver(Context context, Layer layer) {
		mContext = context;
		mContentResolver = context.getContentResolver();
		mHandler = new Handler();
		mLayer = layer;
	}
	
	public void setUpdateListener(LayerUpdateListener listener) {
		mListener = listener;
	}
	
	public void clear() {
		// Inserted rows always get a positive modified time, so this removes every row, including
		// those of other layers.
		int rows = mContentResolver.delete(Sobs.CONTENT_URI, Sobs.MODIFIED_DATE+">0", null);
		Log.d(LOG_TAG, "SobObserver Deleted "+rows+" SOBs");
		
		if (mListener != null)
			mListener.onClearSobs();
	}
	
	@Override
	public synchronized void onLobs(ArrayList<Lob> lobs) {	
		int size = lobs.size();
		ContentValues cv;
		ContentResolver cr = mContentResolver;
		Sob sob;
		long modified;
		int rows = 0;
		String expression = "";
		String name = mLayer.getName();
		
		expression = "("+Sobs.PROVIDER+"=?) AND ("+Sobs.PROVIDER_ID+"=?)";
		
		for(int i = 0; i < size; i++) {
			sob = (Sob) lobs.get(i);
			cv = new ContentValues();
			sob.putContentValues(cv);

			modified = System.currentTimeMillis();
			cv.put(Sobs.MODIFIED_DATE, modified);

			// Matches on this layer's name plus provider id, so a sob seen again gets a new
			// modified time instead of a second row; insert runs only when no row matched.
			rows = cr.update(Sobs.CONTENT_URI, cv, expression,
					new String[] { String.valueOf(name), String.valueOf(sob.getId()) });
			if (rows == 0)
				cr.insert(Sobs.CONTENT_URI, cv);
			
		}

		mHandler.post(this);		
	}
	
	private void sendSobs(Cursor cursor, LayerUpdateListener listener) {
		if (cursor != null) {
			int idCol            = cursor.getColumnIndex(Sobs.PROVIDER_ID);
			int titleCol         = cursor.getColumnIndex(Sobs.TITLE);
			int latitudeCol      = cursor.getColumnIndex(Sobs.LATITUDE);
			int longitudeCol     = cursor.getColumnIndex(Sobs.LONGITUDE);
			int customCol        = cursor.getColumnIndex(Sobs.CUSTOM);
			int classCol		 = cursor.getColumnIndex(Sobs.CLASS);
			Sob sob;
			while(cursor.moveToNext()) {
				sob = createSob(cursor.getString(classCol),
						        cursor.getString(idCol), 
						        cursor.getString(titleCol),
						        cursor.getFloat(latitudeCol), 
						        cursor.getFloat(longitudeCol),
						        cursor.getString(customCol));
								
				// The loop covers every remaining row unless onSob returns 0; onSobsDone is sent
				// either way.
				if (listener.onSob(sob) == 0) break;
			}
			cursor.close();
			listener.onSobsDone();
		}
	}
	
	private Sob createSob(String className, String id, String title, float latitude, 
						float longitude, String custom) {
		Sob sob = null;
		try {
			// The stored class name must name a Sob subclass with a no-argument constructor; any
			// failure is printed and null is returned, so the listener can receive null.
			Class<?> cls = Class.forName(className);
			sob = (Sob) cls.newInstance();
			sob.setContext(mContext);
			sob.setProperties(id, title, latitude, longitude, custom);
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
		return sob;
	}	

	private Cursor query() {
		long now = System.currentTimeMillis();

		// 86400000 ms is 24 × 60 × 60 × 1000, so rows not updated in the last day are deleted
		// before every query.
		String limit = String.valueOf( now - EXPIRATION_TIMEOUT);
		int count = mContentResolver.
			delete(Sobs.CONTENT_URI, Sobs.MODIFIED_DATE+"<"+limit, null);
		if (count > 0) {
			Log.d(LOG_TAG, "SobObserver Deleted "+count+" expired SOBs");
		}
		
		String latStr = "("+ Sobs.LATITUDE +" - "+ mLatitude + ")";
		String lonStr = "("+ Sobs.LONGITUDE +" - "+ mLongitude + ")";
		// Orders by squared planar distance in degrees: with the position at (10, 20), a row at
		// (13, 24) sorts by 9 + 16 = 25.
		String sortOrder = latStr +" * "+ latStr +" + "+ lonStr +" * "+ lonStr;
		String where = "("+ Sobs.PROVIDER + " = '"+ mLayer.getName() +"')";
		return mContentResolver.query(Sobs.CONTENT_URI, 
				PROJECTION, where, null, sortOrder);
	}
	
	public void run() {
		Log.d(LOG_TAG, "SobObserver Run update");
		if (mListener != null) {
			Cursor cursor = query();
			if (cursor == null)
				return;
			
			// Set max Distance to send to the mListener
			int max = Layer.getMaxLobs();			
			int size = cursor.getCount();
			// E.g. 50 rows with a limit of 20 picks row 19; 0 rows or a limit of 0 gives position
			// -1, the move fails and nothing is sent, not even onSobsDone.
			max = size > max ? max : size;
				
			// The farthest sob that will be sent sets the max distance
			if (cursor.moveToPosition(max - 1)) {
				int latIndex = cursor.getColumnIndex(Sobs.LATITUDE);
				int lonIndex = cursor.getColumnIndex(Sobs.LONGITUDE);
				float lat = cursor.getFloat(latIndex);
				float lon = cursor.getFloat(lonIndex);
				lat -= mLatitude;
				lon -= mLongitude;
				float distance = lat * lat + lon * lon;
				mListener.onSobsStartMaxDistance(distance);
				// Rewinds to before the first row so the moveToNext loop in sendSobs starts with
				// the nearest sob.
				cursor.moveToPosition(-1);
				
				sendSobs(cursor, mListener);
			} else {
				cursor.close();
			}
		}
	}
	
	public void onLocation(Location location) {
		if (mListener != null) {
			mLatitude = (float)location.getLatitude();
			mLongitude = (float)location.getLongitude();
			mListener.onSobsStartLocationChanged(mLatitude, mLongitude);
			
			// Queries on the caller's thread and sends no max distance first; without a listener
			// the position is not stored either.
			sendSobs(query(), mListener);
		}	
	}	
}
