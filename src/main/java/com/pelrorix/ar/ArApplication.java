package com.pelrorix.ar;

import android.app.Application;

import com.pelrorix.image.ImageDownloader;
import com.pelrorix.layer.Layer;
import com.pelrorix.layer.LayerUpdateListener;
import com.pelrorix.layer.Layers;
import com.pelrorix.opengl.GLRenderManager;
import com.pelrorix.sensor.LocationUpdater;
import com.pelrorix.sensor.OrientationUpdater;

/**
 * Base of the AR programs: owns the layers, the location and orientation updaters and, once the
 * first GL view is handed in, the render context and its render manager.
 */
public abstract class ArApplication extends Application {

	private static float sScreenDensity = 1.0f;

	private Layers mLayers;
	private LocationUpdater mLocationUpdater;
	private OrientationUpdater mOrientationUpdater;
	private ArRenderContext mRenderContext;
	private GLRenderManager mRenderManager;
	private ArGLView mGLView;

	protected abstract int getLayerCount();
	protected abstract Layer addLayer(int layer);
	public abstract ArConfiguration getConfiguration();
	/**
	 * True when the device is held in landscape, so the orientation updater remaps the axes.
	 */
	public abstract boolean getOrientation();

	public static void setScreenDensity(float density) {
		sScreenDensity = density;
	}

	public static float getScreenDensity() {
		return sScreenDensity;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		ImageDownloader.create(this);

		mLocationUpdater = new LocationUpdater();
		mLocationUpdater.create(this);
		mOrientationUpdater = new OrientationUpdater(getOrientation());
		mOrientationUpdater.create(this);

		mLayers = new Layers();
		int count = getLayerCount();
		for (int i = 0; i < count; i++) {
			Layer layer = addLayer(i);
			mLayers.add(layer);
			mLocationUpdater.addListener(layer);
		}
	}

	/**
	 * The render context and manager are made with the first view; every later view (a new layout
	 * after onStart) is joined to the same ones.
	 */
	public void setGLView(ArGLView view) {
		if (mRenderContext == null) {
			mRenderContext = new ArRenderContext(this, mOrientationUpdater, getConfiguration());
			mRenderManager = new GLRenderManager(mRenderContext);
		}
		mGLView = view;
		mRenderManager.setView(view);
		mRenderContext.setController(view);
	}

	public void onActivityResume() {
		mRenderManager.onResume();
		mGLView.onResume();
		for (Layer layer : mLayers)
			layer.onResume();
		mOrientationUpdater.start();
		mLocationUpdater.start();
	}

	public void onActivityPause() {
		mLocationUpdater.stop();
		mOrientationUpdater.stop();
		for (Layer layer : mLayers)
			layer.onPause();
		mGLView.onPause();
		mRenderManager.onPause();
	}

	public Layers getLayers() {
		return mLayers;
	}

	/**
	 * Every layer reports to the listener; the cap asked for is the one used.
	 */
	public int setLayerUpdateListener(LayerUpdateListener listener, int maxLobs) {
		for (Layer layer : mLayers)
			layer.setUpdateListener(listener, maxLobs);
		return maxLobs;
	}
}
