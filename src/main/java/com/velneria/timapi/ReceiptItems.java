package com.velneria.timapi;

import com.velneria.timapi.constants.ReceiptType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The receipt items of one transaction, with the receipt type.
 */
public class ReceiptItems {

	private final ReceiptType receiptType;
	private final List<ReceiptItem> receiptItem;

	public ReceiptItems(ReceiptType receiptType, List<ReceiptItem> receiptItem) {
		this.receiptType = receiptType;
		this.receiptItem = Collections.unmodifiableList(new ArrayList<ReceiptItem>(receiptItem));
	}

	public ReceiptType getReceiptType() {
		return receiptType;
	}

	/** The items in the order they were given. */
	public List<ReceiptItem> getReceiptItem() {
		return receiptItem;
	}

	@Override
	public String toString() {
		return getClass().getCanonicalName() + "(receiptType=" + receiptType + " receiptItem=" + receiptItem + ")";
	}
}
