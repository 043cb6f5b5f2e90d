package com.pelrorix.layer.lob;

import java.util.ArrayList;

/**
 * Takes the complete lobs of one request.
 */
public abstract class LobObserver {
	public abstract void onLobs(ArrayList<Lob> lobs);
}
