package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlStruct;
import com.velneria.timapi.protocol.XmlNode;

/**
 * Transaction data as the SIXml messages carry it (sixml:TransactionData).
 */
public class TransactionData extends SixmlStruct {
	public TransactionData(XmlNode node) {
		super(node);
	}

	public TransactionData(TransactionData other) {
		super(other);
	}
}
