/*
 * Drives the AR OpenGL scene and its input. It draws a splash until that finishes, then distance
 * rings, the lobs, a radar and the detail view of a selected lob. Layer callbacks keep mMobs and
 * mSobs current, matching incoming Mob and Sob items by id so existing ArLob objects are reused
 * and dropped ones get remove(). Every such change ends in joinLobs, which merges both arrays into
 * a new farthest-first mLobs and swaps it in under this object's lock. Rendering, hit tests and
 * texture loss read that array under the same lock. Touches go to the radar and lobs, or to the
 * detail view while a lob is selected.
 */
package com.pelrorix.ar;

import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.pelrorix.geo.Geo;
import com.pelrorix.layer.LayerUpdateListener;
import com.pelrorix.layer.mob.Mob;
import com.pelrorix.layer.sob.Sob;
import com.pelrorix.opengl.GLController;
import com.pelrorix.opengl.GLRenderContext;
import com.pelrorix.opengl.GLUtilities;
import com.pelrorix.opengl.GLView;
import com.pelrorix.opengl.renderable.GLCircle;
import com.pelrorix.opengl.texture.GLTexturableViewInflater;
import com.pelrorix.opengl.texture.GLTextureManager;
import com.pelrorix.sensor.OrientationUpdater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.microedition.khronos.opengles.GL10;

