package com.pelrorix.ar;

/**
 * Splash settings: the progress layout, the text shown once the position is known, an optional
 * logo and the background colour (ARGB).
 */
public class ArSplashConfiguration {

	private int mProgressLayout;
	private int mLoadLobsStringId;
	private int mLogoId;
	private int mColor;

	public ArSplashConfiguration(int progressLayout, int loadLobsStringId) {
		mProgressLayout = progressLayout;
		mLoadLobsStringId = loadLobsStringId;
	}

	public ArSplashConfiguration setLogoId(int logoId) {
		mLogoId = logoId;
		return this;
	}

	public ArSplashConfiguration setColor(int argb) {
		mColor = argb;
		return this;
	}

	public int getColor() {
		return mColor;
	}

	public boolean hasLogo() {
		return mLogoId != 0;
	}

	public int getLogoId() {
		return mLogoId;
	}

	public int getProgressLayout() {
		return mProgressLayout;
	}

	public int getProgressLoadingTextId() {
		return mLoadLobsStringId;
	}
}
