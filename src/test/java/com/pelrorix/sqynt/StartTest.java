/*
 * Checks that each program's activity, started through ProgramHost with the feed server up, builds
 * its AR screen: the application's layers, the GL and camera views, the renderer, the touch
 * listener, key handling, the keep-screen-on flag and a splash as first frame.
 */
package com.pelrorix.sqynt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.pelrorix.ar.ArApplication;
import com.pelrorix.ar.ArGLView;
import com.pelrorix.opengl.GLRenderManager;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class StartTest extends ProgramTest {

	@Test
	public void combainStartsFromItsActivity() throws Exception {
		start(CombainActivity.class);
		assertStarted(2);
	}

	@Test
	@Config(application = SqyntForQype.class)
	public void sqyntForQypeStartsFromItsActivity() throws Exception {
		start(SqyntForQypeActivity.class);
		assertStarted(1);
	}

	/**
	 * The layer count is the only difference between the programs: 2 for Combain, 1 for
	 * SqyntForQype, as read from the application's layer list.
	 */
	private void assertStarted(int layers) {
		assertEquals(layers, ((ArApplication) host.activity.getApplication()).getLayers().size());
		View gl = host.activity.findViewById(R.id.gl);
		assertTrue(gl instanceof ArGLView);
		assertNotNull(host.activity.findViewById(R.id.camera));
		assertTrue(host.gl.getRenderer() instanceof GLRenderManager);
		// The GL view's touch listener must be the very object the host exposes as its context,
		// not a separate listener.
		assertSame(host.context, shadowOf(gl).getOnTouchListener());
		// DPAD_UP has to be consumed even right after start, before any fix has come in.
		assertTrue(gl.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
		assertNotEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The first frame is the splash: its logo and progress view uploaded, the position text.
		host.frames(1);
		assertEquals(2, host.gl.calls("glTexImage2D").size());
		assertEquals(host.activity.getString(R.string.load_position), host.splashText());
	}
}
