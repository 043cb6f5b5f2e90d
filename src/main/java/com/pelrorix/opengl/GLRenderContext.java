package com.pelrorix.opengl;

import javax.microedition.khronos.opengles.GL10;

/**
 * What GLRenderManager draws: it is called on the GL thread for the frames and the surface, and
 * on the main thread for the rest.
 */
public interface GLRenderContext {
	public boolean needsDepth();
	public boolean needsTranslucent();
	public void prepareView(GLView view);
	public void onSurfaceCreated(GL10 gl);
	public void onViewPortChanged(GL10 gl, int[] viewPort);
	public void onDrawFrame(GL10 gl);
	public void onTexturesLost();
	public void onPause();
	public void onResume();
}
