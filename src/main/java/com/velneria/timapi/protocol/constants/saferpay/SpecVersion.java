package com.velneria.timapi.protocol.constants.saferpay;

/**
 * Saferpay API specification versions; value is the text sent in the request header.
 */
public enum SpecVersion {
	V1_27("1.27");

	public final String value;

	SpecVersion(String value) {
		this.value = value;
	}
}
