/*
 * Hosts the AR camera screen and connects it to the application object. Creation passes the
 * display density and keeps the screen on. Each start inflates the camera layout and registers its
 * GL view with the application. Pause and resume are forwarded to the application, with logging
 * shut down after the pause and started before the resume.
 */
package com.pelrorix.sqynt;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.pelrorix.ar.ArApplication;
import com.pelrorix.ar.ArGLView;
import com.pelrorix.utils.LogUtils;

public class SqyntForQypeActivity extends Activity {
	private static final String LOG_TAG = SqyntForQypeActivity.class
			.getSimpleName();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// pass the display's pixel density to the application
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		ArApplication.setScreenDensity(displayMetrics.density);

		// keep the screen on while the activity is visible
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Log.d(this.getClass().getSimpleName(), "onCreate()");
	}

	@Override
	protected void onStart() {
		super.onStart();

		try {
			// The layout is set in onStart rather than onCreate, so every restart inflates a fresh
			// layout and registers the new GL view.
			setContentView(R.layout.ar_camera);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// register the glview with the application
		((ArApplication) getApplication()).setGLView((ArGLView) findViewById(R.id.gl));
		Log.d(this.getClass().getSimpleName(), "onStart()");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(LOG_TAG, "Orientation changed");
	}

	@Override
	protected void onPause() {
		super.onPause();

		((ArApplication) getApplication()).onActivityPause();
		// Logging closes only after the application has handled the pause.
		LogUtils.exit();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Logging starts before the application resumes, so the resume work can log.
		LogUtils.init();
		((ArApplication) getApplication()).onActivityResume();
	}

}
