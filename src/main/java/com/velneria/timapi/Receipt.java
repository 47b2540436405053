package com.velneria.timapi;

import com.velneria.timapi.constants.Recipient;

/**
 * A formatted receipt text for one recipient.
 */
public class Receipt {

	private final Recipient recipient;
	private final String value;

	public Receipt(Recipient recipient, String value) {
		this.recipient = recipient;
		this.value = value;
	}

	public Recipient getRecipient() {
		return recipient;
	}

	/** The receipt text, one '\n'-terminated row per printed line. */
	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return recipient + ":\n" + value;
	}
}
