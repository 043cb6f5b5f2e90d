/*
 * Receives which screen side is up, the smoothed rotation matrix and the azimuth.
 */
package com.pelrorix.sensor;

public interface OrientationUpdateListener {
    public void onOrientation(int orientation, float[] matrix, float angle);
}
