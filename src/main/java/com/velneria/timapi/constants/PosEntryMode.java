package com.velneria.timapi.constants;

/**
 * How the card data entered the terminal.
 */
public enum PosEntryMode {
	MAGSTRIPE,
	CHIP,
	CONTACTLESS,
	MANUAL,
	ECOMMERCE
}
