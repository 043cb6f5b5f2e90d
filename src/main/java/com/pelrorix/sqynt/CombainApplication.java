/*
 * Sets up the AR application with two layers and lets the activity swap the service key. addLayer
 * builds Qype places at index 0 and Combain users at index 1, matching the count of 2 from
 * getLayerCount. Each key setter passes one string to getLayers().updateApiKey: one of two
 * built-in constants or a caller-supplied text.
 */
package com.pelrorix.sqynt;

import com.pelrorix.ar.ArApplication;
import com.pelrorix.ar.ArConfiguration;
import com.pelrorix.ar.ArSplashConfiguration;
import com.pelrorix.layer.Layer;

public class CombainApplication extends ArApplication {
	private static final String DEFAULT_COMBAIN_API_KEY = "YOUR_COMBAIN_API_KEY";
	private static final String ALT_COMBAIN_API_KEY = "YOUR_ALT_COMBAIN_API_KEY";
	
	private static final String LOG_TAG = "RealityApplication";
	
	public void setDefaultApiKey() {
		getLayers().updateApiKey(DEFAULT_COMBAIN_API_KEY);
	}
	
	public void setAlternateApiKey() {
		getLayers().updateApiKey(ALT_COMBAIN_API_KEY);
	}
	
	public void setCustomApiKey(String key) {
		getLayers().updateApiKey(key);
	}
	
	@Override
	protected int getLayerCount() {
		// Must agree with the cases in addLayer; raising it without adding a case makes addLayer
		// return null for the new index.
		return 2;
	}
	
	@Override
	protected Layer addLayer(int layer) {
		switch (layer) {
			case 0: return new QypePlaces(this);
			case 1: return new CombainUsers(this);
			default: return null;
		}
	}

	@Override
	public ArConfiguration getConfiguration() {
        // Splash screen uses the progress layout, loading text and logo; 0xffffffff is opaque
        // white as an ARGB colour int; the radar layout is the second argument.
        return new ArConfiguration(
        		new ArSplashConfiguration(R.layout.progress, R.string.load_lobs)
						.setLogoId(R.drawable.logo)
						.setColor(0xffffffff), 
				R.layout.radar
		);
	}

	@Override
	public boolean getOrientation() {
		return true;
	}
}
