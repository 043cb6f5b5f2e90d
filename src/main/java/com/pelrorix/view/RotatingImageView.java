/*
 * Draws its image turned about the view's centre by an angle that grows 30 degrees at each
 * rotate().
 */
package com.pelrorix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image that turns one step around its centre at each rotate().
 */
public class RotatingImageView extends ImageView {

	private static final float STEP = 30.0f;

	private float mAngle;

	public RotatingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void rotate() {
		// The modulo keeps the angle in [0, 360): the twelfth step brings 360 back to 0.
		mAngle = (mAngle + STEP) % 360.0f;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// save() and restore() keep the rotation from reaching whatever draws on this canvas
		// afterwards.
		canvas.save();
		canvas.rotate(mAngle, getWidth() / 2.0f, getHeight() / 2.0f);
		super.onDraw(canvas);
		canvas.restore();
	}
}
