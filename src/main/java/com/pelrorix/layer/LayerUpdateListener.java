/*
 * Callbacks that a Layer's observers deliver; onSob's result steers iteration, since SobObserver
 * stops sending sobs once it returns 0.
 */
package com.pelrorix.layer;

import com.pelrorix.layer.mob.Mob;
import com.pelrorix.layer.sob.Sob;

public interface LayerUpdateListener {
	
	public void                               onClearSobs();
	public int                                onSob(Sob sob);
	public void                               onSobsDone();
	public void                               onSobsStartLocationChanged(float lat, float lon);	
	
	/**
	 * SobObserver passes the squared coordinate distance, in degrees, of the farthest sob within
	 * its limit.
	 */
	public void                               onSobsStartMaxDistance(float maxDistance);
	public void                               onClearMobs();
	public void                               onMobs(Mob[] mobs);
	public void                               onMobsLocationChanged(float lat, float lon);	
}
