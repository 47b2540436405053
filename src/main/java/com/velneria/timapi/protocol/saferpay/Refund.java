package com.velneria.timapi.protocol.saferpay;

/**
 * Saferpay refund part of a request: amount and order id.
 */
public class Refund {
	private Amount amount;
	private String orderId;

	public Amount getAmount() {
		return amount;
	}

	public void setAmount(Amount amount) {
		this.amount = amount;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
}
