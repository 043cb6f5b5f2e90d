/*
 * Builds one Qype place from XML through SAX callbacks and persists it as a stored object.
 * startElement clears the buffer and chooses what to capture; endElement converts the text into
 * fields and returns true when the place element closes. mIsCategory routes a title into mCategory
 * instead of mTitle, and mIsAddress suppresses everything inside an address. The rating and web
 * link are saved together in one custom string by putContentValues and restored by
 * setCustomString. isComplete also needs a category and a non-zero rating.
 */
package com.pelrorix.sqynt;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pelrorix.image.ImageDownloader;
import com.pelrorix.layer.sob.Sob;
import com.pelrorix.layer.sob.SobDatabase.Sobs;
import com.pelrorix.opengl.texture.GLTexturableView;
import com.pelrorix.opengl.texture.GLTexturableViewInflater;

import java.net.MalformedURLException;
import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class QypePlace extends Sob implements View.OnClickListener  {
	private static final String LOG_TAG = "QypePlace";
	
	static final String ELEMENT_PLACE = "place";
	
	private static final String ELEMENT_RATING = "average_rating";
	private static final String ELEMENT_ID = "id";
	private static final String ELEMENT_TITLE = "title";
	private static final String ELEMENT_CATEGORY = "category";
	private static final String ELEMENT_LINK = "link";
	private static final String ELEMENT_POINT = "point";
	private static final String ELEMENT_ADDRESS = "address";
	
	private static final String ATTRIBUTE_KEY_REL = "rel";
	private static final String ATTRIBUTE_VALUE_ALTERNATE = "alternate";
	private static final String ATTRIBUTE_KEY_HREF = "href";

	private StringBuffer mBuffer = new StringBuffer();
	
	private boolean mCapture;

	private boolean mIsCategory;
	
	private boolean mIsAddress;
	
	private String mCategory;
	
	private float mRating;
	
	private String mWeb;
	
	
	public QypePlace() {
		try {
			// Every place starts with the same star image; no element in this parser replaces it.
			mImage = new URL("http://www.qype.co.uk/images/api/star_46px.png");
		} 
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		mBuffer.delete(0, mBuffer.length());
		mCapture = false;
		// Inside a category only its title is captured; other elements there capture nothing.
		if (mIsCategory) {
			if (localName.equalsIgnoreCase(ELEMENT_TITLE)) {
				mCapture = true;
			}
		}
		else if (!mIsAddress) {
			// The link name is compared case-sensitively, while the other element names ignore
			// case.
			if (localName.equals(ELEMENT_LINK)) {
				// Once mWeb is set, later link elements are ignored, so the first matching link
				// wins.
				if (mWeb == null) {
					boolean isWebAttribute = false;
					int count = atts.getLength();
					// The loop stops at the first rel attribute whatever its value; only a rel of
					// alternate marks the link as the web page.
					for (int i = 0; i < count; i++) {
						if (ATTRIBUTE_KEY_REL.equalsIgnoreCase(atts.getLocalName(i))) {
				    		if (ATTRIBUTE_VALUE_ALTERNATE.equalsIgnoreCase(atts.getValue(i))) {
				    			isWebAttribute = true;
				    		}
				    		break;
				    	}
					}
					if (isWebAttribute) {
						// A second pass picks the href of that link; without an href mWeb stays
						// null.
						for (int i = 0; i < count; i++) {
			    			if (ATTRIBUTE_KEY_HREF.equalsIgnoreCase(atts.getLocalName(i))) {
			    				mWeb = atts.getValue(i);
			    				Log.d(LOG_TAG, "QypePlace Web: (" + mTitle + "): " + mWeb);
			    				break;
			    			}
						}
			    	}
				}
			}
			else if (localName.equalsIgnoreCase(ELEMENT_CATEGORY)) {
				mIsCategory = true;
			}
			else if (localName.equalsIgnoreCase(ELEMENT_ADDRESS)) {
				// Stays on until the address closes, so any title, id or point inside an address
				// is neither captured nor stored.
				mIsAddress = true;
			}
			else if (localName.equalsIgnoreCase(ELEMENT_ID) || 
					localName.equalsIgnoreCase(ELEMENT_TITLE) || 
						localName.equalsIgnoreCase(ELEMENT_POINT) ||
							localName.equalsIgnoreCase(ELEMENT_RATING)) {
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
		if (mIsCategory) {
			if (localName.equalsIgnoreCase(ELEMENT_CATEGORY)) {
				mIsCategory = false;
			}
			else if (localName.equalsIgnoreCase(ELEMENT_TITLE)) {
				// With several titles in a category, the last one wins.
				mCategory = mBuffer.toString();
			}
		}
		else if (mIsAddress) {
			if (localName.equalsIgnoreCase(ELEMENT_ADDRESS)) {
				mIsAddress = false;
			}
		}
		else {
		    if (localName.equalsIgnoreCase(ELEMENT_TITLE)) {
		    	mTitle = mBuffer.toString();
		    }
		    else if (localName.equalsIgnoreCase(ELEMENT_ID)) {
		    	String id = mBuffer.toString();
		    
		    	// Keeps only the text after the last slash: "a/places/123" gives "123"; with no
		    	// slash or a trailing slash, mId keeps its earlier value.
		    	int lastIndex = id.lastIndexOf("/");
		    	if (lastIndex >= 0 && lastIndex < (id.length()-1))
		    		mId = id.substring(lastIndex + 1);
		    }
		    else if (localName.equalsIgnoreCase(ELEMENT_POINT)) {
		    	String point = mBuffer.toString();
		    	
		    	// Example: "51.5,-0.12" gives latitude 51.5 and longitude -0.12. Both must parse
		    	// and be in range or neither is stored; text without a comma is ignored.
		    	int index = point.indexOf(",");
		    	if (index >= 0) {
		    		try {
		    			float latitude = Float.valueOf(point.substring(0, index));
						float longitude = Float.valueOf(point.substring(index+1, point.length()));
						if (latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180) {
			    			mLatitude = latitude;
			    			mLongitude = longitude;
						}
					}
		    		catch (Exception e) {
						e.printStackTrace();
					}
		    	}
		    }
		    else if (localName.equalsIgnoreCase(ELEMENT_RATING)) {
		    	String rating = mBuffer.toString();
		    	try {
					float r = Float.valueOf(rating);
					// Ratings outside 0 to 5 are dropped and mRating keeps its earlier value.
					if (r >= 0 && r <= 5)
						mRating = r;
				}
				catch (Exception e) {
					e.printStackTrace();
				}
		    }
		    else if (localName.equalsIgnoreCase(ELEMENT_PLACE)) {
		    	// true only at the closing place element; every other end tag returns false.
		    	return true;
		    }
		}
		
		return false;
	}
	
	@Override
	public void putContentValues(ContentValues cv) {
		super.putContentValues(cv);
		cv.put(Sobs.PROVIDER, QypePlaces.NAME);
		cv.put(Sobs.CLASS, this.getClass().getName());
		
		// Example: rating 4.5 with web link L stores "4.5;L"; with no link it stores "4.5", which
		// setCustomString splits again.
		String web = mWeb != null? ";" + mWeb : "";
		String custom = String.valueOf(mRating) + web;
		cv.put(Sobs.CUSTOM, custom);
		Log.d(LOG_TAG, "QypePlace set custom string for " + mTitle + " to " + String.valueOf(mRating) + web);
	}
	
	@Override
	public boolean isComplete() {
		// A rating of exactly 0 counts as missing, so such a place never reports complete.
		return super.isComplete() && mCategory != null && mRating != 0;
	}
	
	@Override
	protected void setCustomString(String value) {
		Log.d(LOG_TAG, "QypePlace custom string for " + mTitle + " is " + value);
		String rating;
		
		// Splits at the first semicolon, so everything after it, including further semicolons,
		// becomes mWeb.
		int pos = value.indexOf(";");
		if (pos != -1) {
			rating = value.substring(0, pos);
			mWeb = value.substring(pos+1);
		}
		else {
			rating = value;
		}
		
		try {
			// Uses the same 0 to 5 rule as the parser; text that does not parse is caught and
			// leaves mRating unchanged.
			float r = Float.valueOf(rating);
			if (r >= 0 && r <= 5)
				mRating = r;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public GLTexturableView createLobView() {
		return GLTexturableViewInflater.inflate(R.layout.qype_place_sob);
	}
	
	@Override
	public void onUpdateLobView(GLTexturableView view, String distance) {    	
		((TextView)view.findViewById(R.id.qype_place_title)).setText(mTitle);
		((TextView)view.findViewById(R.id.qype_place_distance)).setText(distance);
		
		ImageView imageView = (ImageView)view.findViewById(R.id.qype_place_image);
		// If getImage returns null, the generic lob drawable is shown instead.
		Drawable image = ImageDownloader.getImage(getImage(), null);
		if (image != null)
			imageView.setImageDrawable(image);
		else
			imageView.setImageResource(R.drawable.lob);
		
		((RatingBar)view.findViewById(R.id.qype_place_rating)).setRating(mRating);
	}
	
	@Override
	public GLTexturableView createDetailView(String distance) {
		GLTexturableView view = GLTexturableViewInflater.inflate(R.layout.qype_place_detail);
		
		ImageView imageView = (ImageView)view.findViewById(R.id.qype_place_image);
		Drawable image = ImageDownloader.getImage(getImage(), null);
		if (image != null)
			imageView.setImageDrawable(image);
		
		TextView textView = (TextView)view.findViewById(R.id.qype_place_name);
		textView.setText(mTitle);
		
		textView = (TextView)view.findViewById(R.id.qype_place_distance);
		textView.setText(distance);		
		
		RatingBar ratingBar = (RatingBar)view.findViewById(R.id.qype_place_rating);
		ratingBar.setRating(mRating);		
		
		Button button = (Button)view.findViewById(R.id.qype_place_button);
		// With no web link the button is disabled and no listener is set, so onClick only runs
		// once mWeb is set.
		if (mWeb == null)
			button.setEnabled(false);
		else
			button.setOnClickListener(this);
			
		return view;
	}
	
	public void onClick(View v) {
		Uri uri = Uri.parse(mWeb);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Needed because the browser is started through mContext rather than from an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Log.d(LOG_TAG, "QypePlace Contact (" + mTitle + "): " + uri.toString());
		mContext.startActivity(intent);
	}
}
