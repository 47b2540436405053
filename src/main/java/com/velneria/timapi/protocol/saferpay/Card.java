/*
 * Plain holder of a masked card number and its expiry; nothing here checks ranges, so callers must
 * keep month and year in the documented form.
 */
package com.velneria.timapi.protocol.saferpay;

/**
 * Saferpay card data: masked number and expiry (month 1 to 12, four-digit year).
 */
public class Card {
	private String maskedNumber;
	/**
	 * Boxed, so a missing expiry stays null rather than zero.
	 */
	private Integer expYear;
	private Integer expMonth;

	public String getMaskedNumber() {
		return maskedNumber;
	}

	public void setMaskedNumber(String maskedNumber) {
		this.maskedNumber = maskedNumber;
	}

	public Integer getExpYear() {
		return expYear;
	}

	public void setExpYear(Integer expYear) {
		this.expYear = expYear;
	}

	public Integer getExpMonth() {
		return expMonth;
	}

	public void setExpMonth(Integer expMonth) {
		this.expMonth = expMonth;
	}
}
