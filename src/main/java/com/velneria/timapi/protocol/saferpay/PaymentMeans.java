package com.velneria.timapi.protocol.saferpay;

/**
 * Saferpay payment means: stored alias to pay with, or the card and brand used.
 */
public class PaymentMeans {
	private Alias alias;
	private Card card;
	private Brand brand;

	public Alias getAlias() {
		return alias;
	}

	public void setAlias(Alias alias) {
		this.alias = alias;
	}

	public Card getCard() {
		return card;
	}

	public void setCard(Card card) {
		this.card = card;
	}

	public Brand getBrand() {
		return brand;
	}

	public void setBrand(Brand brand) {
		this.brand = brand;
	}
}
