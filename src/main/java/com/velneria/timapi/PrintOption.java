/*
 * Holds the options for one print request: recipient, format, width, a set of print flags and an
 * optional receipt suppression flag, each fixed at construction and read back through getters.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.PrintFlag;
import com.velneria.timapi.constants.PrintFormat;
import com.velneria.timapi.constants.Recipient;

import java.util.EnumSet;

/**
 * Print options: recipient, print format, print width, print flags and receipt suppression flag.
 */
public class PrintOption {
    private final Recipient recipient;
    private final PrintFormat printFormat;
    /**
     * Stored as given; no range is checked, so zero or a negative width is accepted.
     */
    private final int printWidth;
    private final EnumSet<PrintFlag> printFlags;
    private final Boolean receiptSuppressionFlag;

    public PrintOption(final Recipient recipient,
                       final PrintFormat printFormat,
                       final int printWidth,
                       final EnumSet<PrintFlag> printFlags) {
        this.recipient = recipient;
        this.printFormat = printFormat;
        this.printWidth = printWidth;
        // Because the parameter is typed EnumSet, copyOf takes the EnumSet overload, which accepts
        // an empty set; the copy means later changes to the caller's set do not reach this object,
        // and a null set throws NullPointerException.
        this.printFlags = EnumSet.copyOf(printFlags);
        // The four-argument constructor leaves the suppression flag null, meaning not given rather
        // than false.
        this.receiptSuppressionFlag = null;
    }

    public PrintOption(final Recipient recipient,
                       final PrintFormat printFormat,
                       final int printWidth,
                       final EnumSet<PrintFlag>  printFlags,
                       final Boolean receiptSuppressionFlag) {
        this.recipient = recipient;
        this.printFormat = printFormat;
        this.printWidth = printWidth;
        this.printFlags = EnumSet.copyOf(printFlags);
        this.receiptSuppressionFlag = receiptSuppressionFlag;
    }

    /** See {@link PrintOption#recipient} */
    public Recipient getRecipient() {
        return recipient;
    }

    /** See {@link PrintOption#printFormat} */
    public PrintFormat getPrintFormat() {
        return printFormat;
    }

    /** See {@link PrintOption#printWidth} */
    public int getPrintWidth() {
        return printWidth;
    }

    /** See {@link PrintOption#printFlags} */
    public EnumSet<PrintFlag> getPrintFlags() {
        return printFlags;
    }

    /** See {@link PrintOption#receiptSuppressionFlag} */
    public Boolean getReceiptSuppressionFlag() {
        return receiptSuppressionFlag;
    }

    @Override
    public String toString() {
        // All fields are printed, null ones as "null", with the flag set in EnumSet's bracketed
        // form such as "[A, B]".
        return getClass().getCanonicalName() +
                "(recipient=" + recipient +
                " printFormat=" + printFormat +
                " printWidth=" + printWidth +
                " printFlags=" + printFlags +
                " receiptSuppressionFlag=" + receiptSuppressionFlag +
                ")";
    }
}
