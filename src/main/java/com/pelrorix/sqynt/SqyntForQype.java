/*
 * Supplies the augmented-reality application's setup: a single layer of Qype places, a splash
 * screen with logo, progress layout and loading text, a radar layout, and an orientation flag
 * returned as true.
 */
package com.pelrorix.sqynt;

import com.pelrorix.ar.ArApplication;
import com.pelrorix.ar.ArConfiguration;
import com.pelrorix.ar.ArSplashConfiguration;
import com.pelrorix.layer.Layer;

public class SqyntForQype extends ArApplication {

	private static final String LOG_TAG = SqyntForQype.class.getSimpleName();

	public void setDefaultApiKey() {
	}

	public void setAlternateApiKey() {
	}

	@Override
	protected int getLayerCount() {
		return 1;
	}

	@Override
	protected Layer addLayer(int layerNumber) {
		// The layer number is ignored, so each call builds a new QypePlaces layer.
		return new QypePlaces(this);
	}

	@Override
	public ArConfiguration getConfiguration() {
		return new ArConfiguration(new ArSplashConfiguration(
				R.layout.progress, R.string.load_lobs).setLogoId(
				R.drawable.logo_800px).setColor(0),
				R.layout.radar);
	}

	@Override
	public boolean getOrientation() {
		return true;
	}

}
