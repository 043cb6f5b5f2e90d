/*
 * Keeps one Lob's position relative to a moving reference point and draws it as an upright
 * textured quad. update() turns latitude and longitude into metre offsets x and y and a distance,
 * marks the Lob culled beyond ArProjection.CULL_DISTANCE and posts layout() to the handler.
 * layout() builds the view, texture and quad on first use, redraws the texture only when the text
 * or data changed, and sizes the quad by distance. render() and isHit() use the last laid-out
 * quad, and remove() frees the texture and deselects the Lob through the render context.
 */
package com.pelrorix.ar;

import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.pelrorix.geo.Geo;
import com.pelrorix.image.ImageDownloadListener;
import com.pelrorix.image.ImageDownloader;
import com.pelrorix.layer.lob.Lob;
import com.pelrorix.opengl.renderable.GLQuad;
import com.pelrorix.opengl.texture.GLTexturableView;
import com.pelrorix.opengl.texture.GLViewTexture;

import java.net.URL;

import javax.microedition.khronos.opengles.GL10;

/**
 * Holder of an augmented reality Lob.
 */
public class ArLob 
	implements ImageDownloadListener {

	@SuppressWarnings("unused")
	private static final String LOG_TAG="ArLob";
	
	private static final float FAR_LIMIT = 125;
	private static final float NEAR_LIMIT = 75;
	private static final float LOB_SCALE = 0.15f;
	private static final float LOB_OPACITY = 1.0f;
	private static final float LOB_BASE_ALTITUDE = 0;

	private Lob mLob;
	private String mId;
	
	private float mLatitude;
	private float mLongitude;
	private float mReferenceLatitude;
	private float mReferenceLongitude;
	private float mDistance;
	private float mX;
	private float mY;
	
	private GLViewTexture mLobTexture;
	private GLTexturableView mLobView;
	private GLQuad mLobQuad;
	private String mDistanceText;
	
	private Handler mHandler;
	private ArRenderContext mContext;
	private Runnable mUpdater;
	private boolean mSelected;
	private boolean mUpdated;
	private boolean mCulled;
	
	public ArLob(ArRenderContext context, Handler handler, Lob lob) {
		mContext = context;
		mHandler = handler;
		mId = lob.getId();
		mLob = lob;
		// Starts at Float.MAX_VALUE so the Lob reads as far away until update() computes a real
		// distance.
		mDistance = Float.MAX_VALUE;
		mUpdater = new Runnable() {
			@Override
			public void run() {
				layout();
			}
		};
	}
	
	public boolean hasId(String id) {
		// A null id never matches, even if this Lob's own id is null.
		if (id != null)
			return id.equals(mId);
		return false;
	}
	
	public synchronized void remove() {
		// While mCulled is set, a layout() still queued on the handler returns without rebuilding
		// the texture.
		mCulled = true;
		if (mLobTexture != null) {
			mLobTexture.delete();
			mLobTexture = null;
		}
		if (mSelected)
			mContext.deselectLob(this);
	}
	
	public float getDistance() {
		return mDistance;
	}
	
	private synchronized void layout() {
		if (mCulled)
			return;
		GLViewTexture texture = mLobTexture;
		float distance = mDistance;
		float x = mX;
		float y = mY;
		if (texture == null) {
			mLobView = mLob.createLobView();
			texture = new GLViewTexture(mLobView, 0, false);
			texture.useMipmaps(true);
			mLobTexture = texture;
			mLobQuad = new GLQuad();
			mLobQuad.setColor(1, 1, 1, 1);
		}
		String distanceText = createDistanceText(distance);
		// The view is refreshed and the texture redrawn only when the data changed or the rounded
		// distance text differs from the one already drawn.
		if (mUpdated || !distanceText.equals(mDistanceText)) {
			mUpdated = false;
			mDistanceText = distanceText;
			mLob.onUpdateLobView(mLobView, distanceText);
			texture.layout();
			texture.draw();
		}
		float scale;
		// Below NEAR_LIMIT the quad shrinks with distance, between the limits it keeps LOB_SCALE,
		// beyond FAR_LIMIT it grows with distance: 50 m gives 0.1, 100 m gives 0.15, 250 m gives
		// 0.3.
		if (distance < NEAR_LIMIT)
			scale = LOB_SCALE * distance / NEAR_LIMIT;
		else if (distance < FAR_LIMIT)
			scale = LOB_SCALE;
		else
			scale = LOB_SCALE * distance / FAR_LIMIT;
		
		// (sideX, sideY) is (y, -x) times ortX, perpendicular to the direction (x, y) with length
		// half the scaled width; for x 0, y 100, scale 0.15 and width 200, ortX is 0.15 and the
		// side vector is (15, 0).
		float ortX = 0.5f * scale * texture.getWidth() / distance;
		float sideX = y * ortX;
		float sideY = - x * ortX;
		float height = LOB_BASE_ALTITUDE + scale*texture.getHeight();
		mLobQuad.applyZVector(x, y, 0, sideX, sideY, height);
	}

	public synchronized void render(GL10 gl) {
		if (mCulled)
			return;
		GLViewTexture texture = mLobTexture;
		if (texture != null)
			if (texture.prepareForRender(gl))
				mLobQuad.render(gl);
	}

	private String createDistanceText(float distance) {
		String distanceText;
		// Above 999 m shows kilometres to one decimal (1234 m gives 1.2 km); 100 to 999 m rounds
		// to tens (456 gives 460 m); below that, whole metres.
		if (distance > 999)
			distanceText = String.valueOf(Math.round(distance/100)/10f) + " km";
		else {
			if (distance > 99)
				distanceText = String.valueOf(10 * Math.round(distance/10)) + " m";
			else
				distanceText = String.valueOf(Math.round(distance)) + " m";
		}
		return distanceText;
	}

	public String getTitle() {
		return mLob.getTitle();
	}

	public String getId() {
		return mId;
	}

	public synchronized boolean isHit(float x, float y, ArProjection projection) {
		// No quad exists before the first layout(), so nothing can be hit until then.
		GLQuad lobQuad = mLobQuad;
		return lobQuad != null && lobQuad.isHit(x, y, projection);
	}

	public void update(float referenceLatitude, float referenceLongitude, Lob lob) {
		URL image = lob.getImage();
		// Requests the Lob's image with this object as listener; onImageReady() then marks the Lob
		// updated and lays it out again.
		ImageDownloader.getImage(image, this);
		mLob = lob;
		mLatitude = lob.getLatitude();
		mLongitude = lob.getLongitude();
		// Set before the two-argument update() so it recomputes the position even when the
		// reference point has not moved.
		mUpdated = true;
		update(referenceLatitude, referenceLongitude);
	}

	public void update(float referenceLatitude, float referenceLongitude) {
		// x, y and distance are recomputed when the reference moved, or while mUpdated is set by
		// update(lob), forceUpdate() or onImageReady(); layout() clears it when it redraws.
		if (!mUpdated && referenceLatitude == mReferenceLatitude && referenceLongitude == mReferenceLongitude)
			return;
		mReferenceLatitude = referenceLatitude;
		mReferenceLongitude = referenceLongitude;
		// Flat-earth approximation: meters per degree, longitude scaled by cos(latitude)
		float dLat = mLatitude - mReferenceLatitude;
		float y = dLat * Geo.DEGREES_TO_METERS;
		float dLon = mLongitude - mReferenceLongitude;
		float x = (float) (dLon * Geo.DEGREES_TO_METERS * Math.cos(mLatitude * Geo.DEGREES_TO_RADIANS));
		float distance = (float) Math.sqrt(x*x + y*y);
		mX = x;
		mY = y;
		mDistance = distance;
		mCulled = distance > ArProjection.CULL_DISTANCE;
		// layout() runs on the handler's thread, after the new x, y and distance are stored.
		mHandler.post(mUpdater);
	}
	
	public synchronized boolean isCulled() {
		return mCulled;
	}

	@Override
	public void onImageReady(Drawable image) {
		mUpdated = true;
		layout();
	}

	public void forceUpdate() {
		mUpdated = true;
	}

	public synchronized boolean getXyd(float[] result) {
		// Fills result with x, y and distance in metres, so it needs at least three slots, and
		// returns whether the Lob is culled.
		result[0] = mX;
		result[1] = mY;
		result[2] = mDistance;
		return mCulled;
	}
	
	GLTexturableView createDetailView() {
		// Uses the distance text from the last redraw in layout(), which is null until one has
		// run.
		return mLob.createDetailView(mDistanceText);
	}

	void select() {
		mSelected = true;
	}

	void deselect() {
		mSelected = false;
	}
}
