/*
 * Small GL helpers: one unpacks an ARGB colour into floats, and the others turn blending and 2D
 * texturing on and off in matching pairs.
 */
package com.pelrorix.opengl;

import javax.microedition.khronos.opengles.GL10;

public class GLUtilities {

	/**
	 * Splits an ARGB colour into red, green, blue and alpha from 0 to 1.
	 */
	public static void argbToFloats(int argb, float[] rgba) {
		// For example, 0x80FF4000 gives red 1.0, green 64/255 ≈ 0.25, blue 0 and alpha 128/255 ≈
		// 0.5.
		rgba[0] = ((argb >> 16) & 0xff) / 255.0f;
		rgba[1] = ((argb >> 8) & 0xff) / 255.0f;
		rgba[2] = (argb & 0xff) / 255.0f;
		// An unsigned shift keeps an alpha of 0x80 or more from turning negative.
		rgba[3] = (argb >>> 24) / 255.0f;
	}

	public static void enableBlend(GL10 gl) {
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}

	public static void disableBlend(GL10 gl) {
		gl.glDisable(GL10.GL_BLEND);
	}

	public static void enableTextures(GL10 gl) {
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}

	public static void disableTextures(GL10 gl) {
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}
}
