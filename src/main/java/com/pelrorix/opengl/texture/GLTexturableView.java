package com.pelrorix.opengl.texture;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The root of a view that is painted into a texture. Such a view is never attached to a window,
 * where a view queues its click until it is attached: this root takes the touches itself and
 * clicks the enabled clickable view under the point where a touch ends.
 */
public class GLTexturableView extends FrameLayout {

	private final Rect mRect = new Rect();

	public GLTexturableView(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			View view = findClickable(this, (int) event.getX(), (int) event.getY());
			if (view != null)
				view.performClick();
		}
		return true;
	}

	private View findClickable(ViewGroup group, int x, int y) {
		for (int i = group.getChildCount() - 1; i >= 0; i--) {
			View child = group.getChildAt(i);
			child.getHitRect(mRect);
			if (child.getVisibility() != VISIBLE || !mRect.contains(x, y))
				continue;
			if (child.isClickable())
				return child.isEnabled() ? child : null;
			if (child instanceof ViewGroup)
				return findClickable((ViewGroup) child, x - child.getLeft(), y - child.getTop());
		}
		return null;
	}
}
