// Stand-in for the card-payment app's SDK checkout request (outside code, not served): total,
// currency, title, foreign transaction id and the success-screen flag, handed to the checkout
// activity as intent extras.
package com.fenvevo.merchant.reader.api;

import android.content.Intent;

import java.math.BigDecimal;

public final class SumUpPayment {

	/** ISO 4217 codes the SDK takes payments in. */
	public enum Currency {
		BGN, BRL, CHF, CLP, COP, CZK, DKK, EUR, GBP, HUF, NOK, PLN, RON, SEK, USD
	}

	static final String EXTRA_TOTAL = "payment-total";
	static final String EXTRA_CURRENCY = "payment-currency";
	static final String EXTRA_TITLE = "payment-title";
	static final String EXTRA_FOREIGN_ID = "payment-foreign-tx-id";
	static final String EXTRA_SKIP_SUCCESS = "payment-skip-success-screen";

	private final BigDecimal total;
	private final Currency currency;
	private final String title;
	private final String foreignTransactionId;
	private final boolean skipSuccessScreen;

	private SumUpPayment(Builder b) {
		this.total = b.total;
		this.currency = b.currency;
		this.title = b.title;
		this.foreignTransactionId = b.foreignTransactionId;
		this.skipSuccessScreen = b.skipSuccessScreen;
	}

	public static Builder builder() {
		return new Builder();
	}

	public BigDecimal getTotal() { return total; }
	public Currency getCurrency() { return currency; }
	public String getTitle() { return title; }
	public String getForeignTransactionId() { return foreignTransactionId; }
	public boolean isSkipSuccessScreen() { return skipSuccessScreen; }

	void writeTo(Intent intent) {
		intent.putExtra(EXTRA_TOTAL, total.toPlainString());
		intent.putExtra(EXTRA_CURRENCY, currency.name());
		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_FOREIGN_ID, foreignTransactionId);
		intent.putExtra(EXTRA_SKIP_SUCCESS, skipSuccessScreen);
	}

	public static final class Builder {
		private BigDecimal total;
		private Currency currency;
		private String title;
		private String foreignTransactionId;
		private boolean skipSuccessScreen;

		Builder() {}

		public Builder total(BigDecimal total) { this.total = total; return this; }
		public Builder currency(Currency currency) { this.currency = currency; return this; }
		public Builder title(String title) { this.title = title; return this; }
		public Builder foreignTransactionId(String id) { this.foreignTransactionId = id; return this; }
		public Builder skipSuccessScreen() { this.skipSuccessScreen = true; return this; }

		/** Total and currency are required, as the checkout cannot run without them. */
		public SumUpPayment build() {
			if (total == null) throw new IllegalArgumentException("total missing");
			if (currency == null) throw new IllegalArgumentException("currency missing");
			return new SumUpPayment(this);
		}
	}
}
