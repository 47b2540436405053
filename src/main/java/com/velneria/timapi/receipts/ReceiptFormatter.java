package com.velneria.timapi.receipts;

import com.velneria.timapi.Receipt;
import com.velneria.timapi.ReceiptItems;
import com.velneria.timapi.Terminal;

import java.util.List;

/**
 * Turns the receipt items of a transaction into printable receipts.
 */
public interface ReceiptFormatter {

	/** The receipts for the items, at most one per recipient. */
	List<Receipt> formatReceipt(Terminal terminal, ReceiptItems receiptItems);
}
