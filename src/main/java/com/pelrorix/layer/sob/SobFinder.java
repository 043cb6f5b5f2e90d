/*
 * Background thread that turns location fixes and refresh requests into calls to
 * Layer.requestSobs, one at a time, using the most recent coordinates.
 */
package com.pelrorix.layer.sob;

import android.location.Location;

import com.pelrorix.geo.Geo;
import com.pelrorix.layer.Layer;

public class SobFinder extends Thread {
	
	private static final String LOG_TAG = "SobFinder";
	
	private Layer mLayer;
	
	private float mLatitude = Geo.INVALID_COORDINATE;
	private float mLongitude = Geo.INVALID_COORDINATE;
	// Set by each wake-up and taken by the thread, so one that comes during a request is kept.
	private boolean mWoken;
	
	public SobFinder(Layer layer) {
		super();
		
		mLayer = layer;
		this.setName(LOG_TAG);
	}
	
	public void run() {
		float lat;
		float lon;
		// Copies the coordinates under the lock and calls requestSobs outside it, so onLocation
		// and refresh never block on a running request; an interrupt ends the loop.
		while(true) {
			synchronized(this) {
				try {
					while (!mWoken)
						this.wait();
					mWoken = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}

				lat = mLatitude;
				lon = mLongitude;				
			}
			// No request is made until a first fix arrives, so a refresh before any location does
			// nothing.
			if (lat != Geo.INVALID_COORDINATE) 
				mLayer.requestSobs(lat, lon);
		}
	}
	
	public synchronized void onLocation(Location location) {
		mLatitude = (float) location.getLatitude();
		mLongitude = (float) location.getLongitude();
		mWoken = true;
		this.notifyAll();
	}
	
	public synchronized void refresh() {
		mWoken = true;
		this.notifyAll();
	}
}
