package com.pelrorix.opengl;

import android.view.View;

/**
 * What takes the touches and keys of a GL view; a View has both setters.
 */
public interface GLController {
	public void setOnTouchListener(View.OnTouchListener listener);
	public void setOnKeyListener(View.OnKeyListener listener);
}
