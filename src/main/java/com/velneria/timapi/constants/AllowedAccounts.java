package com.velneria.timapi.constants;

/**
 * Accounts a transaction may use.
 */
public enum AllowedAccounts {
	CHECKING,
	SAVINGS,
	CREDIT
}
