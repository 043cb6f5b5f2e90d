package com.pelrorix.sqynt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.pelrorix.ar.ArLob;
import com.pelrorix.ar.ArRenderContext;
import com.pelrorix.image.ImageDownloader;
import com.pelrorix.opengl.GLRenderManager;
import com.pelrorix.stubs.GLStandIn;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The host's part for a program under Robolectric: it starts the program from its activity, as
 * Android does, and stands in for the device (the fix, the sensors) and, through GLStandIn, for
 * the GL thread.
 */
public class ProgramHost {

	public static final double LATITUDE = 59.33;
	public static final double LONGITUDE = 18.06;

	public final ActivityController<? extends Activity> controller;
	public final Activity activity;
	public final GLStandIn gl;
	public final ArRenderContext context;
	private final Sensor mAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private final Sensor mCompass = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

	public ProgramHost(Class<? extends Activity> activityClass) throws Exception {
		shadowOf(sensorManager()).addSensor(mAccelerometer);
		shadowOf(sensorManager()).addSensor(mCompass);
		controller = Robolectric.buildActivity(activityClass).setup();
		activity = controller.get();
		gl = new GLStandIn((GLSurfaceView) activity.findViewById(R.id.gl));
		context = (ArRenderContext) ((GLRenderManager) gl.getRenderer()).getRenderContext();
		gl.surfaceCreated();
		gl.surfaceChanged(480, 800);
		idle();
	}

	public static SensorManager sensorManager() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	public static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	public void fix(String provider, double latitude, double longitude, long time) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(10f);
		location.setTime(time);
		// The location shadow keeps the updater's minimum time between fixes by this clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager()).simulateLocation(location);
		idle();
	}

	/**
	 * The device held in landscape (its x axis up), the camera tilted 10 degrees up and facing the
	 * compass heading in degrees; the earth's field 20 north and 40 down.
	 */
	public void heading(double degrees) {
		double h = Math.toRadians(degrees);
		float cos = (float) Math.cos(Math.toRadians(10));
		float sin = (float) Math.sin(Math.toRadians(10));
		float north = 20f;
		float down = 40f;
		float[] field = new float[] { (float) (-down * cos - north * Math.cos(h) * sin), (float) (north * Math.sin(h)),
				(float) (-north * Math.cos(h) * cos + down * sin) };
		SensorManager manager = sensorManager();
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mAccelerometer)
				.setValues(new float[] { 9.81f * cos, 0f, -9.81f * sin }).setTimestamp(System.nanoTime()).build());
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mCompass)
				.setValues(field).setTimestamp(System.nanoTime()).build());
	}

	public void frames(int count) {
		for (int i = 0; i < count; i++) {
			gl.drawFrame();
			idle();
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds, for at most ten seconds.
	 */
	public static boolean until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(20);
		}
		return false;
	}

	/**
	 * A private field's value, for what the program keeps to itself.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T get(Object object, String name) {
		try {
			Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(object);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public ArLob[] lobs() {
		return get(context, "mLobs");
	}

	/**
	 * The lob of that id, or null.
	 */
	public ArLob lob(String id) {
		for (ArLob lob : lobs()) {
			if (lob.hasId(id))
				return lob;
		}
		return null;
	}

	public List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (ArLob lob : lobs())
			titles.add(lob.getTitle());
		return titles;
	}

	public String splashText() {
		Object splash = get(context, "mSplash");
		return splash == null ? null : ((TextView) get(splash, "mProgressTextView")).getText().toString();
	}

	public void stop() {
		controller.pause().stop().destroy();
		idle();
	}

	/**
	 * After each test: the downloader is made once per process, as the application is, but
	 * Robolectric keeps its class from one test's application to the next. A download still under
	 * way ends first, and its callback runs in this test, not in the next one.
	 */
	public static void forgetImageDownloader() throws ReflectiveOperationException, InterruptedException {
		Field instance = ImageDownloader.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		Thread downloader = (Thread) instance.get(null);
		if (downloader != null) {
			downloader.interrupt();
			downloader.join(10000);
			idle();
		}
		instance.set(null, null);
	}
}
