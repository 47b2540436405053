package com.velneria.timapi.protocol.saferpay;

/**
 * Saferpay dynamic currency conversion: amount in the payer's currency, exchange rate and markup as decimal text.
 */
public class Dcc {
	private Amount payerAmount;
	private String exchangeRate;
	private String markup;

	public Amount getPayerAmount() {
		return payerAmount;
	}

	public void setPayerAmount(Amount payerAmount) {
		this.payerAmount = payerAmount;
	}

	public String getExchangeRate() {
		return exchangeRate;
	}

	public void setExchangeRate(String exchangeRate) {
		this.exchangeRate = exchangeRate;
	}

	public String getMarkup() {
		return markup;
	}

	public void setMarkup(String markup) {
		this.markup = markup;
	}
}
