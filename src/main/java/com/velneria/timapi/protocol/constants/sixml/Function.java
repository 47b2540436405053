package com.velneria.timapi.protocol.constants.sixml;

/**
 * SIXml functions; value is the text of a message's Function attribute.
 */
public enum Function {
	FEATURE_REQUEST("FeatureRequest");

	public final String value;

	Function(String value) {
		this.value = value;
	}
}
