package com.velneria.timapi;

/**
 * The basket of goods sent with a transaction.
 */
public class Basket {

	public Basket() {
	}

	/** Copy constructor. */
	public Basket(Basket other) {
	}
}
