package com.pelrorix.sensor;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Class for providing location updates
 * 
 * Classifies each enabled provider as fine or coarse and forwards its fixes to the listeners.
 * Coarse fixes are held back while a recent fine fix exists.
 */
public class LocationUpdater extends AbstractUpdater implements LocationListener {
    /*
     * Minimum distance before a onLocationChanged gets called. Meters
     */
    private final static float MINIMUM_REQUEST_DISTANCE = 50.0f;
    /*
     * Minimum time before a onLocationChanged gets called. Milliseconds
     */
    private final static long MINIMUM_REQUEST_TIME = 60000;
    /*
     * Accuracy used when looking up the location providers
     */
    private final static int ACCURACY = Criteria.NO_REQUIREMENT;
    /*
     * Represents the time that have passed since the last location fix and a
     * coarse location fix should be used even if the old one isn't coarse
     */
    private final static long KEEP_FINE_TIMEOUT = 300000; // 300000 = 5min
    private final static String LOG_TAG = "LocationHandler";

    /*
     * Holds all listeners
     */
    protected ArrayList<LocationUpdateListener> mListeners = new ArrayList<LocationUpdateListener>();

    /*
     * Holds all location providers
     */
    private Hashtable<String, Provider> mProviders;

    private LocationManager mLocationManager;

    /*
     * Holds the latest location fine location fix (GPS)
     */
    private Location mLastFineLocation;
    /*
     * Holds the latest coarse location fix (cell/wifi)
     */
    private Location mLastCoarseLocation;

    private Handler mHandler = new Handler();

    /**
     * Adds a listener to the handler
     * 
     * @param listener
     */
    public final synchronized void addListener(LocationUpdateListener listener) {
        // Duplicates are allowed; removeListener drops only the first match.
        this.mListeners.add(listener);
    }

    /**
     * Removes the listener
     * 
     * @param listener
     */
    public final synchronized void removeListener(LocationUpdateListener listener) {
        int index = this.mListeners.indexOf(listener);
        if (index != -1) {
            this.mListeners.remove(index);
        }
    }

    @Override
    public synchronized void onLocationChanged(final Location location) {
        // Lookup and listener notification run on the Handler's thread, the one that created this
        // updater, not on the callback thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only provider names registered in onStartService are in the map, and none after
                // onStopService: a fix of any other provider, or one still queued at the stop, is
                // dropped.
                Provider provider = mProviders.get(location.getProvider());
                if (provider != null) {
                    provider.location(location);
                }
            }
        });
    }

    @Override
    public synchronized void onProviderDisabled(String provider) {
        mProviders.get(provider).disabled();
    }

    @Override
    public synchronized void onProviderEnabled(String provider) {
        mProviders.get(provider).enabled();
    }

    @Override
    public synchronized void onStatusChanged(String provider, int status, Bundle extras) {
        // Any status other than AVAILABLE counts as unavailable.
        mProviders.get(provider).available(status == LocationProvider.AVAILABLE);
    }

    /**
     * Sets a "fine" location fix
     * 
     * @param location
     */
    private void setFineLocation(Location location) {
        this.mLastFineLocation = location;

        // Listeners are called in the order they were added.
        final ArrayList<LocationUpdateListener> listeners = mListeners;
        final int count = listeners.size();
        for (int i = 0; i < count; i++) {
            LocationUpdateListener listener = listeners.get(i);
            listener.onFineLocation(location);
        }
    }

    /**
     * Sets a "coarse" location fix
     * 
     * @param location
     */
    private void setCoarseLocation(Location location) {
        this.mLastCoarseLocation = location;

        /*
         * See if we should pass the coarse pos
         */
        boolean useCoarse = this.mLastFineLocation == null;
        // Timestamps are in milliseconds. A coarse fix at 400000 with the last fine fix at 60000
        // differs by 340000 > 300000, so it is forwarded. The coarse fix is stored either way.
        if (!useCoarse && (location.getTime() - this.mLastFineLocation.getTime()) > KEEP_FINE_TIMEOUT) {
            useCoarse = true;
        }

        if (useCoarse) {
            final ArrayList<LocationUpdateListener> listeners = mListeners;
            final int count = listeners.size();
            for (int i = 0; i < count; i++) {
                LocationUpdateListener listener = listeners.get(i);
                listener.onCoarseLocation(location);
            }
        }
    }

    @Override
    protected String getServiceName() {
        return Context.LOCATION_SERVICE;
    }

    @Override
    protected void onServiceCreated(Object service) {
        this.mLocationManager = (LocationManager) service;
    }

    @Override
    protected void onStartService() throws UpdateServiceException {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(ACCURACY);
        // Only providers that are enabled right now are returned; null is reported as a missing
        // service.
        List<String> locationProviders = mLocationManager.getProviders(criteria, true);
        if (locationProviders == null) {
            throw new UpdateServiceException("Service not available");
        }

        /*
         * Providers meeting this criteria deliver fine locations
         */
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        // The same criteria, now set to ACCURACY_FINE, decides per provider whether its fixes
        // count as fine.
        mProviders = new Hashtable<String, Provider>();

        for (String providerName : locationProviders) {
            LocationProvider locationProvider = mLocationManager.getProvider(providerName);
            mProviders.put(providerName, new Provider(providerName, locationProvider.meetsCriteria(criteria)));
            // Time and distance are minimums between updates, 60 s and 50 m, all delivered to this
            // one listener.
            mLocationManager.requestLocationUpdates(providerName, MINIMUM_REQUEST_TIME, MINIMUM_REQUEST_DISTANCE, this);
        }
    }

    @Override
    protected void onStopService() {
        // One call removes the registration for every provider.
        mLocationManager.removeUpdates(this);
        mProviders.clear();
    }

    /**
     * Per-provider state. mEnabled and mAvailable stay false until the matching callback arrives,
     * even for providers returned as enabled.
     */
    public class Provider {
        private static final double STATIC_LATITUDE = 48.137222;
        private static final double STATIC_LONGITUDE = 11.575278;

        private String mName;
        private boolean mIsFine;
        private boolean mEnabled;
        private boolean mAvailable;
        private Location mLocation;

        public Provider(String name, boolean isFine) {
            this.mName = name;
            this.mIsFine = isFine;
            Log.d(LOG_TAG, "Provider: " + name + " (" + (isFine ? "fine" : "coarse") + ")");
        }

        public void enabled() {
            mEnabled = true;
            Log.d(LOG_TAG, "Provider: " + mName + " was enabled");
        }

        public void disabled() {
            mEnabled = false;
            Log.d(LOG_TAG, "Provider: " + mName + " was disabled");
        }

        public void available(boolean available) {
            mAvailable = available;
            Log.d(LOG_TAG, "Provider: " + mName + " is" + (available ? "" : " not") + " available");
        }

        public void location(Location location) {
            mLocation = location;

            Log.d(LOG_TAG, "Provider: " + mName + " @ (" + location.getLatitude() + ", " + location.getLongitude() + ", " + location.getAccuracy() + ")");

            // The fine or coarse route is fixed when the Provider is built.
            if (this.mIsFine) {
                setFineLocation(location);
            } else {
                setCoarseLocation(location);
            }
        }

    }

}
