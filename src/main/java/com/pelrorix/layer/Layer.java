/*
 * Ties a data source to up to two background pipelines: when the subclass reports it provides
 * mobs, a MobFinder and MobObserver are created and started, and when it provides sobs, a
 * SobFinder and SobObserver. Each location fix goes to the observer first and then to the finder
 * of every pipeline that exists. Changing the API key clears both observers and asks both finders
 * to refresh. Pause and resume reach only the mob finder.
 */
package com.pelrorix.layer;

import android.content.Context;
import android.location.Location;

import com.pelrorix.layer.mob.MobFinder;
import com.pelrorix.layer.mob.MobObserver;
import com.pelrorix.layer.sob.SobFinder;
import com.pelrorix.layer.sob.SobObserver;
import com.pelrorix.sensor.LocationUpdateListener;

public abstract class Layer implements LocationUpdateListener {
	
	private SobFinder mSobFinder;
	private MobFinder mMobFinder;
	
	protected MobObserver mMobObserver;
	protected SobObserver mSobObserver;
	protected String mApiKey = "null";	
	/**
	 * Static, so the limit from the latest setUpdateListener call applies to every Layer instance;
	 * SobObserver reads it through getMaxLobs.
	 */
	protected static int sMaxLobs;
	
	public abstract String getName();
	public abstract String getDefaultApiKey();
		
	protected abstract boolean providesSobs();
	protected abstract boolean providesMobs();
	
	public Layer(Context context) {
		// These abstract calls run during construction, before subclass field initializers, so the
		// overrides must not depend on subclass instance fields.
		mApiKey = getDefaultApiKey();
		if (providesMobs()) {
			mMobFinder = new MobFinder(this);
			mMobObserver = new MobObserver();
			mMobFinder.start();
		}
		 
		if (providesSobs()) {
			mSobFinder = new SobFinder(this);
			mSobObserver = new SobObserver(context, this);
			mSobFinder.start();
		}
	}	
	
	public void setUpdateListener(LayerUpdateListener listener, int maxLobs) {
		sMaxLobs = maxLobs;
		if (mMobObserver != null)
			mMobObserver.setUpdateListener(listener);
		
		if (mSobObserver != null)
			mSobObserver.setUpdateListener(listener);
	}
	
	public void onResume() {
		if (mMobFinder != null)
			mMobFinder.onResume();
	}
	
	public void onPause() {
		if (mMobFinder != null)
			mMobFinder.onPause();
	}
	
	public void updateApiKey(String apiKey) {
		mApiKey = apiKey;
		if (mMobObserver != null) {
			mMobObserver.clear();
			mMobFinder.refresh();
		}
		if (mSobObserver != null) {
			mSobObserver.clear();
			mSobFinder.refresh();
		}
	}
	
	public void requestMobs() {
		
	}
	
	/**
	 * SobFinder calls this on its own thread with the latest fix after each wake-up; the base does
	 * nothing.
	 */
	public void requestSobs(float latitude, float longitude) {
		
	}
	
	public static int getMaxLobs() {
		return sMaxLobs;
	}
	
	public void onCoarseLocation(Location location) {
		onLocation(location);		
	}
	
	public void onFineLocation(Location location) {
		onLocation(location);
	}
	
	private void onLocation(Location location) {
		if (mMobObserver != null) {
			mMobObserver.onLocation(location);
			mMobFinder.onLocation(location);
		}
		
		if (mSobObserver != null) {
			mSobObserver.onLocation(location);
			mSobFinder.onLocation(location);
		}
	}
}
