package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlStruct;
import com.velneria.timapi.protocol.XmlNode;

/**
 * Merchant options as the SIXml messages carry it (sixml:MerchantOptionList).
 */
public class MerchantOptionList extends SixmlStruct {
	public MerchantOptionList(XmlNode node) {
		super(node);
	}

	public MerchantOptionList(MerchantOptionList other) {
		super(other);
	}
}
