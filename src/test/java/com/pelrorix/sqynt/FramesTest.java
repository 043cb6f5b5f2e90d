/*
 * Checks the render frames by counting the GL calls that GLStandIn records while host.frames()
 * draws. Recorded calls build up until host.gl.clear(), so each check clears first and then draws
 * the frames it counts. startPastTheSplash() brings the program to its first frame without a
 * splash, and the tests go on from there. Lob state is read through the host, by reflection.
 */
package com.pelrorix.sqynt;

import static com.pelrorix.sqynt.ProgramHost.LATITUDE;
import static com.pelrorix.sqynt.ProgramHost.LONGITUDE;
import static com.pelrorix.sqynt.ProgramHost.get;
import static com.pelrorix.sqynt.ProgramHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;

import com.pelrorix.ar.ArLob;
import com.pelrorix.ar.ArProjection;
import com.pelrorix.ar.ArRadarView;
import com.pelrorix.ar.ArSplash;
import com.pelrorix.stubs.GLStandIn;

import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FramesTest extends ProgramTest {

	/**
	 * The number of recorded calls of the named GL function since the last clear.
	 */
	private int count(String name) {
		return host.gl.calls(name).size();
	}

	/**
	 * args[0] of glDrawArrays is the primitive mode, so this counts the draws of one primitive
	 * kind.
	 */
	private int draws(int mode) {
		int draws = 0;
		for (GLStandIn.Call call : host.gl.calls("glDrawArrays")) {
			if ((Integer) call.args[0] == mode)
				draws++;
		}
		return draws;
	}

	/**
	 * The number of lobs in the current lob array that are not culled.
	 */
	private int shown() {
		int shown = 0;
		for (ArLob lob : host.lobs()) {
			if (!lob.isCulled())
				shown++;
		}
		return shown;
	}

	/**
	 * Starts Combain, waits for its places and users and draws until the splash is gone.
	 */
	private void startPastTheSplash() throws Exception {
		start(CombainActivity.class);
		// Three frames with the splash up: two uploads in the first frame, then one in each later
		// frame.
		host.frames(3);
		// The progress view turns: it is uploaded again at every frame after the first.
		assertEquals(2 + 1 + 1, count("glTexImage2D"));
		// The fix sets off both feeds, and the wait lasts until all 24 lobs are in.
		host.fix(LocationManager.GPS_PROVIDER, LATITUDE, LONGITUDE, System.currentTimeMillis());
		assertTrue(until(() -> host.lobs().length == 24));
		Thread.sleep(300);
		host.gl.clear();
		host.frames(1);
		assertNull(get(host.context, "mSplash"));
		// The frame that drops the splash deletes no texture yet; the deletes follow in the next
		// frame.
		assertEquals(0, count("glDeleteTextures"));
	}

	@Test
	public void framesGoFromTheSplashToTheRingsLobsAndRadar() throws Exception {
		startPastTheSplash();
		// The splash's logo and progress textures are freed at the next frame.
		host.gl.clear();
		host.frames(1);
		assertEquals(2, count("glDeleteTextures"));
		// Ground rings; one lob texture within the pass's single load, and the radar.
		assertEquals(11, draws(GL10.GL_TRIANGLE_FAN));
		assertEquals(2, count("glTexImage2D"));
		assertEquals(2, draws(GL10.GL_TRIANGLE_STRIP));

		// Once every lob is loaded, each one not culled is a quad; Erik, 97 km away, is culled.
		host.frames(30);
		// 24 lobs with one culled leaves 23 shown.
		assertEquals(23, shown());
		host.gl.clear();
		host.frames(1);
		// One strip for each shown lob, plus one for the radar, just as the first frame drew 2
		// with one lob loaded.
		assertEquals(shown() + 1, draws(GL10.GL_TRIANGLE_STRIP));

		// The radar turns with the azimuth.
		for (int i = 0; i < 100; i++)
			host.heading(120);
		host.gl.clear();
		host.frames(1);
		ArProjection projection = get(host.context, "mProjection");
		// The frame's first glRotatef takes the azimuth as its angle.
		assertEquals(projection.getAzimuth(), (Float) host.gl.calls("glRotatef").get(0).args[0], 0.01f);
		assertEquals(120f, projection.getAzimuth(), 1f);
	}

	@Test
	public void aSplashWithoutConfigurationDrawsItsBackgroundAlone() throws Exception {
		start(CombainActivity.class);
		ArSplash splash = new ArSplash(host.activity.getResources(), null);
		splash.setup(new int[] { 0, 0, 480, 800 });
		splash.positioningDone();
		host.gl.clear();
		// A splash built without configuration uploads nothing and draws one strip, its
		// background.
		assertTrue(splash.render(host.gl.gl()));
		assertEquals(1, draws(GL10.GL_TRIANGLE_STRIP));
		assertEquals(0, count("glTexImage2D"));
	}

	@Test
	public void texturesAreLoadedAgainAfterANewSurface() throws Exception {
		startPastTheSplash();
		host.frames(30);
		host.gl.clear();
		host.frames(1);
		// Once every lob is loaded, a frame generates no texture names.
		assertEquals(0, count("glGenTextures"));

		// A new surface makes every texture get a new name: two in the first frame, then, over 30
		// more frames, one for each shown lob plus one for the radar, all counted since the clear.
		host.gl.surfaceCreated();
		host.gl.clear();
		host.frames(1);
		assertEquals(2, count("glGenTextures"));
		host.frames(30);
		assertEquals(shown() + 1, count("glGenTextures"));
	}

	@Test
	public void theRadarHasADotForEachLobNotCulled() throws Exception {
		startPastTheSplash();
		// The radar's dots view is reached by reflection and drawn into a bitmap of its own size.
		ArRadarView dots = get(get(host.context, "mRadar"), "mDotsView");
		Bitmap bitmap = Bitmap.createBitmap(dots.getWidth(), dots.getHeight(), Bitmap.Config.ARGB_8888);
		dots.draw(new Canvas(bitmap));
		float[] xyd = new float[3];
		float range = 0;
		for (ArLob lob : host.lobs()) {
			// Only lobs for which getXyd returns false are placed; range becomes the largest
			// xyd[2] among them.
			if (!lob.getXyd(xyd))
				range = Math.max(range, xyd[2]);
		}
		float center = dots.getWidth() / 2f;
		// The farthest lob lands 2 pixels inside the radius: a width of 100 gives centre 50, and a
		// range of 1000 then gives a scale of 48/1000 = 0.048.
		float scale = (center - 2) / range;
		for (ArLob lob : host.lobs()) {
			if (!lob.getXyd(xyd))
				assertEquals(lob.getTitle(), 0xFFFF4040, bitmap.getPixel((int) (center + xyd[0] * scale), (int) (center - xyd[1] * scale)));
		}
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		assertTrue(Arrays.stream(pixels).filter(pixel -> pixel == 0xFFFF4040).count() > 23);
	}
}
