package com.velneria.timapi.protocol.constants.sixml;

/**
 * SIXml protocol option types; value is the text of a ProtocolOption's OptionType attribute.
 */
public enum OptionType {
	SIXML_AUTO_COMMIT("AutoCommit");

	public final String value;

	OptionType(String value) {
		this.value = value;
	}
}
