/*
 * Hands location fixes to a listener, with one callback for coarse fixes and one for fine ones.
 */
package com.pelrorix.sensor;

import android.location.Location;

public interface LocationUpdateListener {
	public void onCoarseLocation(Location location);
	public void onFineLocation(Location location);
}
