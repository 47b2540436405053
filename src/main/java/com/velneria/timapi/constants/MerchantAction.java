package com.velneria.timapi.constants;

/**
 * Action the merchant has to take after a transaction.
 */
public enum MerchantAction {
	NONE,
	SIGNATURE
}
