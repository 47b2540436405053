package com.velneria.timapi.protocol.saferpay;

/**
 * Saferpay alias of stored payment means.
 */
public class Alias {
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
