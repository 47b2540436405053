package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlStruct;
import com.velneria.timapi.protocol.XmlNode;

/**
 * Customer data as the SIXml messages carry it (sixml:CustomerData).
 */
public class CustomerData extends SixmlStruct {
	public CustomerData(XmlNode node) {
		super(node);
	}

	public CustomerData(CustomerData other) {
		super(other);
	}
}
