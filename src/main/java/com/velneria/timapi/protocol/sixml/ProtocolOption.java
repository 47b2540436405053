package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.XmlNode;
import com.velneria.timapi.protocol.XmlSerializable;

/**
 * One entry of a sixml:ProtocolOptionList: the option type as attribute, the value as text.
 */
public class ProtocolOption implements XmlSerializable {
	private String optionType;
	private String value;

	public void setOptionType(String optionType) {
		this.optionType = optionType;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public XmlNode toXmlNode() {
		XmlNode node = new XmlNode("sixml:ProtocolOption");
		if (optionType != null)
			node.getAttributes().put("OptionType", optionType);
		node.setTextContent(value);
		return node;
	}
}
