package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlStruct;
import com.velneria.timapi.protocol.XmlNode;

/**
 * An amount as the SIXml messages carry it (sixml:Amount).
 */
public class Amount extends SixmlStruct {
	public Amount(XmlNode node) {
		super(node);
	}

	public Amount(Amount other) {
		super(other);
	}
}
