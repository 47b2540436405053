package com.velneria.timapi.protocol;

/**
 * A SIXml message (request or response) with helpers to read and write its XML form.
 */
public abstract class SixmlMessage implements XmlSerializable {

	protected SixmlMessage() {
	}

	protected SixmlMessage(SixmlMessage other) {
	}

	public abstract String getFunctionGroup();

	public abstract String getFunction();

	public abstract Long getSequenceNumber();

	@Override
	public abstract XmlNode toXmlNode();

	protected static boolean xmlHasAttribute(XmlNode node, String name) {
		return node.getAttributes().containsKey(name);
	}

	protected static String xmlGetAttribute(XmlNode node, String name) {
		return node.getAttributes().get(name);
	}

	protected static void xmlSetAttribute(XmlNode node, String name, String value) {
		node.getAttributes().put(name, value);
	}

	protected static boolean xmlHasChild(XmlNode node, String name) {
		return xmlGetChild(node, name) != null;
	}

	/**
	 * The first direct child with this name, or null.
	 */
	protected static XmlNode xmlGetChild(XmlNode node, String name) {
		for (XmlNode child : node.getChildren())
			if (child.getName().equals(name))
				return child;
		return null;
	}

	protected static void xmlAddChild(XmlNode node, String name, String text) {
		XmlNode child = new XmlNode(name);
		child.setTextContent(text);
		node.getChildren().add(child);
	}

	/**
	 * Appends the value's element under the given name.
	 */
	protected static void xmlAddChild(XmlNode node, String name, XmlSerializable value) {
		XmlNode child = value.toXmlNode();
		child.setName(name);
		node.getChildren().add(child);
	}
}
