package com.velneria.timapi.constants;

/**
 * How receipts are printed.
 */
public enum PrintFormat {
	NORMAL,
	NO_PRINT
}
