/*
 * A GLSurfaceView that can be inflated from a layout, with GLSurfaceView's renderer interface
 * under its own name.
 */
package com.pelrorix.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class GLView extends GLSurfaceView {

	public interface Renderer extends GLSurfaceView.Renderer {
	}

	public GLView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
