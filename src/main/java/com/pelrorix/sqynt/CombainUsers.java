/*
 * Layer that supplies only moving objects (mobs), the Combain tracker users; providesSobs returns
 * false. Each requestMobs call fetches the user list with the current mApiKey through a
 * CombainUsersRequest and reports to mMobObserver.
 */
package com.pelrorix.sqynt;

import android.content.Context;

import com.pelrorix.layer.Layer;

public class CombainUsers extends Layer {
	private static final String DEFAULT_API_KEY = "YOUR_COMBAIN_API_KEY";
	private static final String NAME = "combainusers";
	
	private CombainUsersRequest mRequest;

	public CombainUsers(Context context) {
		super(context);
		
		mRequest = new CombainUsersRequest(context);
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
		return true;
	}

	@Override
	public void requestMobs() {
		// The URL is rebuilt on each call, so a key set through updateApiKey is used from the next
		// request onward.
		mRequest.request(mMobObserver, "http://combain.com/mexc/service/cmtrackerfeed.php?key=" + mApiKey + "&cmd=users", null);
	}

	@Override
	protected boolean providesSobs() {
		return false;
	}
}
