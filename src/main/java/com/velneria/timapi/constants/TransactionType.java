/*
 * Names the financial function to run; constants carry no wire text.
 */
package com.velneria.timapi.constants;

/**
 * Transaction functions.
 */
public enum TransactionType {
	PURCHASE,
	CREDIT,
	REVERSAL,
	GIRO,
	CASH_ADVANCE
}
