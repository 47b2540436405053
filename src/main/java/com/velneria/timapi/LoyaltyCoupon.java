package com.velneria.timapi;

/**
 * A loyalty coupon offered at checkout.
 */
public class LoyaltyCoupon {

	public LoyaltyCoupon() {
	}

	/** Copy constructor. */
	public LoyaltyCoupon(LoyaltyCoupon other) {
	}
}
