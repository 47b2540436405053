/*
 * Carries a card brand's name only; it stays null until setName is called.
 */
package com.velneria.timapi.protocol.saferpay;

/**
 * Saferpay card brand.
 */
public class Brand {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
