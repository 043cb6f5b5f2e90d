package com.pelrorix.opengl.texture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View.MeasureSpec;

/**
 * A texture painted from a view over a background colour (ARGB). A fixed-size texture keeps the
 * size of its first layout; any other takes the view's new size at each layout().
 */
public class GLViewTexture extends GLTexture {

	private final GLTexturableView mView;
	private final int mBackgroundColor;
	private final boolean mFixedSize;
	private final Canvas mCanvas = new Canvas();
	private Bitmap mBitmap;

	public GLViewTexture(GLTexturableView view, int backgroundColor, boolean fixedSize) {
		mView = view;
		mBackgroundColor = backgroundColor;
		mFixedSize = fixedSize;
	}

	public synchronized void layout() {
		if (mFixedSize && mBitmap != null)
			return;
		GLTexturableView view = mView;
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		view.measure(unspecified, unspecified);
		int width = Math.max(1, view.getMeasuredWidth());
		int height = Math.max(1, view.getMeasuredHeight());
		view.layout(0, 0, width, height);
		mBitmap = createBitmap(width, height);
	}

	/**
	 * Paints the view as laid out; the texture uploads it when next drawn.
	 */
	public synchronized void draw() {
		Bitmap bitmap = mBitmap;
		bitmap.eraseColor(mBackgroundColor);
		mCanvas.setBitmap(bitmap);
		mView.draw(mCanvas);
		setUnloaded();
	}

	@Override
	protected synchronized Bitmap onDraw() {
		return mBitmap;
	}
}
