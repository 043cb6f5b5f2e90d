package com.pelrorix.ar;

import android.content.Context;
import android.util.AttributeSet;

import com.pelrorix.opengl.GLController;
import com.pelrorix.opengl.GLView;

/**
 * The AR view of the ar_camera layout; it takes focus so that the D-pad and Back reach its key
 * listener.
 */
public class ArGLView extends GLView implements GLController {

	public ArGLView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}
}
