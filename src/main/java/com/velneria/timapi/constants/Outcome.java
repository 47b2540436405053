package com.velneria.timapi.constants;

/**
 * Outcome of a transaction-info request.
 */
public enum Outcome {
	APPROVED,
	DECLINED,
	ABORTED
}
