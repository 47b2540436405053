package com.velneria.timapi.protocol.saferpay;

/**
 * Saferpay payment part of a request: amount and order id.
 */
public class Payment {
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
