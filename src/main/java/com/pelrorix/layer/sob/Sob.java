/*
 * A Lob that writes its title, coordinates and provider id into ContentValues; columns left out
 * here get SobDatabase.insert defaults.
 */
package com.pelrorix.layer.sob;

import android.content.ContentValues;

import com.pelrorix.layer.lob.Lob;

public abstract class Sob extends Lob {
	public void putContentValues(ContentValues cv) {
		cv.put(SobDatabase.Sobs.TITLE, mTitle);		                  
		cv.put(SobDatabase.Sobs.LATITUDE, mLatitude);
		cv.put(SobDatabase.Sobs.LONGITUDE, mLongitude);
		cv.put(SobDatabase.Sobs.PROVIDER_ID, mId);		
	}
}
