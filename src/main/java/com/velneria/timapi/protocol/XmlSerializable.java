package com.velneria.timapi.protocol;

/**
 * Anything that writes itself as an XML element: the SIXml messages and the structs they carry.
 */
public interface XmlSerializable {
	XmlNode toXmlNode();
}
