package com.velneria.timapi;

import com.velneria.timapi.constants.Outcome;
import com.velneria.timapi.constants.TransactionType;

/**
 * The result of a transaction info request.
 */
public class TransactionInfoRequestResponse {
    /**
     * All fields are final and set only in the constructor, so this class offers no way to change
     * them afterwards. The referenced objects are held as passed, not copied.
     */
    private final TransactionType transactionType;
    private final Outcome outcome;
    private final TransactionResponse transactionResponse;
    private final TimException exception;
    private final PrintData lastStatusReceipt;

    /**
     * No argument is checked, so any of them may be null. An absent exception or response reaches
     * the getters as null.
     */
    public TransactionInfoRequestResponse(TransactionType transactionType,
                                          Outcome outcome,
                                          TransactionResponse transactionResponse,
                                          TimException exception,
                                          PrintData lastStatusReceipt) {
        this.transactionType = transactionType;
        this.outcome = outcome;
        this.transactionResponse = transactionResponse;
        this.exception = exception;
        this.lastStatusReceipt = lastStatusReceipt;
    }

    /**
     * The transaction type of the requested transaction.
     */
    public TransactionType getTransactionType() {
        return transactionType;
    }

    /**
     * The outcome of the requested transaction.
     */
    public Outcome getOutcome() {
        return outcome;
    }

    /**
     * The containing transaction response with the processed result.
     */
    public TransactionResponse getTransactionResponse() {
        return transactionResponse;
    }

    /**
     * The (optional) object that may contain the occurred exception detail.
     */
    public TimException getException() {
        return exception;
    }

    /**
     * The receipt print lines of the latest status.
     */
    public PrintData getLastStatusReceipt() {
        return lastStatusReceipt;
    }

    @Override
    public String toString() {
        return getClass().getCanonicalName() + "("
                + " transactionType=" + transactionType
                + " outcome=" + outcome
                + " transactionResponse=" + transactionResponse
                + " exception=" + exception
                + " lastStatusReceipt='" + lastStatusReceipt
                + ")";
    }
}
