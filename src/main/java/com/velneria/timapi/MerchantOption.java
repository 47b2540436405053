package com.velneria.timapi;

import com.velneria.timapi.constants.MerchantOptionType;

/**
 * A merchant-defined option sent with a transaction, e.g. additional merchant data.
 */
public class MerchantOption {

	private final MerchantOptionType type;
	private final String value;

	public MerchantOption(MerchantOptionType type, String value) {
		this.type = type;
		this.value = value;
	}

	public MerchantOptionType getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return type + "=" + value;
	}
}
