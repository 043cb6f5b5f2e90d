/*
 * Draws a radar as a semi-transparent textured quad set in from a screen corner and rotated by the
 * azimuth. The constructor inflates the layout, finds the dots view, draws the texture once and
 * sizes the quad to it; setLobs() and forceUpdate() redraw the texture, and render() prepares and
 * draws it each frame.
 */
package com.pelrorix.ar;

import com.pelrorix.opengl.GLUtilities;
import com.pelrorix.opengl.renderable.GLQuad;
import com.pelrorix.opengl.texture.GLTexturableView;
import com.pelrorix.opengl.texture.GLTexturableViewInflater;
import com.pelrorix.opengl.texture.GLTextureManager;
import com.pelrorix.opengl.texture.GLViewTexture;

import javax.microedition.khronos.opengles.GL10;

/**
 * Ar radar that shows LOB positions.
 */
public class ArRadar extends GLQuad {

	@SuppressWarnings("unused")
	private static final String LOG_TAG="ArRadar";
	
	private static final int MARGIN = 4;
	private static final float RADAR_OPACITY = 0.90f;

	private GLViewTexture mTexture;
	private float mOffsetX;
	private float mOffsetY;

	private ArRadarView mDotsView;

	public ArRadar(int layoutId) {
		GLTexturableView radarView = GLTexturableViewInflater.inflate(layoutId);
		// The layout must hold an ArRadarView under android.R.id.list, since setLobs() passes the
		// Lobs to it.
		mDotsView = (ArRadarView) radarView.findViewById(android.R.id.list);
		GLViewTexture texture = new GLViewTexture(radarView, 0, true);
		texture.layout();
		float halfWidth = (float)texture.getWidth() / 2;
		float halfHeight = (float)texture.getHeight() / 2;
		texture.draw();
		mTexture = texture;
		applyXYVector(-halfWidth, -halfHeight, halfWidth, halfHeight, 0f);
		setColor(1f, 1f, 1f, RADAR_OPACITY);
		// The centre sits MARGIN units in from two edges, so a 100x100 texture gives an offset of
		// (54, 54).
		mOffsetX = halfWidth + MARGIN;
		mOffsetY = halfHeight + MARGIN;
	}

	public synchronized void render(GL10 gl, float azimuth) {
		GLUtilities.enableTextures(gl);
		GLUtilities.enableBlend(gl);
		GLTextureManager.setAllowedLoads(1);
		if (mTexture.prepareForRender(gl))
			render(gl, true, mOffsetX, mOffsetY, azimuth);
	}

	public synchronized void forceUpdate() {
		mTexture.draw();
	}

	public synchronized void setLobs(ArLob[] lobs) {
		mDotsView.setLobs(lobs);		
		mTexture.draw();
	}
}
