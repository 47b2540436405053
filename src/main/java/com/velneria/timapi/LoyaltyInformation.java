package com.velneria.timapi;

/**
 * Loyalty information of a value-added service at checkout.
 */
public class LoyaltyInformation {

	public LoyaltyInformation() {
	}

	/** Copy constructor. */
	public LoyaltyInformation(LoyaltyInformation other) {
	}
}
