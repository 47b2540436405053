package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

/**
 * Factories that make SIXml messages from received XML.
 */
public class SixmlMessageFactories {
	public interface Factory {
		SixmlMessage createMessage(XmlNode node);
	}
}
