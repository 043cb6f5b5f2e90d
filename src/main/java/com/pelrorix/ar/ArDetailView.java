/*
 * Draws a Lob's detail view as a textured quad centred in the viewport and turned to match the
 * screen orientation. setup() stores the viewport centre, setLob() builds the view and its texture
 * and sizes the quad to it, render() draws it each frame, and remove() frees the texture. Every
 * public method is synchronized, so a texture swap cannot interleave with rendering.
 */
package com.pelrorix.ar;

import android.view.MotionEvent;

import com.pelrorix.opengl.GLProjection;
import com.pelrorix.opengl.GLUtilities;
import com.pelrorix.opengl.renderable.GLQuad;
import com.pelrorix.opengl.texture.GLTexturableView;
import com.pelrorix.opengl.texture.GLTextureManager;
import com.pelrorix.opengl.texture.GLViewTexture;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the detail view.
 */
public class ArDetailView extends GLQuad {

	@SuppressWarnings("unused")
	private static final String LOG_TAG="ArDetailView";
	
	/**
	 * Rotation in degrees for each orientation index passed to render(), so the index must be 0 to
	 * 3.
	 */
	private static final float[] ROTATION = new float[] {
		0,
		-90,
		90,
		+180
	};
	
	private GLTexturableView mView;
	private GLViewTexture mTexture;
	private float mOffsetX;
	private float mOffsetY;
	
	public synchronized void setup(int[] viewPort) {
		// Centre of a viewport given as {x0, y0, x1, y1}; for {0, 0, 480, 800} this is (240, 400).
		mOffsetX = (float)(viewPort[0] + viewPort[2] ) / 2 ;
		mOffsetY = (float)(viewPort[1] + viewPort[3]) / 2 ;
	}

	public synchronized void setLob(ArLob lob) {
		GLTexturableView view = lob.createDetailView();
		mView = view;
		GLViewTexture texture = new GLViewTexture(view, 0, false);
		mTexture = texture;
		refreshTexture();
	}

	private void refreshTexture() {
		GLViewTexture texture = mTexture;
		texture.layout();
		texture.draw();
		
		float xSpan = (float)texture.getWidth() / 2;
		float ySpan = (float)texture.getHeight() / 2;
		// The quad spans the texture size centred on the origin, so a 200x100 texture gives
		// corners (-100, -50) and (100, 50).
		applyXYVector(-xSpan, -ySpan, xSpan, ySpan, 0);
		setColor(1, 1, 1, 1);
	}

	public synchronized void remove() {
		if (mTexture != null) {
			mTexture.delete();
			mTexture = null;
		}
		mView = null;
	}

	public synchronized void render(GL10 gl, int orientation) {
		GLUtilities.enableTextures(gl);
		GLUtilities.enableBlend(gl);
		GLTextureManager.setAllowedLoads(1);
		GLViewTexture texture = mTexture;
		if (texture != null) {
			if (texture.prepareForRender(gl))
				render(gl
						, true
						, mOffsetX
						, mOffsetY
						, ROTATION[orientation]);
		}
	}

	@Override
	public synchronized boolean onTouchOrtho(MotionEvent event, GLProjection projection) {
		// Touches reach the detail view only while it has a view (none after remove()) and the
		// quad itself reports a hit.
		if (mView != null && super.onTouchOrtho(event, projection)) {
			mView.dispatchTouchEvent(event);
			return true;
		}
		return false;
	}
}
