/*
 * Holds what a parameter texture paints. Every value is set in the constructor and only read back
 * afterwards, since the class has no setters. The width and height give the texture's size, the
 * background colour is an ARGB int, and the drawable may be absent.
 */
package com.pelrorix.opengl.texture;

import android.graphics.drawable.Drawable;

/**
 * What a GLParameterTexture paints: its size, background colour (ARGB) and an optional drawable
 * placed by gravity.
 */
public class GLTextureParameters {

	private int mTextureWidth;
	private int mTextureHeight;
	private int mBackgroundColor;
	/**
	 * Optional drawable, placed inside the texture according to mGravity.
	 */
	private Drawable mDrawable;
	private int mGravity;

	public GLTextureParameters(int textureWidth, int textureHeight, int backgroundColor, Drawable drawable, int gravity) {
		mTextureWidth = textureWidth;
		mTextureHeight = textureHeight;
		mBackgroundColor = backgroundColor;
		mDrawable = drawable;
		mGravity = gravity;
	}

	public int getTextureWidth() {
		return mTextureWidth;
	}

	public int getTextureHeight() {
		return mTextureHeight;
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	public Drawable getDrawable() {
		return mDrawable;
	}

	public int getGravity() {
		return mGravity;
	}
}
