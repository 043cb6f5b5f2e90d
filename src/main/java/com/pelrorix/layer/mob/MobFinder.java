package com.pelrorix.layer.mob;

import android.location.Location;

import com.pelrorix.layer.Layer;

/**
 * Polls the layer's mobs: while the activity runs and a position is known, at once and then every
 * POLL_INTERVAL; a refresh polls at once. A pause forgets the position, so after a resume the
 * finder waits for a new fix.
 */
public class MobFinder extends Thread {

	private static final String LOG_TAG = "MobFinder";
	private static final long POLL_INTERVAL = 30000;

	private Layer mLayer;
	private boolean mResumed;
	private boolean mLocated;

	public MobFinder(Layer layer) {
		super();

		mLayer = layer;
		this.setName(LOG_TAG);
	}

	public void run() {
		try {
			while (true) {
				synchronized (this) {
					while (!mResumed || !mLocated)
						this.wait();
				}
				mLayer.requestMobs();
				synchronized (this) {
					this.wait(POLL_INTERVAL);
				}
			}
		} catch (InterruptedException e) {
			// An interrupt ends the thread.
			e.printStackTrace();
		}
	}

	public synchronized void onResume() {
		mResumed = true;
		this.notifyAll();
	}

	public synchronized void onPause() {
		mResumed = false;
		mLocated = false;
		this.notifyAll();
	}

	public synchronized void onLocation(Location location) {
		if (!mLocated) {
			mLocated = true;
			this.notifyAll();
		}
	}

	public synchronized void refresh() {
		this.notifyAll();
	}
}
