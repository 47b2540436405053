/*
 * Adds the DCC rate and markup to an Amount, each kept as a mantissa and a count of fraction
 * digits, plus regulated variants that only toString reads.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.Currency;

/**
 * Amount in the cardholder's currency after dynamic currency conversion, with the exchange rate
 * and markup (each a mantissa with its count of fraction digits) and their regulated variants.
 */
public class AmountDcc extends Amount {

	/**
	 * The rate is rate / 10^rateExponent; for example, rate 10875 with rateExponent 4 means
	 * 1.0875.
	 */
	private final long rate;
	private final int rateExponent;
	private final long markup;
	private final long markupExponent;
	private final long rateRegulated;
	private final int rateExponentRegulated;
	/**
	 * These two are boxed, so either may be null, and toString then prints null in their place.
	 */
	private final Long markupRegulated;
	private final Integer markupExponentRegulated;

	public AmountDcc(long amount, Currency currency, long rate, int rateExponent, long markup, long markupExponent,
			long rateRegulated, int rateExponentRegulated, Long markupRegulated, Integer markupExponentRegulated) {
		// The amount always takes the currency's own exponent, because no exponent is passed on to
		// Amount.
		super(amount, currency);
		this.rate = rate;
		this.rateExponent = rateExponent;
		this.markup = markup;
		this.markupExponent = markupExponent;
		this.rateRegulated = rateRegulated;
		this.rateExponentRegulated = rateExponentRegulated;
		this.markupRegulated = markupRegulated;
		this.markupExponentRegulated = markupExponentRegulated;
	}

	public long getRate() {
		return rate;
	}

	public int getRateExponent() {
		return rateExponent;
	}

	public long getMarkup() {
		return markup;
	}

	public long getMarkupExponent() {
		return markupExponent;
	}

	@Override
	public String toString() {
		// Each pair prints as mantissa, then e-, then exponent, for example rate=10875e-4.
		return super.toString() + "(rate=" + rate + "e-" + rateExponent + " markup=" + markup + "e-" + markupExponent
				+ " rateRegulated=" + rateRegulated + "e-" + rateExponentRegulated
				+ " markupRegulated=" + markupRegulated + "e-" + markupExponentRegulated + ")";
	}
}
