package com.velneria.timapi.protocol.saferpay;

/**
 * Saferpay amount: value in minor units as text, ISO 4217 currency code.
 */
public class Amount {
	private String value;
	private String currencyCode;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}
}
