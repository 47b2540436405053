package com.velneria.timapi.protocol;

/**
 * Common supertype of the SIXml structs carried inside messages. A struct keeps a copy of the
 * element it was read from and writes it back unchanged, so received content round-trips.
 */
public abstract class SixmlStruct implements XmlSerializable {
	private final XmlNode node;

	protected SixmlStruct(XmlNode node) {
		this.node = new XmlNode(node);
	}

	protected SixmlStruct(SixmlStruct other) {
		this(other.node);
	}

	@Override
	public XmlNode toXmlNode() {
		return new XmlNode(node);
	}
}
