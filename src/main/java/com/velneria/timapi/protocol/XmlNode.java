package com.velneria.timapi.protocol;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An editable XML element: name, attributes in insertion order, child elements and text.
 * Attribute map and child list are live: changes made through them change the node.
 */
public class XmlNode {
	private String name;
	private final Map<String, String> attributes = new LinkedHashMap<>();
	private final List<XmlNode> children = new ArrayList<>();
	private String textContent = "";

	public XmlNode(String name) {
		this.name = name;
	}

	/**
	 * Deep copy of a node and its subtree.
	 */
	public XmlNode(XmlNode other) {
		name = other.name;
		attributes.putAll(other.attributes);
		for (XmlNode child : other.children)
			children.add(new XmlNode(child));
		textContent = other.textContent;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public List<XmlNode> getChildren() {
		return children;
	}

	/**
	 * The text of this element, "" when it has none.
	 */
	public String getTextContent() {
		return textContent;
	}

	public void setTextContent(String textContent) {
		this.textContent = textContent != null ? textContent : "";
	}

	/**
	 * The element as XML text on one line, with attribute values and text escaped.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("<").append(name);
		for (Map.Entry<String, String> attr : attributes.entrySet())
			builder.append(' ').append(attr.getKey()).append("=\"").append(escape(attr.getValue())).append('"');
		if (children.isEmpty() && textContent.isEmpty())
			return builder.append("/>").toString();
		builder.append('>').append(escape(textContent));
		for (XmlNode child : children)
			builder.append(child);
		return builder.append("</").append(name).append('>').toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
