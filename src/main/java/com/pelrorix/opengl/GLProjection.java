package com.pelrorix.opengl;

import android.opengl.Matrix;

import javax.microedition.khronos.opengles.GL10;

/**
 * Keeps the viewport and the matrices of the 3D pass, so that a touch can be tested against what
 * was drawn; ortho() sets up the flat pass in pixels over the viewport.
 */
public class GLProjection {

	protected float[] mProjectionMatrix = new float[16];
	protected float[] mModelviewMatrix = new float[16];

	private int[] mViewPort = new int[] { 0, 0, 1, 1 };
	private final float[] mMatrix = new float[16];
	private final float[] mIn = new float[4];
	private final float[] mOut = new float[4];

	public GLProjection() {
		Matrix.setIdentityM(mProjectionMatrix, 0);
		Matrix.setIdentityM(mModelviewMatrix, 0);
	}

	public void onViewPortChanged(int[] viewPort) {
		mViewPort = viewPort;
	}

	/**
	 * Pixel projection: x to the right and y up from the bottom left of the viewport, with an
	 * identity modelview. The matrices of the 3D pass are left as they were drawn.
	 */
	public synchronized void ortho(GL10 gl) {
		int[] viewPort = mViewPort;
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(viewPort[0], viewPort[2], viewPort[1], viewPort[3], -1f, 1f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	/**
	 * Projects a point of the 3D pass to touch coordinates (y down from the top), written to
	 * touch[offset] and touch[offset + 1]. Returns false for a point behind the eye.
	 */
	public synchronized boolean project(float x, float y, float z, float[] touch, int offset) {
		Matrix.multiplyMM(mMatrix, 0, mProjectionMatrix, 0, mModelviewMatrix, 0);
		float[] in = mIn;
		in[0] = x;
		in[1] = y;
		in[2] = z;
		in[3] = 1f;
		float[] out = mOut;
		Matrix.multiplyMV(out, 0, mMatrix, 0, in, 0);
		if (out[3] <= 0)
			return false;
		int[] viewPort = mViewPort;
		touch[offset] = viewPort[0] + (out[0] / out[3] + 1f) / 2f * (viewPort[2] - viewPort[0]);
		touch[offset + 1] = viewPort[3] - (out[1] / out[3] + 1f) / 2f * (viewPort[3] - viewPort[1]);
		return true;
	}

	/**
	 * A touch's y (down from the top) in the flat pass (up from the bottom).
	 */
	public synchronized float toOrthoY(float y) {
		return mViewPort[3] - y;
	}
}
