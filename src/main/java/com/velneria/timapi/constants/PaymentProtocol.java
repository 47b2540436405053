package com.velneria.timapi.constants;

/**
 * Payment protocol used with the acquirer.
 */
public enum PaymentProtocol {
	EP2
}
