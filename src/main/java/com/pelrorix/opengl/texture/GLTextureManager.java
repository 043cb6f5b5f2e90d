package com.pelrorix.opengl.texture;

import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

/**
 * Keeps the textures that hold GL names: frees the deleted ones on the GL thread and forgets all
 * names when the surface is made again. Each pass sets how many textures it may upload.
 */
public class GLTextureManager {

	private static int sAllowedLoads;
	private static final ArrayList<GLTexture> sTextures = new ArrayList<GLTexture>();
	private static final ArrayList<GLTexture> sDeleted = new ArrayList<GLTexture>();

	public static synchronized void setAllowedLoads(int loads) {
		sAllowedLoads = loads;
	}

	static synchronized boolean takeLoad() {
		if (sAllowedLoads <= 0)
			return false;
		sAllowedLoads--;
		return true;
	}

	static synchronized void onLoaded(GLTexture texture) {
		sTextures.add(texture);
	}

	static synchronized void onDeleted(GLTexture texture) {
		sDeleted.add(texture);
	}

	/**
	 * Frees the names of the textures deleted since the last frame.
	 */
	public static void onDrawFrame(GL10 gl) {
		GLTexture[] deleted;
		synchronized (GLTextureManager.class) {
			deleted = sDeleted.toArray(new GLTexture[sDeleted.size()]);
			sDeleted.clear();
			sTextures.removeAll(Arrays.asList(deleted));
		}
		for (GLTexture texture : deleted)
			texture.release(gl);
	}

	/**
	 * A new surface holds none of the old names: every texture uploads again when next drawn.
	 */
	public static void onSurfaceCreated(GL10 gl) {
		GLTexture[] lost;
		synchronized (GLTextureManager.class) {
			lost = sTextures.toArray(new GLTexture[sTextures.size()]);
			sTextures.clear();
			sDeleted.clear();
		}
		for (GLTexture texture : lost)
			texture.lost();
	}
}
