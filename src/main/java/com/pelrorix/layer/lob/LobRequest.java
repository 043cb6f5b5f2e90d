/*
 * Shared state for a request that collects Lobs into a list and reports to a LobObserver;
 * subclasses implement request and start with an empty list.
 */
package com.pelrorix.layer.lob;

import android.content.Context;

import java.util.ArrayList;

public abstract class LobRequest {
	
	public abstract void request(LobObserver observer, String requestString, LobRequestPreparer preparer);
	
	protected Context  mContext;
	protected Lob      mLob;
	protected LobObserver mObserver;
	protected ArrayList<Lob> mLobs;
	
	protected LobRequest(Context context) {
		mContext = context;
		mLobs = new ArrayList<Lob>();
	}
}
