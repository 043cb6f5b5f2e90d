/*
 * Hands the latest mob list from a worker thread to the listener on the thread whose Looper the
 * Handler was created with, and forwards location changes directly.
 */
package com.pelrorix.layer.mob;

import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.pelrorix.layer.LayerUpdateListener;
import com.pelrorix.layer.lob.Lob;
import com.pelrorix.layer.lob.LobObserver;

import java.util.ArrayList;

public class MobObserver extends LobObserver implements Runnable {

	private static final String LOG_TAG = "MobObserver";

	private Mob[] mMobs; 
	private LayerUpdateListener mListener;	
	private Handler mHandler = new Handler();
	
	public void setUpdateListener(LayerUpdateListener listener) {
		mListener = listener;
	}	
	
	public void clear() {
		if (mListener != null)
			mListener.onClearMobs();
	}
	
	public synchronized void onLobs(ArrayList<Lob> mobs) {
		mMobs = new Mob[mobs.size()];
		mobs.toArray(mMobs);
		
		// Each post delivers whatever mMobs holds when it runs, so two onLobs calls before the
		// first run both deliver the newer array.
		mHandler.post(this);
	}
	
	public synchronized void run() {
		Log.d(LOG_TAG, "MobObserver Run update");
		if (mListener != null)
			mListener.onMobs(mMobs);
	}
	
	public void onLocation(Location location) {
		if (mListener != null) {
			mListener.onMobsLocationChanged((float)location.getLatitude(), (float)location.getLongitude());
		}
	}
}
