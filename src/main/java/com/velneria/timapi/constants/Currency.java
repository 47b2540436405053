package com.velneria.timapi.constants;

/**
 * ISO 4217 currencies with their alphabetic code and the number of minor-unit digits.
 */
public enum Currency {
	AED("AED", 2), AUD("AUD", 2), BGN("BGN", 2), BHD("BHD", 3), BRL("BRL", 2), CAD("CAD", 2),
	CHF("CHF", 2), CLP("CLP", 0), CNY("CNY", 2), CZK("CZK", 2), DKK("DKK", 2), EUR("EUR", 2),
	GBP("GBP", 2), HKD("HKD", 2), HUF("HUF", 2), IDR("IDR", 2), ILS("ILS", 2), INR("INR", 2),
	ISK("ISK", 0), JOD("JOD", 3), JPY("JPY", 0), KRW("KRW", 0), KWD("KWD", 3), MXN("MXN", 2),
	MYR("MYR", 2), NOK("NOK", 2), NZD("NZD", 2), OMR("OMR", 3), PHP("PHP", 2), PLN("PLN", 2),
	QAR("QAR", 2), RON("RON", 2), RSD("RSD", 2), SAR("SAR", 2), SEK("SEK", 2), SGD("SGD", 2),
	THB("THB", 2), TND("TND", 3), TRY("TRY", 2), TWD("TWD", 2), UAH("UAH", 2), USD("USD", 2),
	ZAR("ZAR", 2);

	/** ISO 4217 alphabetic code, e.g. "CHF". */
	public final String code;

	/** Number of minor-unit digits, e.g. 2 for CHF. */
	public final int exponent;

	Currency(String code, int exponent) {
		this.code = code;
		this.exponent = exponent;
	}

	/**
	 * Currency with the given alphabetic code (case-insensitive).
	 *
	 * @throws IllegalArgumentException if the code is null or unknown
	 */
	public static Currency withCode(String code) {
		if (code != null) {
			for (Currency currency : values()) {
				if (currency.code.equalsIgnoreCase(code.trim())) {
					return currency;
				}
			}
		}
		throw new IllegalArgumentException("unknown currency code: " + code);
	}
}
