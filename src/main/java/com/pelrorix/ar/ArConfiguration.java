/*
 * Pairs a splash configuration with a radar layout resource id; both are set only at construction
 * and read back through getters.
 */
package com.pelrorix.ar;

/**
 * Configuration data holder.
 */
public class ArConfiguration {
	
	private ArSplashConfiguration mSplashConfiguration;
	private int mRadarLayout;
	
	public ArConfiguration(ArSplashConfiguration splash, int radarLayout) {
		mSplashConfiguration = splash;
		mRadarLayout = radarLayout;
	}

	public int getRadarLayout() {
		return mRadarLayout;
	}

	public ArSplashConfiguration getSplashConfiguration() {
		return mSplashConfiguration;
	}
}
