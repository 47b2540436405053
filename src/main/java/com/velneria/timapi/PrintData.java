/*
 * Bundles lists of receipts and receipt items with two optional suppression flags; both lists are
 * wrapped read-only at construction, and the two-argument constructor leaves the flags null.
 */
package com.velneria.timapi;

import java.util.Collections;
import java.util.List;

/**
 * Data which can contain one or more receipts and receipt items.
 */
public class PrintData {
    private final List<Receipt> receipts;
    private final List<ReceiptItems> receiptItems;
    private final Boolean receiptMerchantSuppression;
    private final Boolean receiptCardholderSuppression;

    public PrintData(final List<Receipt> receipts,
                     final List<ReceiptItems> receiptItems) {
        // unmodifiableList wraps the list rather than copying it, so later changes the caller
        // makes to its own list show through getReceipts; a null list throws NullPointerException
        // here.
        this.receipts = Collections.unmodifiableList(receipts);
        this.receiptItems = Collections.unmodifiableList(receiptItems);
        // Null means no suppression value was supplied, which stays distinct from false.
        this.receiptMerchantSuppression = null;
        this.receiptCardholderSuppression = null;
    }

    public PrintData(final List<Receipt> receipts,
                     final List<ReceiptItems> receiptItems,
                     final Boolean receiptMerchantSuppression,
                     final Boolean receiptCardholderSuppression) {
        this.receipts = Collections.unmodifiableList(receipts);
        this.receiptItems = Collections.unmodifiableList(receiptItems);
        this.receiptMerchantSuppression = receiptMerchantSuppression;
        this.receiptCardholderSuppression = receiptCardholderSuppression;
    }

    /** See {@link PrintData#receipts} */
    public List<Receipt> getReceipts() {
        // The returned view throws UnsupportedOperationException on add, remove or set.
        return receipts;
    }

    /** See {@link PrintData#receiptItems} */
    public List<ReceiptItems> getReceiptItems() {
        return receiptItems;
    }

    /** See {@link PrintData#receiptMerchantSuppression} */
    public Boolean getReceiptMerchantSuppression() {
        return receiptMerchantSuppression;
    }

    /** See {@link PrintData#receiptCardholderSuppression} */
    public Boolean getReceiptCardholderSuppression() {
        return receiptCardholderSuppression;
    }

    @Override
    public String toString() {
        // Every field is printed, nulls included, so a two-argument instance ends with
        // "receiptMerchantSuppression=null receiptCardholderSuppression=null)".
        return getClass().getCanonicalName() +
                "(receipts=" + receipts +
                " receiptItems=" + receiptItems +
                " receiptMerchantSuppression=" + receiptMerchantSuppression +
                " receiptCardholderSuppression=" + receiptCardholderSuppression +
                ")";
    }
}
