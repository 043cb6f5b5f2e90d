/*
 * XML request for Qype places: each element named exactly "place" (case-sensitive) gets a new
 * QypePlace, which parses its own contents.
 */
package com.pelrorix.sqynt;

import android.content.Context;

import com.pelrorix.layer.lob.Lob;
import com.pelrorix.layer.lob.LobXmlRequest;

import org.xml.sax.Attributes;

public class QypeRequest extends LobXmlRequest {
	protected QypeRequest(Context context) {
		super(context);		
	}	
	@Override
	protected Lob createLob(Attributes atts) {
		return new QypePlace();
	}

	@Override
	protected boolean isLobElement(String name) {
		return name.equals(QypePlace.ELEMENT_PLACE);
	}
}
