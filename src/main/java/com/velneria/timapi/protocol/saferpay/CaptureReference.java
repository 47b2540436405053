package com.velneria.timapi.protocol.saferpay;

/**
 * Saferpay reference to an earlier capture.
 */
public class CaptureReference {
	private String transactionId;

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}
}
