/*
 * Copies a decoded image resource into an ARGB_8888 bitmap of the same size, which GLTexture
 * uploads the next time it is drawn.
 */
package com.pelrorix.opengl.texture;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

/**
 * A texture of an image resource.
 */
public class GLBitmapTexture extends GLTexture {

	private Bitmap mBitmap;

	public synchronized void setResource(Resources resources, int id) {
		Bitmap image = BitmapFactory.decodeResource(resources, id);
		Bitmap bitmap = createBitmap(image.getWidth(), image.getHeight());
		// Drawing onto the new bitmap converts whatever format the decoder produced into the
		// ARGB_8888 format the upload expects.
		new Canvas(bitmap).drawBitmap(image, 0, 0, null);
		mBitmap = bitmap;
		setUnloaded();
	}

	@Override
	protected synchronized Bitmap onDraw() {
		return mBitmap;
	}
}
