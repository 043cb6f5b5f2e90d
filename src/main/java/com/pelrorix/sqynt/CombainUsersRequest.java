/*
 * XML request for the Combain user feed: each element named exactly "user" (case-sensitive) gets a
 * new CombainUser, which parses its own contents.
 */
package com.pelrorix.sqynt;

import android.content.Context;

import com.pelrorix.layer.lob.Lob;
import com.pelrorix.layer.lob.LobXmlRequest;

import org.xml.sax.Attributes;

public class CombainUsersRequest extends LobXmlRequest {
	protected CombainUsersRequest(Context context) {
		super(context);		
	}
	@Override
	protected Lob createLob(Attributes atts) {
		return new CombainUser();
	}

	@Override
	protected boolean isLobElement(String name) {
		return name.equals(CombainUser.ELEMENT_USER);
	}
}
