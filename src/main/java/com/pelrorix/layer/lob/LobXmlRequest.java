/*
 * Fetches an XML feed on the calling thread with blocking I/O and parses it with a namespace-aware
 * SAX parser whose handler feeds events into one lob at a time. request is synchronized because
 * the handler, the current lob and the collected list are per-instance state that each request
 * resets.
 */
package com.pelrorix.layer.lob;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fetches an XML feed and makes a lob of each lob element: the lob takes the parser's events
 * until its endElement returns true. The complete lobs go to the observer; a request that fails
 * hands it nothing.
 */
public abstract class LobXmlRequest extends LobRequest {

	private static final String LOG_TAG = "LobXmlRequest";

	protected abstract Lob createLob(Attributes atts);
	protected abstract boolean isLobElement(String name);

	private final DefaultHandler mHandler = new DefaultHandler() {
		@Override
		public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
			// Outside a lob, elements are skipped until isLobElement accepts one.
			if (mLob == null) {
				if (!isLobElement(localName))
					return;
				mLob = createLob(atts);
				mLob.setContext(mContext);
			}
			// The element that opens a lob is passed to the lob as well, so it sees its own start
			// tag.
			mLob.startElement(uri, localName, name, atts);
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (mLob != null)
				mLob.characters(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String name) throws SAXException {
			// A lob that ends incomplete is dropped, and parsing goes on with the next lob
			// element.
			if (mLob != null && mLob.endElement(uri, localName, name)) {
				if (mLob.isComplete())
					mLobs.add(mLob);
				mLob = null;
			}
		}
	};

	protected LobXmlRequest(Context context) {
		super(context);
	}

	@Override
	public synchronized void request(LobObserver observer, String requestString, LobRequestPreparer preparer) {
		mObserver = observer;
		// The reset is needed because a failed parse can leave a half-built lob and partial
		// results behind.
		mLobs.clear();
		mLob = null;
		try {
			URLConnection connection = new URL(requestString).openConnection();
			if (preparer != null)
				preparer.prepare(connection);
			InputStream stream = connection.getInputStream();
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// With namespaces on, localName is the name without prefix, which is what
				// isLobElement tests.
				factory.setNamespaceAware(true);
				factory.newSAXParser().parse(stream, mHandler);
			} finally {
				stream.close();
			}
		} catch (Exception e) {
			// Any error, even one in the middle of the feed, discards the lobs already parsed.
			Log.e(LOG_TAG, "Request failed: " + requestString, e);
			return;
		}
		Log.d(LOG_TAG, mLobs.size() + " lobs from " + requestString);
		// The observer gets a copy, so the next request's clear does not empty its list.
		observer.onLobs(new ArrayList<Lob>(mLobs));
	}
}
