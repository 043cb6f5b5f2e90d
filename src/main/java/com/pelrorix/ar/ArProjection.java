/*
 * Sets up the OpenGL projection and modelview for the AR scene from sensor orientation. The
 * constructor registers with the OrientationUpdater, and each onOrientation() copies the latest
 * rotation matrix, azimuth and screen orientation. project() loads a perspective frustum built
 * from the viewport's field of view and aspect ratio, then the rotation followed by a shift down
 * by the camera altitude, and mirrors both into the inherited matrices. onBirdView() and
 * onGroundView() switch that altitude.
 */
package com.pelrorix.ar;

import android.opengl.Matrix;

import com.pelrorix.opengl.GLProjection;
import com.pelrorix.sensor.OrientationUpdateListener;
import com.pelrorix.sensor.OrientationUpdater;

import javax.microedition.khronos.opengles.GL10;

/**
 * The AR projection geometry.
 */
public class ArProjection
	extends GLProjection 
	implements OrientationUpdateListener {
	
	@SuppressWarnings("unused")
	private static final String LOG_TAG="ArProjection";
	
	/**
	 * Lobs farther than this many metres are marked culled by ArLob; it lies inside FAR_DISTANCE,
	 * so Lobs not culled stay in front of the far clipping plane.
	 */
	public static final float CULL_DISTANCE = 45000f;
	
	public static final float GROUNDVIEW_ALTITUDE = 2f;
	public static final float BIRDVIEW_ALTITUDE = 200f;
	
	private static final float FOV_PORTRAIT = 54f;
	private static final float FOV_LANDSCAPE = 33f;
	private static final float NEAR_DISTANCE = 1f;
	private static final float FAR_DISTANCE = 50000f;

	private static final int FOV_INDEX = 0;
	private static final int ASPECT_INDEX = 1;
	private static final int NEAR_INDEX = 2;
	private static final int FAR_INDEX = 3;
	private static final int PROJECTION_PARAM_COUNT = 4;
	
	private float[] mProjectionParams;
	
	private float mAltitude;
	private float mAzimuth;

	private float[] mRotationMatrix;

	private int mOrientation;
	
	public ArProjection(OrientationUpdater orienter) {
		float[] params = new float[PROJECTION_PARAM_COUNT];
		params[FOV_INDEX] = FOV_PORTRAIT;
		params[ASPECT_INDEX] = 1f;
		params[NEAR_INDEX] = NEAR_DISTANCE;
		params[FAR_INDEX] = FAR_DISTANCE;
		mProjectionParams = params;
		mRotationMatrix = new float[16];
		Matrix.setIdentityM(mRotationMatrix, 0);
		mAltitude = GROUNDVIEW_ALTITUDE;
		mAzimuth = 0f;
		mOrientation = 0;
		orienter.addListener(this);
	}

	public synchronized void onViewPortChanged(GL10 gl, int[] viewPort) {
		super.onViewPortChanged(viewPort);
		int width = viewPort[2] - viewPort[0];
		int height = viewPort[3] - viewPort[1];
		float[] params = mProjectionParams;
		// A viewport wider than tall uses the narrower landscape field of view; 800x480 gives fov
		// 33 and aspect about 1.67.
		if (width > height)
			params[FOV_INDEX] = FOV_LANDSCAPE;
		else
			params[FOV_INDEX] = FOV_PORTRAIT;
		params[ASPECT_INDEX] = (float)width/height;
	}
	
	private void setProjection(GL10 gl) {
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		float[] params = mProjectionParams;
		float aspect = params[ASPECT_INDEX];
		float nearD = params[NEAR_INDEX];
		// PI * fov / 360 is half the vertical field of view in radians; with fov 54 and near 1,
		// y_max is tan(27°), about 0.51.
		float y_max = (float) (nearD * Math.tan((Math.PI * params[FOV_INDEX])/360f));
		float y_min = -y_max;
		float x_min = y_min * aspect;
		float x_max = y_max * aspect;
		float farD = params[FAR_INDEX];
		gl.glFrustumf(x_min, x_max, y_min, y_max, nearD, farD);
		// The same frustum is stored in the inherited projection matrix so it matches what GL
		// draws with.
		Matrix.frustumM(mProjectionMatrix, 0, x_min, x_max, y_min, y_max, nearD, farD);
	}

	private void setModelview(GL10 gl)
	{
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		float[] rotationMatrix = mRotationMatrix;
		float altitude = -mAltitude;
		gl.glLoadMatrixf(rotationMatrix, 0);
		// Translating by minus the altitude puts the camera that many units above the ground
		// plane: 2 in ground view, 200 in bird view.
		gl.glTranslatef(0, 0, altitude);
		System.arraycopy(rotationMatrix, 0, mModelviewMatrix, 0, 16);
		Matrix.translateM(mModelviewMatrix, 0, 0, 0, altitude);
	}

	public synchronized void project(GL10 gl) {
		setProjection(gl);
		setModelview(gl);
	}

	@Override
	public synchronized void onOrientation(int orientation, float[] rotationMatrix, float azimuth) {
		mOrientation = orientation;
		// Copies the values so later changes to the caller's array do not reach this projection;
		// the source may hold at most 16 entries.
		System.arraycopy(rotationMatrix, 0, mRotationMatrix, 0, rotationMatrix.length);
		mAzimuth = azimuth;
	}

	public synchronized void onBirdView() {
		mAltitude = BIRDVIEW_ALTITUDE;
	}

	public synchronized void onGroundView() {
		mAltitude = GROUNDVIEW_ALTITUDE;
	}

	public synchronized float getAzimuth() {
		return mAzimuth;
	}
	
	public synchronized int getOrientation() {
		return mOrientation;
	}
}