public class ArRenderContext implements GLRenderContext, 
	LayerUpdateListener, GestureDetector.OnGestureListener, View.OnKeyListener, View.OnTouchListener {
	
	private static final String LOG_TAG = "ArRenderContext";
	
	/**
	 * Created with the constructor and handed to every ArLob built here; an Android Handler binds
	 * to the looper of the thread that creates it.
	 */
	private Handler mHandler = new Handler();
	private Resources mResources;
	private ArSplashConfiguration mSplashConfig;
	private ArProjection mProjection;
	/**
	 * Sorted union of mMobs and mSobs, farthest first. joinLobs replaces it whole rather than
	 * editing it, so a reader holding the old reference still sees a complete array.
	 */
	private ArLob[] mLobs;
	private ArLob[] mMobs;
	private ArLob[] mSobs;
	/**
	 * Collects sobs between onSobsStartLocationChanged or onSobsStartMaxDistance and onSobsDone,
	 * which turns it into mSobs.
	 */
	private ArrayList<ArLob> mBuildSobs;
	
	private ArRadar mRadar;
	
	private GLCircle[] mGroundView;
	private GLCircle[] mBirdView;
	/**
	 * Points at either mGroundView or mBirdView; onKey switches it, and renderDistances draws
	 * whichever is current.
	 */
	private GLCircle[] mDistances;
	
	private float mLatitude;
	private float mLongitude;
	
	private ArSplash mSplash;
	private ArDetailView mDetailView;
	
	private ArLob mSelectedLob;
	private GestureDetector mGestureDetector;
	
	private Comparator<? super ArLob> mLobComparator;

	/**
	 * Cap returned by the application when this registers as listener; it limits kept mobs and is
	 * the base of onSob's return value.
	 */
	private int mMaxLobs;
	static final int MAX_LOBS = 20;
	
	private static final int TOUCH_NEW = 0;
	private static final int TOUCH_GESTURE = 1;
	private static final int TOUCH_SELECTED = 2;
	
	/**
	 * TOUCH_NEW on each ACTION_DOWN. TOUCH_GESTURE while the gesture detector owns the sequence.
	 * TOUCH_SELECTED while the detail view owns it.
	 */
	private int mTouchState;
	
	public ArRenderContext(ArApplication app, OrientationUpdater orientationUpdater, ArConfiguration config) {
		
		GLTexturableViewInflater.setInflater(LayoutInflater.from(app));
		
		mResources = app.getResources();
		mSplashConfig = config.getSplashConfiguration();
		mMaxLobs = app.setLayerUpdateListener(this, MAX_LOBS);
		
		mProjection = new ArProjection(orientationUpdater);
		
		mLobs = new ArLob[0];
		mMobs = new ArLob[0];
		mBuildSobs = new ArrayList<ArLob>();
		mSobs = new ArLob[0];
		
		float[] distances = new float[] { 
				150f, 100f, 50f, 25f, 10f};
				
		int max = distances.length;
		// Two circles per distance plus one closing disk, drawn largest first. Blending is off
		// when they render, so each zero-alpha inner circle overwrites its gray circle's middle
		// and leaves a ring. For example, 150 yields a ring from 135 to 150.
		mGroundView = new GLCircle[2 * max + 1];
		mDistances = mGroundView;
		
		int s;
		float distance;
		GLCircle c1;
		GLCircle c2;
		
		for (int i = 0; i < max; i++) {
			s = i << 1;
			distance = distances[i];
			c1 = new GLCircle();
			c2 = new GLCircle();
			
			c1.formXY(0f, 0f, 0f, distance);
			c1.setColor(0.5f, 0.5f, 0.5f, 0.25f);
			mGroundView[s] = c1;
			
			c2.formXY(0f, 0f, 0f, 0.9f * distance);
			c2.setColor(0f, 0f, 0f, 0f);
			mGroundView[s + 1] = c2;
		}
		
		c1 = new GLCircle();
		c1.formXY(0f, 0f, 0f, 1f);
		c1.setColor(0.5f, 0.5f, 0.5f, 0.25f);
		mGroundView[2 * max] = c1;
		
		distances = new float[] { 
				1500f, 1000f, 500f, 250f, 100f};
				
		max = distances.length;
		mBirdView = new GLCircle[2 * max + 1];
		
		float height;
		for (int i = 0; i < max; i++) {
			s = i << 1;
			distance = distances[i];
			// Equals 10 * sqrt(1 + (distance / 200)^2), so rings widen with range. At 100 the
			// width is about 11.2, giving a ring from 88.8 to 100; at 1500 it is about 75.7.
			height = (float)(10 / Math.sin(Math.atan(200f / distance)));
			
			c1 = new GLCircle();
			c2 = new GLCircle();
			
			c1.formXY(0f, 0f, 0f, distance);
			c1.setColor(0.5f, 0.5f, 0.5f, 0.25f);
			mBirdView[s] = c1;
			
			c2.formXY(0f, 0f, 0f, distance - height);
			c2.setColor(0f, 0f, 0f, 0f);
			mBirdView[s + 1] = c2;
		}
		
		c1 = new GLCircle();
		c1.formXY(0f, 0f, 0f, 5f);
		c1.setColor(0.5f, 0.5f, 0.5f, 0.25f);
		mBirdView[2 * max] = c1;
		
		// No position yet; onDrawFrame skips lobs and the radar while it holds.
		mLatitude = Geo.INVALID_COORDINATE;
		mLongitude = Geo.INVALID_COORDINATE;
		
		// Sorts farthest first
		mLobComparator = new Comparator<ArLob>() {
			public int compare(ArLob lob0, ArLob lob1) {
				float dist0 = lob0.getDistance();
				float dist1 = lob1.getDistance();
				
				if (dist0 > dist1) {
					return -1;
				} else if (dist0 < dist1) {
					return 1;
				} else {
					return 0;
				}
			}
		};
		
		mRadar = new ArRadar(config.getRadarLayout());
		
		mDetailView = new ArDetailView();
		
		// Long press is off, so onLongPress does not fire from this detector.
		mGestureDetector = new GestureDetector(this);
		mGestureDetector.setIsLongpressEnabled(false);
	}

	/**
	 * Reports to a running splash that a position has arrived; mSplash is null once the splash has
	 * ended.
	 */
	private void updateSplash() {
		if (null != mSplash) {
			mSplash.positioningDone();
		}
	}
	
	private void stopSplash() {
		if (null != mSplash) {
			mSplash.stop();
		}
	}
	
	/**
	 * No-op when the lob is already selected. The lob must not be null, since select() is called
	 * on it.
	 */
	private synchronized void selectLob(ArLob lob) {
		if (mSelectedLob != lob) {
			lob.select();
			mDetailView.setLob(lob);
			mSelectedLob = lob;
		}
	}
	
	/**
	 * Not synchronized itself. The overload below calls it under the lock; onPause, onKey and
	 * onTouch call it directly.
	 */
	private void deselectLob() {
		if (null != mSelectedLob) {
			mSelectedLob.deselect();
			mDetailView.remove();
			mSelectedLob = null;
		}
	}
	
	/**
	 * Clears the selection only when the given lob is the one selected, so deselecting another lob
	 * does nothing.
	 */
	synchronized void deselectLob(ArLob lob) {
		if (mSelectedLob == lob) {
			deselectLob();
		}
	}
	
	public void prepareView(GLView glView) {
		glView.setRenderMode(GLView.RENDERMODE_CONTINUOUSLY);
	}

	public boolean needsDepth() {
		return false;
	}

	public boolean needsTranslucent() {
		return true;
	}

	/**
	 * While a splash exists, only the splash is drawn. When its render returns false, the splash
	 * is dropped and normal drawing starts next frame. Lobs and the radar wait for a valid
	 * latitude; the detail view is drawn last so it lies on top.
	 */
	public void onDrawFrame(GL10 gl) {
		ArProjection projection = mProjection;
		ArSplash splash = mSplash;
		
		if (null != splash) {
			projection.ortho(gl);
			if (!splash.render(gl)) {
				mSplash = null;
			}
			
			return;
		}
		
		projection.project(gl);
		
		renderDistances(gl);
		
		if (mLatitude != Geo.INVALID_COORDINATE) {
			renderLobs(gl);
			projection.ortho(gl);
			mRadar.render(gl, projection.getAzimuth());
		}
		
		if (null != mSelectedLob) {
			projection.ortho(gl);
			mDetailView.render(gl, projection.getOrientation());
		}
	}

	private void renderDistances(GL10 gl) {
		GLUtilities.disableTextures(gl);
		GLUtilities.disableBlend(gl);
		
		GLCircle[] circles = mDistances;
		for (GLCircle circle : circles) {
			circle.render(gl);
		}
	}
	
	/**
	 * Lobs are drawn in array order, farthest first. With no depth buffer requested, nearer lobs
	 * paint over farther ones. The lock keeps the array from changing mid-frame while selection or
	 * texture reloads run.
	 */
	private synchronized void renderLobs(GL10 gl) {
		GLUtilities.enableTextures(gl);
		GLUtilities.enableBlend(gl);
		GLTextureManager.setAllowedLoads(1);
		
		ArLob[] lobs = mLobs;
		for (ArLob lob : lobs) {
			lob.render(gl);
		}
	}
	
	public void onSurfaceCreated(GL10 gl) {
		gl.glClearColor(0f, 0f, 0f, 0f);
	}

	/**
	 * Vertex arrays are enabled here once per viewport change; every later draw relies on that
	 * state.
	 */
	public void onViewPortChanged(GL10 gl, int[] size) {
		if (null != mSplash) {
			mSplash.setup(size);
		}
		
		mDetailView.setup(size);
		
		mProjection.onViewPortChanged(gl, size);
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		GLUtilities.disableTextures(gl);
		GLUtilities.disableBlend(gl);
	}

	public void onPause() {
		deselectLob();
	}

	/**
	 * Each resume starts a fresh splash and forgets the position, so lobs and the radar stay
	 * hidden until the next location callback.
	 */
	public void onResume() {
		mSelectedLob = null;
		mSplash = new ArSplash(mResources, mSplashConfig);
		mLatitude = Geo.INVALID_COORDINATE;
		mLongitude = Geo.INVALID_COORDINATE;
	}

	/**
	 * wait(1) releases this object's lock for up to one millisecond, letting the render thread and
	 * touch handling in between per-lob updates. An interrupt is only printed.
	 */
	private synchronized void rest() {
		try {
			wait(1);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void joinLobs() {
		ArLob[] mobs = mMobs;
		int mobCount = mobs.length;
		ArLob[] sobs = mSobs;
		int sobCount = sobs.length;
		int max = mobCount + sobCount;
		
		ArLob[] lobs = new ArLob[max];
		
		System.arraycopy(mobs, 0, lobs, 0, mobCount);
		System.arraycopy(sobs, 0, lobs, mobCount, sobCount);
		
		// Sorting happens outside the lock; only the swap of mLobs and the radar update need it.
		// For example, 3 mobs and 2 sobs give 5 entries, nearest last.
		Arrays.sort(lobs, mLobComparator);
		synchronized (this) {
			mLobs = lobs;
			mRadar.setLobs(lobs);
		}
		
		logLobs(mLobs);
	}
	
	private void logLobs(ArLob[] lobs) {
	}
	
	/**
	 * Mob distances change with the position, so the merged order is rebuilt. With no mobs, only
	 * the position and splash are updated.
	 */
	public void onMobsLocationChanged(float latitude, float longitude) {
		long time0 = System.currentTimeMillis();
		
		updateSplash();
		
		mLatitude = latitude;
		mLongitude = longitude;
		
		ArLob[] mobs = mMobs;
		int max = mobs.length;
		
		if (max > 0) {
			ArLob mob;
			for (int i = 0; i < max; i++) {
				mob = mobs[i];
				mob.update(latitude, longitude);
				rest();
			}
			
			joinLobs();
		}
		
		long time1 = System.currentTimeMillis() - time0;
		Log.d(LOG_TAG, "ArRenderContext " +
				"onMobsLocationChanged() time: " + time1);
	}
	
	public void onClearMobs() {
		ArLob[] mobs = mMobs;
		
		for (ArLob mob : mobs) {
			mob.remove();
		}

		mMobs = new ArLob[0];
		joinLobs();
	}
	
	/**
	 * Matches new mobs to old ones by id, which is quadratic in the counts. A repeated id among
	 * new mobs matches nothing the second time, because the old lob was nulled, so it is created
	 * anew. Either way newIndex ends at newMax. The caller's array is altered by the nulling.
	 */
	public void onMobs(Mob[] mobs) {
		long time0 = System.currentTimeMillis();
		ArLob[] oldMobs = mMobs;
		int oldMax = oldMobs.length;
		int newMax = mobs.length;
		
		if (newMax > 0) {
			stopSplash();
			
			// May still be Geo.INVALID_COORDINATE if no location has arrived yet.
			float latitude = mLatitude;
			float longitude = mLongitude;

			String id;
			ArLob[] newMobs = new ArLob[newMax];
			int newIndex = 0;
			
			if (oldMax > 0) {
				ArLob oldMob;
				Mob newMob;
				for (int n = 0; n < newMax; n++) {
					newMob = mobs[n];
					id = newMob.getId();
					
					for (int o = 0; o < oldMax; o++) {
						oldMob = oldMobs[o];
						
						if (null != oldMob && oldMob.hasId(id)) {
							oldMob.update(latitude, longitude, newMob);
							oldMobs[o] = null; // prevent removing
							mobs[n] = null; // prevent adding as new below
							newMobs[newIndex++] = oldMob;
							rest();
							break;
						}
					}
				}
				
				for (ArLob lob : oldMobs) {
					if (null != lob) {
						lob.remove();
					}
				}
			}

			long time = System.currentTimeMillis();
			int created = 0;
			ArLob newArLob;
			Handler handler = mHandler;
			
			for (Mob mob : mobs) {
				if (null != mob) {
					created++;
					newArLob = new ArLob(this, handler, mob);
					newArLob.update(latitude, longitude, mob);
					newMobs[newIndex++] = newArLob;
					rest();
				}
			}
			
			time = System.currentTimeMillis() - time;
			if (created > 0) {
				Log.d(LOG_TAG, 
					"ArRenderContext onMobs(): new ArLob took " + time 
					+ " ms, (" + created + " a " + (time / created) + " ms)");
			}
			
			Arrays.sort(newMobs, mLobComparator);
			
			int max = mMaxLobs;
			
			// Only the nearest mMaxLobs entries, the last ones, are kept; every farther entry gets
			// remove().
			if (newMax > max) {
				ArLob[] lobs = new ArLob[max];
				// With 25 mobs and a cap of 20, entries 5 to 24 are kept and entries 0 to 4 get
				// remove().
				System.arraycopy(newMobs, newMax - max, lobs, 0, max);
				for (int i = 0; i < newMax - max; i++) {
					newMobs[i].remove();
				}
				
				mMobs = lobs;
			} else {
				mMobs = newMobs;
			}
		} else if (oldMax > 0) {
			for (ArLob lob : oldMobs) {
				lob.remove();
			}
			
			mMobs = new ArLob[0];
		}
		
		long time1 = System.currentTimeMillis() - time0;
		
		Log.d(LOG_TAG, "ArRenderContext onMobs(" + newMax 
				+ ") took " + time1 + " ms");
		
		joinLobs();
	}

	public void onClearSobs() {
		ArLob[] sobs = mSobs;
		
		for (ArLob sob : sobs) {
			sob.remove();
		}
		mSobs = new ArLob[0];
		joinLobs();
	}
	
	public void onSobsStartLocationChanged(float latitude, float longitude) {
		updateSplash();
		
		mLatitude = latitude;
		mLongitude = longitude;
		// Every old sob not added again before onSobsDone will be removed there.
		mBuildSobs.clear();
	}
	
	/**
	 * Carries over existing sobs within the distance as the same objects, so onSob skips their ids
	 * and onSobsDone keeps them.
	 */
	public void onSobsStartMaxDistance(float distance) {
		ArrayList<ArLob> list = mBuildSobs;
		list.clear();
		
		ArLob[] sobs = mSobs;
		int max = sobs.length;
		ArLob sob;
		
		for (int i = 0; i < max; i++) {
			sob = sobs[i];
			if (sob.getDistance() <= distance) {
				list.add(sob);
			}
		}
	}
	
	/**
	 * Ids already in the build list are skipped. The result is the remaining room, e.g. a cap of
	 * 20 with 18 collected returns 2, and goes negative once the list passes the cap.
	 */
	public int onSob(Sob sob) {
		ArrayList<ArLob> list = mBuildSobs;
		int max = list.size();
		boolean add = true;
		
		String id = sob.getId();
		ArLob lob;
		for (int i = 0; i < max; i++) {
			lob = list.get(i);
			if (lob.hasId(id)) {
				add = false;
				break;
			}
		}
		
		if (add) {
			ArLob newArLob = new ArLob(this, mHandler, sob);
			newArLob.update(mLatitude, mLongitude, sob);
			list.add(newArLob);
		}
		rest();
		
		return mMaxLobs - list.size();
	}
	
	public void onSobsDone() {
		stopSplash();
		
		ArrayList<ArLob> list = mBuildSobs;
		ArLob[] sobs = mSobs;
		int max = sobs.length;

		for (int i = 0; i < max; i++) {
			ArLob sob = sobs[i];
			// An old sob survives only if indexOf finds it in the build list, as happens for those
			// onSobsStartMaxDistance carried over.
			if (-1 == list.indexOf(sob)) {
				sob.remove();
			}
		}
		
		max = list.size();
		sobs = new ArLob[max];
		mSobs = sobs;
		
		if (max > 0) {
			for (int i = 0; i < max; i++) {
				sobs[i] = list.get(i);
			}
			list.clear();
			
			Arrays.sort(sobs, mLobComparator);
		}
		
		joinLobs();
	}

	public void setController(GLController controller) {
		controller.setOnTouchListener(this);
		controller.setOnKeyListener(this);
	}
	
	/**
	 * Runs under the lock so every lob in the current array, and the radar, is told to refresh
	 * together.
	 */
	public synchronized void onTexturesLost() {
		ArLob[] lobs = mLobs;
		int max = lobs.length;
		for (int i = 0; i < max; i++) {
			lobs[i].forceUpdate();
		}
		
		mRadar.forceUpdate();
	}
	
	/**
	 * Called from the gesture detector within onTouch. The lock on this is taken before the lock
	 * on the projection, the same order onTouch's detail-view path relies on for the projection.
	 * The radar gets its own copy of the event.
	 */
	public synchronized boolean onDown(MotionEvent e) {
		ArProjection projection = mProjection;
		
		synchronized (projection) {
			if (mRadar.onTouchOrtho(MotionEvent.obtain(e), projection)) {
				Log.d(LOG_TAG, "ArRenderContext Touched the radar");
				return true;
			}
			
			ArLob[] lobs = mLobs;
			int max = lobs.length;
			if (max > 0) {
				ArLob lob;
				float x = e.getX();
				float y = e.getY();
				
				// Nearest lobs are last, so test them first
				for (int i = max - 1; i >= 0; i--) {
					lob = lobs[i];
					// Culled lobs are skipped even when their screen area would contain the point.
					if (!lob.isCulled() && lob.isHit(x, y, projection)) {
						Log.d(LOG_TAG, "ArRenderContext HIT LOB: " + lob.getTitle());
						selectLob(lob);
						return true;
					}
				}
			}
			
			return false;
		}
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {	
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {	
		return false;
	}

	/**
	 * Up and down switch both the projection and the matching ring set. Back is consumed only
	 * while a lob is selected, so otherwise it falls through to the system.
	 */
	public boolean onKey(View v, int code, KeyEvent e) {
		if (e.getAction() == KeyEvent.ACTION_DOWN) {
			if (code == KeyEvent.KEYCODE_DPAD_UP) {
				mProjection.onBirdView();
				mDistances = mBirdView;
				return true;
			} else if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
				mProjection.onGroundView();
				mDistances = mGroundView;
				return true;
			} else if (code == KeyEvent.KEYCODE_BACK) {
				if (null != mSelectedLob) {
					deselectLob();
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * A sequence that starts with no selection stays with the gesture detector, even if onDown
	 * selects a lob. One that starts with a selection goes to the detail view, and a touch it
	 * rejects deselects the lob. After that, the state stays TOUCH_SELECTED with no lob, and the
	 * remaining events return false until the next ACTION_DOWN.
	 */
	public boolean onTouch(View v, MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			mTouchState = TOUCH_NEW;
		}
		
		boolean ret = false;
		
		if (mTouchState == TOUCH_GESTURE || mSelectedLob == null) {
			if (mTouchState != TOUCH_SELECTED) {
				mTouchState = TOUCH_GESTURE;
				ret = mGestureDetector.onTouchEvent(e);
			}
		} else {
			mTouchState = TOUCH_SELECTED;
			ArProjection p = mProjection;
			
			synchronized (p) {
				if (!mDetailView.onTouchOrtho(MotionEvent.obtain(e), p)) {
					deselectLob();
				}
				
				ret = true;
			}
		}
		
		return ret;
	}
}
