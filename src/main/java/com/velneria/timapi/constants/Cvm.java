package com.velneria.timapi.constants;

/**
 * Cardholder verification method used for a transaction.
 */
public enum Cvm {
	NO_CVM,
	PIN,
	SIGNATURE,
	PIN_SIGNATURE
}
