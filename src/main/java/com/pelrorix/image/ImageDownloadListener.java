/*
 * Receives a downloaded image as a Drawable once it is ready.
 */
package com.pelrorix.image;

import android.graphics.drawable.Drawable;

public interface ImageDownloadListener {
	public void onImageReady(Drawable image);
}
