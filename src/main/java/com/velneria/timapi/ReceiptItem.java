package com.velneria.timapi;

import com.velneria.timapi.constants.ReceiptItemType;
import com.velneria.timapi.constants.Recipient;

/**
 * One value for a receipt, tagged with its type and the recipient it is meant for.
 */
public class ReceiptItem {

	private final ReceiptItemType receiptItemType;
	private final Recipient recipient;
	private final String value;

	public ReceiptItem(ReceiptItemType receiptItemType, Recipient recipient, String value) {
		this.receiptItemType = receiptItemType;
		this.recipient = recipient;
		this.value = value;
	}

	public ReceiptItemType getReceiptItemType() {
		return receiptItemType;
	}

	public Recipient getRecipient() {
		return recipient;
	}

	/** The value; may be null or empty. */
	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return receiptItemType + "/" + recipient + "=" + value;
	}
}
