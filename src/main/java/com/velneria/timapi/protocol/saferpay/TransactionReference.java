/*
 * Names an earlier transaction by its id alone; null until setTransactionId is called.
 */
package com.velneria.timapi.protocol.saferpay;

/**
 * Saferpay reference to an earlier transaction.
 */
public class TransactionReference {
	private String transactionId;

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}
}
