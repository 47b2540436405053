/*
 * Holds the two header fields of a request; each stays null until set, and nothing here checks
 * them.
 */
package com.velneria.timapi.protocol.saferpay;

/**
 * Saferpay request header: specification version and customer id.
 */
public class RequestHeader {
	/**
	 * Text such as SpecVersion.V1_27.value.
	 */
	private String specVersion;
	private Long customerId;

	public String getSpecVersion() {
		return specVersion;
	}

	public void setSpecVersion(String specVersion) {
		this.specVersion = specVersion;
	}

	public Long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(Long customerId) {
		this.customerId = customerId;
	}
}
