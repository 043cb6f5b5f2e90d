package com.pelrorix.opengl.texture;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * A texture whose content comes from onDraw(). It is uploaded on the GL thread when it is next
 * drawn and the pass allows another load (GLTextureManager.setAllowedLoads), and again after
 * setUnloaded() or a new surface.
 */
public abstract class GLTexture {

	private final int[] mNames = new int[1];
	private int mName;
	private boolean mLoaded;
	private boolean mDeleted;
	private boolean mMipmaps;
	private int mWidth;
	private int mHeight;

	protected abstract Bitmap onDraw();

	protected Bitmap createBitmap(int width, int height) {
		mWidth = width;
		mHeight = height;
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	public void useMipmaps(boolean mipmaps) {
		mMipmaps = mipmaps;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	/**
	 * The content changed: it is uploaded again when next drawn.
	 */
	public synchronized void setUnloaded() {
		mLoaded = false;
	}

	/**
	 * Binds the texture, uploading its content first if that is due and allowed. Returns false
	 * while there is nothing to draw.
	 */
	public synchronized boolean prepareForRender(GL10 gl) {
		if (mDeleted)
			return false;
		if (!mLoaded && GLTextureManager.takeLoad()) {
			Bitmap bitmap = onDraw();
			if (bitmap != null)
				load(gl, bitmap);
		}
		if (mName == 0)
			return false;
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mName);
		return true;
	}

	private void load(GL10 gl, Bitmap bitmap) {
		if (mName == 0) {
			gl.glGenTextures(1, mNames, 0);
			mName = mNames[0];
			GLTextureManager.onLoaded(this);
		}
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mName);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				mMipmaps ? GL10.GL_LINEAR_MIPMAP_LINEAR : GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_GENERATE_MIPMAP, mMipmaps ? GL10.GL_TRUE : GL10.GL_FALSE);
		ByteBuffer pixels = ByteBuffer.allocateDirect(bitmap.getByteCount()).order(ByteOrder.nativeOrder());
		bitmap.copyPixelsToBuffer(pixels);
		pixels.position(0);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, bitmap.getWidth(), bitmap.getHeight(), 0,
				GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);
		mLoaded = true;
	}

	/**
	 * The texture is not drawn any more; its GL name is freed on the GL thread at the next frame.
	 */
	public void delete() {
		synchronized (this) {
			mDeleted = true;
		}
		GLTextureManager.onDeleted(this);
	}

	synchronized void release(GL10 gl) {
		if (mName != 0) {
			mNames[0] = mName;
			gl.glDeleteTextures(1, mNames, 0);
			mName = 0;
		}
	}

	synchronized void lost() {
		mName = 0;
		mLoaded = false;
	}
}
