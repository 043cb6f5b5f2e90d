package com.pelrorix.layer.lob;

import java.net.URLConnection;

/**
 * Sets up a request's connection (headers and the like) before it is sent.
 */
public interface LobRequestPreparer {
	public void prepare(URLConnection connection);
}
