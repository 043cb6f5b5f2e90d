/*
 * Inflates layouts into fresh GLTexturableView roots with one shared LayoutInflater; setInflater
 * has to be called before the first inflate.
 */
package com.pelrorix.opengl.texture;

import android.view.LayoutInflater;

/**
 * Inflates layouts into GLTexturableView roots.
 */
public class GLTexturableViewInflater {

	private static LayoutInflater sInflater;

	public static void setInflater(LayoutInflater inflater) {
		sInflater = inflater;
	}

	public static GLTexturableView inflate(int layoutId) {
		GLTexturableView view = new GLTexturableView(sInflater.getContext());
		// Attaching makes the layout's top views children of the frame, with layout params it
		// supplies.
		sInflater.inflate(layoutId, view, true);
		return view;
	}
}
