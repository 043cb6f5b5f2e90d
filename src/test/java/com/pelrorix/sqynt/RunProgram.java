package com.pelrorix.sqynt;

import android.app.Activity;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Not a test: the start of each program under Robolectric (see the README). It starts the program
 * from its activity with the feed stand-in up, gives it a GPS fix and the sensors, draws a few
 * frames a second for -Dseconds (10), then pauses and ends it. The app's log goes to the console.
 */
public class RunProgram extends ProgramTest {

	@Test
	public void combain() throws Exception {
		run(CombainActivity.class);
	}

	@Test
	@Config(application = SqyntForQype.class)
	public void sqyntForQype() throws Exception {
		run(SqyntForQypeActivity.class);
	}

	private void run(Class<? extends Activity> activityClass) throws Exception {
		ShadowLog.stream = System.out;
		start(activityClass);
		host.fix(LocationManager.GPS_PROVIDER, ProgramHost.LATITUDE, ProgramHost.LONGITUDE, System.currentTimeMillis());
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 10);
		for (int step = 1; System.currentTimeMillis() < end; step++) {
			host.heading(step * 3 % 360);
			host.gl.clear();
			host.frames(1);
			if (step % 5 == 0) {
				System.out.println("RunProgram: frame " + step + ": " + (host.splashText() != null ? "splash \"" + host.splashText() + "\", " : "")
						+ host.lobs().length + " lobs, " + host.gl.calls("glDrawArrays").size() + " shapes drawn, "
						+ host.gl.calls("glTexImage2D").size() + " textures loaded");
			}
			Thread.sleep(200);
		}
	}
}
