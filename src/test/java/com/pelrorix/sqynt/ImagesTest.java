/*
 * Checks ImageDownloader against a FeedServer: a first request returns null and calls back later,
 * and the image is then kept in memory and in the image database. A new downloader finds the image
 * in the database while the server is down. Images of 32 KB or more are dropped, and a lob keeps
 * its default drawable when its image fails. ProgramHost.forgetImageDownloader() stands for a new
 * process.
 */
package com.pelrorix.sqynt;

import static com.pelrorix.sqynt.ProgramHost.LATITUDE;
import static com.pelrorix.sqynt.ProgramHost.LONGITUDE;
import static com.pelrorix.sqynt.ProgramHost.get;
import static com.pelrorix.sqynt.ProgramHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.widget.ImageView;

import com.pelrorix.ar.ArLob;
import com.pelrorix.image.ImageDatabase.Images;
import com.pelrorix.image.ImageDownloader;
import com.pelrorix.opengl.texture.GLTexturableView;
import com.pelrorix.stubs.FeedServer;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ImagesTest extends ProgramTest {

	private static final String ICONS = "http://icons.stand-in/";

	/**
	 * The byte length of the blob stored under the URL's external form, or -1 if there is no row;
	 * try-with-resources closes the cursor.
	 */
	private static int stored(URL url) {
		Application app = RuntimeEnvironment.getApplication();
		try (Cursor cursor = app.getContentResolver().query(Images.CONTENT_URI, new String[] { Images.DATA }, "url=?",
				new String[] { url.toExternalForm() }, null)) {
			return cursor.moveToFirst() ? cursor.getBlob(0).length : -1;
		}
	}

	@Test
	public void anImageIsFetchedOnceStoredAndServedFromMemoryThenFromTheDatabase() throws Exception {
		server = FeedServer.start();
		URL url = new URL(ICONS + "user_red.png");
		Drawable[] ready = new Drawable[1];
		// A first request returns null and delivers the drawable to the callback once it is
		// downloaded.
		assertNull(ImageDownloader.getImage(url, image -> ready[0] = image));
		assertTrue(until(() -> ready[0] != null));
		server.stop();
		// With the server stopped, the very same drawable comes back at once, so it is served from
		// memory.
		assertSame(ready[0], ImageDownloader.getImage(url, null));
		// The stored blob is exactly as long as the resource the server sends.
		assertEquals(FeedServer.class.getResourceAsStream("/stubs/user_red.png").readAllBytes().length, stored(url));

		// A new process finds it in the database, with the service down.
		ProgramHost.forgetImageDownloader();
		// A new downloader starts with nothing in memory, so the 32-pixel-wide image can only come
		// from the database.
		ImageDownloader.create(RuntimeEnvironment.getApplication());
		assertEquals(32, ImageDownloader.getImage(url, null).getIntrinsicWidth());
	}

	@Test
	public void anImageOf32KbOrMoreIsDropped() throws Exception {
		server = FeedServer.start();
		URL big = new URL(ICONS + "user_big.png");
		URL small = new URL(ICONS + "user_blue.png");
		boolean[] bigReady = new boolean[1];
		Drawable[] smallReady = new Drawable[1];
		ImageDownloader.getImage(big, image -> bigReady[0] = true);
		ImageDownloader.getImage(small, image -> smallReady[0] = image);
		// The downloads run in turn: the big one is over once the small one is ready.
		assertTrue(until(() -> smallReady[0] != null));
		// The big image's callback has not run, and nothing was stored for it.
		assertFalse(bigReady[0]);
		assertEquals(-1, stored(big));
	}

	@Test
	public void aLobShowsItsImageOnceReadyAndKeepsTheDefaultWhenItsUrlFails() throws Exception {
		start(CombainActivity.class);
		host.fix(LocationManager.GPS_PROVIDER, LATITUDE, LONGITUDE, System.currentTimeMillis());
		// Waits until the first user's lob shows a drawable that was not made from the default lob
		// resource.
		assertTrue(until(() -> lobImage("anna") != null && shadowOf(lobImage("anna")).getCreatedFromResId() != R.drawable.lob));
		Field instance = ImageDownloader.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		// The downloader's job list is read by reflection. Once it is empty, every download has
		// ended, the failing one included.
		List<?> jobs = get(instance.get(null), "mJobs");
		assertTrue(until(jobs::isEmpty));
		// Runs any callbacks still posted to the main looper before the check.
		ProgramHost.idle();
		// The lob whose image URL fails still shows the default drawable.
		assertEquals(R.drawable.lob, shadowOf(lobImage("cecilia")).getCreatedFromResId());
	}

	/**
	 * The lob's image drawable, or null while the lob or its view does not exist yet.
	 */
	private Drawable lobImage(String id) {
		ArLob lob = host.lob(id);
		GLTexturableView view = lob == null ? null : get(lob, "mLobView");
		return view == null ? null : ((ImageView) view.findViewById(R.id.combain_user_image)).getDrawable();
	}
}
