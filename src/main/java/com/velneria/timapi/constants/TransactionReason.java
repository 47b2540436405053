package com.velneria.timapi.constants;

/**
 * Reason of a transaction.
 */
public enum TransactionReason {
	NONE,
	RECURRING,
	INSTALLMENT
}
