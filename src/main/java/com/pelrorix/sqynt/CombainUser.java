/*
 * Builds one tracked user from an XML feed, fed by SAX callbacks. startElement clears the shared
 * buffer and turns on capture only for elements whose text is kept; characters appends text while
 * capture is on; endElement turns the buffer into fields. mIsPosition marks being inside a
 * position element, where latitude, longitude and position time are read; outside it the name,
 * tel, icon URL and icon user name are read. endElement returns true only when the user element
 * closes, and the view methods then show the parsed fields.
 */
package com.pelrorix.sqynt;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrorix.image.ImageDownloader;
import com.pelrorix.layer.mob.Mob;
import com.pelrorix.opengl.texture.GLTexturableView;
import com.pelrorix.opengl.texture.GLTexturableViewInflater;

import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CombainUser extends Mob implements View.OnClickListener {
	private static final String LOG_TAG = "CombainUser";
	
	/**
	 * Package-visible so CombainUsersRequest matches the same element name that ends parsing here.
	 */
	static final String ELEMENT_USER = "user";
	
	private static final String ELEMENT_POSITION = "position";
	private static final String ELEMENT_NAME = "name";
	private static final String ELEMENT_TEL = "tel";
	private static final String ELEMENT_LATITUDE = "latitude";
	private static final String ELEMENT_LONGITUDE = "longitude";
	private static final String ELEMENT_POSITIONTIME = "positiontime";
	private static final String ELEMENT_ICON_URL = "mapiconurl";
	private static final String ELEMENT_ICON_NAME = "mapiconusername";
	
	/**
	 * Reused for every element; it holds only the text since the most recent start tag.
	 */
	private StringBuffer mBuffer = new StringBuffer();
	
	private boolean mCapture;

	private boolean mIsPosition;
	
	private String mTel;
	
	private String mTime;
	
	public CombainUser() {
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// Example: for latitude text 59.3, this clears the buffer, capture turns on below,
		// characters appends "59.3" and endElement parses it.
		mBuffer.delete(0, mBuffer.length());
		mCapture = false;
		
		// Inside a position element, name, tel and icon elements are not captured, so they cannot
		// overwrite the user fields.
		if (mIsPosition) {
			if (localName.equalsIgnoreCase(ELEMENT_LATITUDE) || 
					localName.equalsIgnoreCase(ELEMENT_LONGITUDE) ||
						localName.equalsIgnoreCase(ELEMENT_POSITIONTIME)) {
				mCapture = true;
			}
		}
		else {
			// The position start tag itself captures nothing; it only switches the set of elements
			// that are read.
			if (localName.equalsIgnoreCase(ELEMENT_POSITION)) {
				mIsPosition = true;
			}
			else if (localName.equalsIgnoreCase(ELEMENT_NAME) || 
					localName.equalsIgnoreCase(ELEMENT_ICON_URL) ||
						localName.equalsIgnoreCase(ELEMENT_ICON_NAME) ||
							localName.equalsIgnoreCase(ELEMENT_TEL)) {
				mCapture = true;
			}
		}
	}

	@Override
	public void characters(char buffer[], int start, int length) throws SAXException {
		if (mCapture) {
			mBuffer.append(buffer, start, length);
		}
	}
	
	@Override
	public boolean endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (mIsPosition) {
			if (localName.equalsIgnoreCase(ELEMENT_POSITION)) {
				mIsPosition = false;
			}
			else if (localName.equalsIgnoreCase(ELEMENT_LATITUDE)) {
				try {
					// Text that does not parse, such as an empty buffer, is caught and printed; a
					// value out of range, such as 95, is dropped. In both cases mLatitude keeps
					// its earlier value.
					float latitude = Float.valueOf(mBuffer.toString());
					if (latitude >= -90 && latitude <= 90)
						mLatitude = latitude;
				}
				catch (Exception e) {
		    		e.printStackTrace();
		    	}
			}
			else if (localName.equalsIgnoreCase(ELEMENT_LONGITUDE)) {
				try {
					// Same rule as latitude, with the range -180 to 180.
					float longitude = Float.valueOf(mBuffer.toString());
					if (longitude >= -180 && longitude <= 180)
						mLongitude = longitude;
				}
				catch (Exception e) {
		    		e.printStackTrace();
		    	}
			}
			else if (localName.equalsIgnoreCase(ELEMENT_POSITIONTIME)) {
				// Kept as raw text; createDetailView shows it without parsing.
				mTime = mBuffer.toString();
			}			
		}
		else {
			if (localName.equalsIgnoreCase(ELEMENT_NAME)) {
				// The user name becomes the id and appears in the detail view, while the icon user
				// name below becomes the title shown in the small view.
				mId = mBuffer.toString();
			}
			else if (localName.equalsIgnoreCase(ELEMENT_ICON_NAME)) {
		    	mTitle = mBuffer.toString();
		    }
			else if (localName.equalsIgnoreCase(ELEMENT_ICON_URL)) {
				StringBuffer buffer = mBuffer;
				// An empty URL is skipped and a malformed one is caught, so mImage keeps its
				// earlier value in both cases.
				if (buffer.length() > 0) {
					try {
						mImage = new URL(buffer.toString());
					}
					catch (Exception e) {			
						e.printStackTrace();
			    	}
				}
		    }
			else if (localName.equalsIgnoreCase(ELEMENT_TEL)) {
				// Example: feed text 123 becomes "tel:+123", the form onClick passes to Uri.parse.
				mTel = "tel:+"+mBuffer.toString();
		    }
		    else if (localName.equalsIgnoreCase(ELEMENT_USER)) {
		    	// true only at the closing user element; every other end tag returns false below.
		    	return true;
		    }
		}

		return false;		
	}
	
	@Override
	public GLTexturableView createLobView() {
		return GLTexturableViewInflater.inflate(R.layout.combain_user_mob);
	}
	
	@Override
	public void onUpdateLobView(GLTexturableView view, String distance) {    	
		((TextView)view.findViewById(R.id.combain_user_title)).setText(mTitle);
		((TextView)view.findViewById(R.id.combain_user_distance)).setText(distance);
		
		ImageView imageView = (ImageView)view.findViewById(R.id.combain_user_image);
		// If getImage returns null, the generic lob drawable is shown instead.
		Drawable image = ImageDownloader.getImage(getImage(), null);
		if (image != null)
			imageView.setImageDrawable(image);
		else
			imageView.setImageResource(R.drawable.lob);
		
	}
	
	@Override
	public GLTexturableView createDetailView(String distance) {
		GLTexturableView view = GLTexturableViewInflater.inflate(R.layout.combain_user_detail);
				
		ImageView imageView = (ImageView)view.findViewById(R.id.combain_user_image);
		// Unlike the small view there is no fallback here; the layout's own image stays when no
		// picture is returned.
		Drawable image = ImageDownloader.getImage(getImage(), null);
		if (image != null)
			imageView.setImageDrawable(image);
		
		TextView textView = (TextView)view.findViewById(R.id.combain_user_name);
		textView.setText(mId);
		
		textView = (TextView)view.findViewById(R.id.combain_user_distance);
		textView.setText("Distance: " + distance);		
		
		textView = (TextView)view.findViewById(R.id.combain_user_time);
		textView.setText("Time: " + mTime);
		
		Button button = (Button)view.findViewById(R.id.combain_user_button);
		// Without a parsed number the button is disabled and no listener is set, so onClick only
		// runs once mTel is set.
		if (mTel == null)
			button.setEnabled(false);
		else
			button.setOnClickListener(this);
			
		return view;
	}
	
	public void onClick(View v) {
		Uri uri = Uri.parse(mTel);
		// ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
		Intent intent = new Intent(Intent.ACTION_DIAL, uri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Needed because the activity is started through mContext rather than from an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Log.d(LOG_TAG, "CombainUser Call: " + uri.toString());
		mContext.startActivity(intent);
	}
}
