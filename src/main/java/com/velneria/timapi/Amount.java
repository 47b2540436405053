/*
 * Holds an amount in minor units with its currency and exponent in final fields, and writes them
 * to and reads them back from a TimSavedState under the keys amount, currency and exponent.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.Currency;
import com.velneria.timapi.internal.TimSavedState;

/**
 * Amount in minor units: the value is amount / 10^exponent in the given currency.
 */
public class Amount {

	private final long amount;
	private final Currency currency;
	private final int exponent;

	/** Amount with the currency's own exponent. */
	public Amount(long amount, Currency currency) {
		// A null currency fails here with a NullPointerException. For example, amount 1250 in a
		// currency whose exponent is 2 stands for 12.50.
		this(amount, currency, currency.exponent);
	}

	public Amount(long amount, Currency currency, int exponent) {
		this.amount = amount;
		this.currency = currency;
		this.exponent = exponent;
	}

	/** Restores what createSavedState wrote. */
	public Amount(TimSavedState savedState) {
		this.amount = savedState.getLong("amount");
		this.currency = savedState.getEnum("currency", Currency.class);
		// This line must come after the currency line, because the fallback exponent is read from
		// the currency field restored just before it.
		this.exponent = savedState.getInteger("exponent", currency.exponent);
	}

	public TimSavedState createSavedState(String name) {
		TimSavedState savedState = new TimSavedState(name);
		savedState.addLong("amount", amount);
		savedState.addEnum("currency", currency);
		savedState.addInteger("exponent", exponent);
		return savedState;
	}

	public long getAmount() {
		return amount;
	}

	public Currency getCurrency() {
		return currency;
	}

	public int getExponent() {
		return exponent;
	}

	@Override
	public String toString() {
		return getClass().getCanonicalName() + "(amount=" + amount + " currency=" + currency + " exponent=" + exponent + ")";
	}
}
