/*
 * Drives the Combain program through touches and keys once it has loaded its lobs. startWithLobs
 * starts it, gives a GPS fix and waits for 24 lobs. tapLob turns the heading toward a lob and taps
 * its projected screen point. The tests then read the selection and the detail view from the
 * context's private fields through ProgramHost.get. Every tap goes through dispatchTouchEvent and
 * is followed by ProgramHost.idle, so that its posted work has run before the asserts.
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

import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.pelrorix.ar.ArDetailView;
import com.pelrorix.ar.ArLob;
import com.pelrorix.ar.ArProjection;
import com.pelrorix.opengl.texture.GLTexturableView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TouchTest extends ProgramTest {

	private View mView;

	/**
	 * A down and an up at the same point, 50 ms apart, make one tap.
	 */
	private void tap(View view, float x, float y) {
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
		ProgramHost.idle();
	}

	private boolean key(int code) {
		return mView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	/**
	 * Turns the device to face the lob, draws a frame and taps the lob there, a metre above its
	 * foot.
	 */
	private void tapLob(ArLob lob) {
		// atan2(x, y) gives the bearing from the y axis toward x, so a lob at x = 1, y = 1 is
		// faced at a heading of 45 degrees.
		float[] xyd = new float[3];
		lob.getXyd(xyd);
		for (int i = 0; i < 100; i++)
			host.heading(Math.toDegrees(Math.atan2(xyd[0], xyd[1])));
		host.frames(1);
		float[] point = new float[2];
		// The point one metre above the lob's foot must project onto the screen, or the tap would
		// miss it; project returns false otherwise.
		assertTrue(((ArProjection) get(host.context, "mProjection")).project(xyd[0], xyd[1], 1f, point, 0));
		tap(mView, point[0], point[1]);
	}

	/**
	 * Taps need a full set of lobs: the wait for 24, the 300 ms pause and the 30 frames come
	 * before any test touches the screen.
	 */
	private void startWithLobs() throws Exception {
		start(CombainActivity.class);
		mView = host.activity.findViewById(R.id.gl);
		host.fix(LocationManager.GPS_PROVIDER, LATITUDE, LONGITUDE, System.currentTimeMillis());
		assertTrue(until(() -> host.lobs().length == 24));
		Thread.sleep(300);
		host.frames(30);
	}

	@Test
	public void aTapOnALobShowsItsDetailViewWhoseButtonOpensTheWebPage() throws Exception {
		startWithLobs();
		// Id "1000" is a place whose link is the page that the detail button opens below.
		ArLob cafe = host.lob("1000");
		tapLob(cafe);
		assertSame(cafe, get(host.context, "mSelectedLob"));
		// The next frame draws it over the radar, each a placed quad.
		host.gl.clear();
		host.frames(1);
		assertEquals(2, host.gl.calls("glRotatef").size());

		// The button of the detail view, drawn at the middle of the 480 x 800 screen.
		GLTexturableView detail = get(get(host.context, "mDetailView"), "mView");
		View button = detail.findViewById(R.id.qype_place_button);
		// Screen centre minus half the detail view is its left or top edge, plus half the button
		// reaches the button's centre. For a 300 wide detail and a 100 wide button at left 20: x =
		// 240 - 150 + 50 + 20 = 160.
		float x = 240 - detail.getWidth() / 2 + button.getWidth() / 2;
		float y = 400 - detail.getHeight() / 2 + button.getHeight() / 2;
		// The offsets of the button and of each parent are added until the detail view itself is
		// reached, since positions are relative to the parent.
		for (View view = button; view != detail; view = (View) view.getParent()) {
			x += view.getLeft();
			y += view.getTop();
		}
		tap(mView, x, y);
		// getNextStartedActivity pops the next intent that was started, so each intent is checked
		// only once.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://places.stand-in/place/1000", intent.getDataString());
		assertSame(cafe, get(host.context, "mSelectedLob"));

		// A tap outside closes it; so does Back, which is not taken without a selection.
		tap(mView, 5, 5);
		// The tap at (5, 5) is in the corner, outside the detail view at the screen's middle.
		assertNull(get(host.context, "mSelectedLob"));
		tapLob(cafe);
		assertTrue(key(KeyEvent.KEYCODE_BACK));
		assertNull(get(host.context, "mSelectedLob"));
		assertFalse(key(KeyEvent.KEYCODE_BACK));

		// The ground just ahead has no lob.
		tap(mView, 240, 790);
		assertNull(get(host.context, "mSelectedLob"));
	}

	@Test
	public void aTapWhileTheSelectedLobIsRemovedClosesItsDetailView() throws Exception {
		startWithLobs();
		tapLob(host.lob("1000"));
		host.frames(1);
		// A new answer of the feed removes the lob on its own thread: the detail view goes first.
		((ArDetailView) get(host.context, "mDetailView")).remove();
		// The tap lands at the centre, where the removed detail view sat, and must clear the
		// selection instead of acting on that view.
		tap(mView, 240, 400);
		assertNull(get(host.context, "mSelectedLob"));
	}

	@Test
	public void theDetailButtonIsDisabledWithoutALinkOrANumber() throws Exception {
		startWithLobs();
		// A place built by hand: its fifth property holds the rating, optionally followed by ";"
		// and a link, and the button is enabled only when a link is present.
		QypePlace place = new QypePlace();
		place.setContext(host.activity);
		place.setProperties("1001", "Old Mill", 59.33f, 18.06f, "2.0");
		GLTexturableView view = place.createDetailView("40 m");
		assertFalse(view.findViewById(R.id.qype_place_button).isEnabled());
		place.setProperties("1001", "Old Mill", 59.33f, 18.06f, "2.0;http://places.stand-in/place/1001");
		assertTrue(place.createDetailView("40 m").findViewById(R.id.qype_place_button).isEnabled());

		// Bertil has no number: a tap on his button starts nothing.
		ArLob bertil = host.lob("bertil");
		// Bertil's row has no tel, so his detail button is disabled.
		tapLob(bertil);
		assertSame(bertil, get(host.context, "mSelectedLob"));
		GLTexturableView detail = get(get(host.context, "mDetailView"), "mView");
		View button = detail.findViewById(R.id.combain_user_button);
		assertFalse(button.isEnabled());
		// The tap point is one pixel inside the button's top-left corner, in the detail view's own
		// coordinates: the parents' offsets are added, and the tap goes to the detail view rather
		// than the GL view.
		int[] at = new int[] { button.getLeft() + 1, button.getTop() + 1 };
		for (View parent = (View) button.getParent(); parent != detail; parent = (View) parent.getParent()) {
			at[0] += parent.getLeft();
			at[1] += parent.getTop();
		}
		tap(detail, at[0], at[1]);
		// Null means that no intent was started by the tap.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void dpadUpGivesTheBirdViewAndDownTheGroundView() throws Exception {
		startWithLobs();
		assertTrue(key(KeyEvent.KEYCODE_DPAD_UP));
		host.gl.clear();
		host.frames(1);
		// The first translation of the frame puts the camera at minus the altitude of the chosen
		// view. The delta of 0 demands an exact match.
		assertEquals(-ArProjection.BIRDVIEW_ALTITUDE, (Float) host.gl.calls("glTranslatef").get(0).args[2], 0f);
		// The distances in use are the bird view's own object, not a copy of it.
		assertSame(get(host.context, "mBirdView"), get(host.context, "mDistances"));
		assertTrue(key(KeyEvent.KEYCODE_DPAD_DOWN));
		host.gl.clear();
		host.frames(1);
		assertEquals(-ArProjection.GROUNDVIEW_ALTITUDE, (Float) host.gl.calls("glTranslatef").get(0).args[2], 0f);
		assertSame(get(host.context, "mGroundView"), get(host.context, "mDistances"));
	}
}
