/*
 * Layer that supplies only static objects (sobs), the Qype places around a position. requestSobs
 * builds the query URL and hands it to a QypeRequest, which reports results to mSobObserver.
 */
package com.pelrorix.sqynt;

import android.content.Context;

import com.pelrorix.layer.Layer;

public class QypePlaces extends Layer {
	private static final String DEFAULT_API_KEY = "YOUR_QYPE_CONSUMER_KEY";
	/**
	 * Package-visible because QypePlace writes it as the provider of each stored row.
	 */
	static final String NAME = "qype";
	
	private QypeRequest mRequest;

	public QypePlaces(Context context) {
		super(context);
		
		mRequest = new QypeRequest(context);
	}
	
	@Override
	public String getName() {
		return NAME;
	}
	
	@Override
	public String getDefaultApiKey() {
		return DEFAULT_API_KEY;
	}

	@Override
	protected boolean providesMobs() {
		return false;
	}

	@Override
	protected boolean providesSobs() {
		return true;
	}

	@Override
	public void requestSobs(float latitude, float longitude) {
		mRequest.request(mSobObserver, getUrl(latitude, longitude), null);
	}
	
	private String getUrl(float latitude, float longitude) {
		// Asks for twice sMaxLobs places ordered by rating; with sMaxLobs 10, per_page is 20. The
		// consumer key is the DEFAULT_API_KEY constant, not mApiKey.
		return "http://api.qype.com/v1/positions/" + latitude + "," + longitude + "/places.xml?order='rating'&per_page=" + sMaxLobs * 2 + "&consumer_key=" + DEFAULT_API_KEY;
	}
}
