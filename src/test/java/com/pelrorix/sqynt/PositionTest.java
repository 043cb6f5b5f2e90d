/*
 * Checks how fixes and sensor events reach the program. A GPS fix changes the splash text and
 * fills both layers. A coarse fix is ignored while the fine fix is recent, and a fix still queued
 * at a pause is dropped. Compass headings turn the projection, and pause and resume remove and
 * restore the location and sensor listeners.
 */
package com.pelrorix.sqynt;

import static com.pelrorix.sqynt.ProgramHost.LATITUDE;
import static com.pelrorix.sqynt.ProgramHost.LONGITUDE;
import static com.pelrorix.sqynt.ProgramHost.get;
import static com.pelrorix.sqynt.ProgramHost.locationManager;
import static com.pelrorix.sqynt.ProgramHost.sensorManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.pelrorix.ar.ArProjection;
import com.pelrorix.sensor.OrientationUpdater;

import org.junit.Test;

public class PositionTest extends ProgramTest {

	@Test
	public void aGpsFixReachesBothLayersAndSwitchesTheSplash() throws Exception {
		start(CombainActivity.class);
		host.fix(LocationManager.GPS_PROVIDER, LATITUDE, LONGITUDE, System.currentTimeMillis());
		// After the first fix the splash shows the load_lobs string.
		assertEquals(host.activity.getString(R.string.load_lobs), host.splashText());
		// The places layer asks for places, the users layer for users: both show.
		assertTrue(ProgramHost.until(() -> host.titles().contains("Harbour Cafe") && host.titles().contains("Anna")));
	}

	@Test
	public void aCoarseFixWaitsWhileTheFineFixIsRecent() throws Exception {
		// The network provider is enabled so that coarse fixes are delivered.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		start(CombainActivity.class);
		long time = System.currentTimeMillis();
		host.fix(LocationManager.GPS_PROVIDER, LATITUDE, LONGITUDE, time);
		// A network fix 60 s after the GPS fix leaves the latitude at the GPS value.
		host.fix(LocationManager.NETWORK_PROVIDER, 59.40, 18.10, time + 60000);
		assertEquals(LATITUDE, (float) get(host.context, "mLatitude"), 1e-4);
		// At 301 s the GPS fix no longer counts as recent and the coarse fix is taken, so the
		// limit lies somewhere between 60 s and 301 s.
		host.fix(LocationManager.NETWORK_PROVIDER, 59.41, 18.11, time + 301000);
		assertEquals(59.41, (float) get(host.context, "mLatitude"), 1e-4);
	}

	@Test
	public void aFixStillQueuedAtThePauseIsDroppedAndTheNextOneTaken() throws Exception {
		start(CombainActivity.class);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(59.40);
		location.setLongitude(18.10);
		shadowOf(locationManager()).simulateLocation(location);
		// The updater takes the fix and queues it; the queue runs after the pause.
		shadowOf(Looper.getMainLooper()).runOneTask();
		// The pause comes while the queued fix is still waiting; idle() then runs it, and the
		// check below shows that it was not taken.
		host.controller.pause();
		ProgramHost.idle();
		host.controller.resume();
		host.fix(LocationManager.GPS_PROVIDER, LATITUDE, LONGITUDE, System.currentTimeMillis());
		assertEquals(LATITUDE, (float) get(host.context, "mLatitude"), 1e-4);
	}

	@Test
	public void sensorEventsTurnTheProjection() throws Exception {
		start(CombainActivity.class);
		ArProjection projection = get(host.context, "mProjection");
		// Repeated readings let the azimuth settle within 1 degree of each heading.
		for (int i = 0; i < 100; i++)
			host.heading(90);
		assertEquals(90, projection.getAzimuth(), 1);
		for (int i = 0; i < 100; i++)
			host.heading(200);
		assertEquals(200, projection.getAzimuth(), 1);
		// The heading readings hold the device with its x axis up, which the projection reports as
		// UP.
		assertEquals(OrientationUpdater.UP, projection.getOrientation());
	}

	@Test
	public void pauseStopsBothUpdatersAndResumeStartsThem() throws Exception {
		start(CombainActivity.class);
		host.controller.pause();
		// A pause leaves no location or sensor listener registered, and resume registers both
		// again.
		assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
		assertTrue(shadowOf(sensorManager()).getListeners().isEmpty());
		host.controller.resume();
		assertFalse(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
		assertFalse(shadowOf(sensorManager()).getListeners().isEmpty());
	}
}
