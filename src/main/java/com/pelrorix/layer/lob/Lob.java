/*
 * Base for one located item: subclasses fill it through the SAX-style startElement, characters and
 * endElement callbacks or through setProperties, and supply its list and detail views. It counts
 * as usable once isComplete holds. The base fields feed Sob.putContentValues, and SobObserver
 * rebuilds instances from stored rows through setContext and setProperties.
 */
package com.pelrorix.layer.lob;

import android.content.Context;

import com.pelrorix.geo.Geo;
import com.pelrorix.opengl.texture.GLTexturableView;

import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class Lob {
	
	public abstract void        startElement(String uri, String localName, String name, Attributes atts) throws SAXException;
	public abstract void        characters(char [] ch, int start, int length) throws SAXException;
	public abstract boolean     endElement(String uri, String localName, String name) throws SAXException;
	public abstract GLTexturableView createLobView();
	public abstract void        onUpdateLobView(GLTexturableView view, String distance);
	public abstract GLTexturableView createDetailView(String distance);
	
	protected String            mId;
	protected String            mTitle;
	protected URL               mImage;
	/**
	 * INVALID_COORDINATE marks a position not yet set.
	 */
	protected float             mLatitude = Geo.INVALID_COORDINATE;
	protected float             mLongitude = Geo.INVALID_COORDINATE;
	
	protected Context           mContext;
	
	/**
	 * Also hands customString to setCustomString, a no-op here that subclasses can override to
	 * restore their extra data, as SobObserver does with the stored custom column.
	 */
	public void setProperties(String id, String title, float lat, float lon, String customString) {
		mId = id;
		mTitle = title;
		mLatitude = lat;
		mLongitude = lon;
		setCustomString(customString);
	}
	
	/**
	 * SobObserver calls this before setProperties, so the context is already set inside
	 * setCustomString.
	 */
	public void setContext(Context context) {
		mContext = context;
	}
	
	protected void setCustomString(String customString) {
		
	}
	
	/**
	 * Image is not required; both coordinates must differ from INVALID_COORDINATE and id and title
	 * must be non-null.
	 */
	public boolean isComplete() {
		return (mLatitude != Geo.INVALID_COORDINATE && mLongitude != Geo.INVALID_COORDINATE && mTitle != null && mId != null);
	}
	
	public String getId() {
		return mId;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public float getLatitude() {
		return mLatitude;
	}
	
	public float getLongitude() {
		return mLongitude;
	}
	
	public URL getImage() {
		return mImage;
	}
}
