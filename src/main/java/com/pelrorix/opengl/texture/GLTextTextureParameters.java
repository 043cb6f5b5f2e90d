package com.pelrorix.opengl.texture;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;

/**
 * Texture parameters with a line of text, drawn with the paint from the left padding on the
 * baseline.
 */
public class GLTextTextureParameters extends GLTextureParameters {

	private String mText;
	private int mPaddingLeft;
	private int mBaseLine;
	private Paint mPaint;

	public GLTextTextureParameters(int textureWidth, int textureHeight, int backgroundColor, Drawable drawable,
			int gravity, String text, int paddingLeft, int baseLine, Paint paint) {
		super(textureWidth, textureHeight, backgroundColor, drawable, gravity);
		mText = text;
		mPaddingLeft = paddingLeft;
		mBaseLine = baseLine;
		mPaint = paint;
	}

	public String getText() {
		return mText;
	}

	public int getPaddingLeft() {
		return mPaddingLeft;
	}

	public int getBaseLine() {
		return mBaseLine;
	}

	public Paint getPaint() {
		return mPaint;
	}
}
