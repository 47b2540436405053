package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlStruct;
import com.velneria.timapi.protocol.XmlNode;

/**
 * A basket as the SIXml messages carry it (sixml:Basket).
 */
public class Basket extends SixmlStruct {
	public Basket(XmlNode node) {
		super(node);
	}

	public Basket(Basket other) {
		super(other);
	}
}
