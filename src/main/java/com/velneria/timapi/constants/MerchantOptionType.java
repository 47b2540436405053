package com.velneria.timapi.constants;

/**
 * Kind of a merchant option.
 */
public enum MerchantOptionType {
	ADDITIONAL_MERCHANT_DATA
}
