/*
 * Draws each lob as a dot around the view's centre in two passes: the first finds the largest
 * distance among the lobs getXyd does not cull, and the second scales every offset so that this
 * distance lands on the rim. setLobs and onDraw hold the same lock, so a new array is never
 * swapped in during a draw.
 */
package com.pelrorix.ar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The dots of the radar: one per lob that is not culled, north up, the farthest lob on the rim.
 */
public class ArRadarView extends View {

	private static final float DOT_RADIUS = 2.0f;
	private static final int DOT_COLOR = 0xFFFF4040;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float[] mXyd = new float[3];
	private ArLob[] mLobs = new ArLob[0];

	public ArRadarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(DOT_COLOR);
	}

	public synchronized void setLobs(ArLob[] lobs) {
		mLobs = lobs;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Scaled by density, so a radius of 2 becomes 3 pixels at a density of 1.5.
		float dot = DOT_RADIUS * ArApplication.getScreenDensity();
		float centerX = getWidth() / 2.0f;
		float centerY = getHeight() / 2.0f;
		float[] xyd = mXyd;
		float range = 0;
		for (ArLob lob : mLobs) {
			if (!lob.getXyd(xyd) && xyd[2] > range)
				range = xyd[2];
		}
		// Without a drawn lob, or when all of them sit at distance 0, nothing is drawn; this also
		// keeps the scale from dividing by zero.
		if (range == 0)
			return;
		// For example, a 200 by 100 view gives a centre of (100, 50); with a dot of 2 and a range
		// of 500 the scale is (50 - 2) / 500 = 0.096, so the farthest dot just touches the rim.
		float scale = (Math.min(centerX, centerY) - dot) / range;
		for (ArLob lob : mLobs) {
			if (!lob.getXyd(xyd))
				canvas.drawCircle(centerX + xyd[0] * scale, centerY - xyd[1] * scale, dot, mPaint);
		}
	}
}
