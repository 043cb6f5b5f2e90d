package com.pelrorix.sensor;

import android.content.Context;
import android.util.Log;

/**
 * An updater over one system service: create() hands it the service, start() and stop() turn its
 * updates on and off.
 */
public abstract class AbstractUpdater {

	private static final String LOG_TAG = "AbstractUpdater";

	private boolean mStarted;

	protected abstract String getServiceName();
	protected abstract void onServiceCreated(Object service);
	protected abstract void onStartService() throws UpdateServiceException;
	protected abstract void onStopService();

	public void create(Context context) {
		onServiceCreated(context.getSystemService(getServiceName()));
	}

	public synchronized void start() {
		if (mStarted)
			return;
		try {
			onStartService();
			mStarted = true;
		} catch (UpdateServiceException e) {
			Log.e(LOG_TAG, getServiceName() + ": " + e.getMessage());
		}
	}

	public synchronized void stop() {
		if (mStarted) {
			onStopService();
			mStarted = false;
		}
	}
}
