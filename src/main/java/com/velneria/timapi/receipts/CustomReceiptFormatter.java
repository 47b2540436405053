/*
 * Turns the flat list of receipt items a terminal reports into printable receipt texts for the
 * cardholder and the merchant, laid out from configurable line templates. formatReceipt splits the
 * items by recipient and hands each set to formatReceiptText, which writes the optional configured
 * header, then the recipient's LineFormats in order, then the saldo formats when a saldo item is
 * present. For each LineFormat, the element-level formatReceiptAddLine resolves its TextElements
 * into left, center and right strings. While it does so, a per-line Counters tallies the fields it
 * asked for and the fields it found. From those counts and the line's Conditions it decides
 * whether to print, then passes each row to the layout overload. That overload pads or word-wraps
 * the three parts to the print width through breakLine and the code point helpers, appending to
 * one shared StringBuilder per recipient.
 */
package com.velneria.timapi.receipts;

import com.velneria.timapi.ConfigData;
import com.velneria.timapi.PrintOption;
import com.velneria.timapi.Receipt;
import com.velneria.timapi.ReceiptItem;
import com.velneria.timapi.ReceiptItems;
import com.velneria.timapi.Terminal;
import com.velneria.timapi.constants.Currency;
import com.velneria.timapi.constants.PrintFlag;
import com.velneria.timapi.constants.ReceiptItemType;
import com.velneria.timapi.constants.ReceiptType;
import com.velneria.timapi.constants.Recipient;
import com.velneria.timapi.internal.InternalTranslations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instances keep mutable template lists and an empty-value string, and every formatReceipt call
 * reuses them. Output therefore depends on the setters and getter edits that ran before the call.
 */
public class CustomReceiptFormatter implements ReceiptFormatter {

    /**
     * Static lookup from a TEXT element's TranslatedText to the key handed to
     * InternalTranslations.getString, built once when the class loads.
     */
    private static Map<TranslatedText, String> translationMap = createTranslationMap();

    /**
     * Cardholder templates, rendered in list order. The getter returns this same list, so edits
     * made through it take effect on the next formatReceipt.
     */
    private List<LineFormat> lineFormatsCardholder = new ArrayList<LineFormat>();
    private List<LineFormat> lineFormatsMerchant = new ArrayList<LineFormat>();
    /**
     * Templates appended after the recipient's own templates, on both receipts, whenever the items
     * contain an AMOUNT_SALDO entry.
     */
    private List<LineFormat> lineFormatsSaldo = new ArrayList<LineFormat>();

    /**
     * Returned by the counting resolvers for a missing or empty field, and then appended to the
     * line like any value. A visible placeholder such as "-" therefore prints where data is
     * missing, while the counters still record the field as not found.
     */
    private String emptyValueString = "";
    
    /**
     * When true, formatReceiptText prints the configured header rows before the templates, unless
     * the print flags suppress the header; subclasses can switch this off.
     */
    protected boolean autoAddHeader = true;
    
    public List<LineFormat> getLineFormatsCardholder() {
        return lineFormatsCardholder;
    }

    /**
     * Copies the elements into the existing list instead of storing the argument, so later changes
     * to the caller's list are not seen and references obtained from the getter stay valid.
     */
    public void setLineFormatsCardholder(final List<LineFormat> lineFormatsCardholder) {
        this.lineFormatsCardholder.clear();
        for (LineFormat format : lineFormatsCardholder)
            this.lineFormatsCardholder.add(format);
    }

    public List<LineFormat> getLineFormatsMerchant() {
        return lineFormatsMerchant;
    }

    public void setLineFormatsMerchant(final List<LineFormat> lineFormatsMerchant) {
        this.lineFormatsMerchant.clear();
        for (LineFormat format : lineFormatsMerchant)
            this.lineFormatsMerchant.add(format);
    }

    public List<LineFormat> getLineFormatsSaldo() {
        return lineFormatsSaldo;
    }

    public void setLineFormatsSaldo(final List<LineFormat> lineFormatsSaldo) {
        this.lineFormatsSaldo.clear();
        for (LineFormat format : lineFormatsSaldo)
            this.lineFormatsSaldo.add(format);
    }

    public String getEmptyValueString() {
        return emptyValueString;
    }

    public void setEmptyValueString(String emptyValueString) {
        this.emptyValueString = emptyValueString;
    }

    /**
     * Returns at most two receipts, the cardholder's before the merchant's. A recipient is skipped
     * when no item targets it or BOTH, or when its rendered text comes out empty.
     */
    public List<Receipt> formatReceipt(final Terminal terminal, final ReceiptItems receiptItems) {
        // items for both recipients are always included, followed by the recipient specific ones
        List<ReceiptItem> receiptItemsBoth = filterRecipient(receiptItems, Recipient.BOTH);
        // BOTH items come first, then the recipient's own. resolveField stops at the first match,
        // so for a type present in both groups it shows the shared value. The amount, date and
        // time resolvers keep the last match, so they show the recipient-specific value.
        List<ReceiptItem> receiptItemsCardholder = new ArrayList<ReceiptItem>(receiptItemsBoth);
        receiptItemsCardholder.addAll(filterRecipient(receiptItems, Recipient.CARDHOLDER));
        List<ReceiptItem> receiptItemsMerchant = new ArrayList<ReceiptItem>(receiptItemsBoth);
        receiptItemsMerchant.addAll(filterRecipient(receiptItems, Recipient.MERCHANT));
        // One receipt type serves both recipients. It filters type-bound elements, picks the
        // TRANSACTION_TYPE text and feeds several conditions.
        ReceiptType receiptType = receiptItems.getReceiptType();

        List<Receipt> receipts = new ArrayList<Receipt>();

        // This list is empty only when no item has recipient CARDHOLDER or BOTH.
        if (!receiptItemsCardholder.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            // The terminal needs a PrintOption whose recipient is CARDHOLDER; getPrintOption is
            // looked up twice, once for the width and once for the flags, and returns null when
            // none matches.
            formatReceiptText(Recipient.CARDHOLDER, sb, terminal, getPrintOption(terminal, Recipient.CARDHOLDER).getPrintWidth(), getPrintOption(terminal, Recipient.CARDHOLDER).getPrintFlags(), receiptItemsCardholder, receiptType, lineFormatsCardholder);
            String text = sb.toString();
            // Text can still be non-empty when every template is suppressed, because header rows
            // or unconditional blank lines write output too.
            if (!text.isEmpty())
                receipts.add(new Receipt(Recipient.CARDHOLDER, text));
        }

        // The merchant receipt uses its own print option and templates, but the same saldo
        // templates and receipt type as the cardholder.
        if (!receiptItemsMerchant.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            formatReceiptText(Recipient.MERCHANT, sb, terminal, getPrintOption(terminal, Recipient.MERCHANT).getPrintWidth(), getPrintOption(terminal, Recipient.MERCHANT).getPrintFlags(), receiptItemsMerchant, receiptType, lineFormatsMerchant);
            String text = sb.toString();
            if (!text.isEmpty())
                receipts.add(new Receipt(Recipient.MERCHANT, text));
        }

        return receipts;
    }

    /**
     * Appends in a fixed order: header rows, then lineFormats, then saldo formats. lineSize is the
     * column width for every row, and printFlags feed the header check and the conditions.
     */
    protected void formatReceiptText(final Recipient recipient, final StringBuilder sb, final Terminal terminal, int lineSize, final EnumSet<PrintFlag> printFlags, final List<ReceiptItem> receiptItems, final ReceiptType receiptType, final List<LineFormat> lineFormats) {
        ConfigData configData = terminal.getConfigData();

        // All three must hold: the flag is on, the terminal has ConfigData, and SUPPRESS_HEADER is
        // absent.
        if (autoAddHeader && configData != null && !printFlags.contains(PrintFlag.SUPPRESS_HEADER)) {
            List<String> receiptHeader = configData.getReceiptHeader();
            for (String line : receiptHeader) {
                // Each configured header line goes to the layout overload as a left-only row with
                // space padding, skipping templates and conditions. A long line is therefore
                // wrapped, and a short one is padded to lineSize.
                formatReceiptAddLine(sb, lineSize, line, "", "", ' ');
            }
        }

        for (LineFormat line : lineFormats) {
            formatReceiptAddLine(recipient, sb, terminal, lineSize, printFlags, line, receiptItems, receiptType);
        }

        // Only the presence of an AMOUNT_SALDO item matters; an item with an empty value still
        // triggers the saldo templates.
        if (hasReceiptItemType(receiptItems, ReceiptItemType.AMOUNT_SALDO)) {
            for (LineFormat line : lineFormatsSaldo) {
                formatReceiptAddLine(recipient, sb, terminal, lineSize, printFlags, line, receiptItems, receiptType);
            }
        }
    }

    /**
     * Checks the item type only, ignoring the value, so a present item with an empty value counts.
     */
    protected boolean hasReceiptItemType(final List<ReceiptItem> receiptItems, final ReceiptItemType receiptItemType) {
        for (ReceiptItem item : receiptItems) {
            if (item.getReceiptItemType() == receiptItemType)
                return true;
        }

        return false;
    }

    /**
     * Keeps item order and matches the recipient exactly, so asking for CARDHOLDER does not return
     * BOTH items; formatReceipt merges those separately.
     */
    protected List<ReceiptItem> filterRecipient(final ReceiptItems receiptItems, final Recipient recipient) {
        List<ReceiptItem> filterItems = new ArrayList<ReceiptItem>();

        for (ReceiptItem receiptItem : receiptItems.getReceiptItem()) {
            if (receiptItem.getRecipient() == recipient)
                filterItems.add(receiptItem);
        }

        return filterItems;
    }

    /**
     * Returns the first print option whose recipient matches, or null when the terminal has none
     * for it.
     */
    protected PrintOption getPrintOption(final Terminal terminal, final Recipient recipient) {
        for (PrintOption printOption : terminal.getPrintOptions()) {
            if (printOption.getRecipient() == recipient)
                return printOption;
        }

        return null;
    }

    /**
     * Renders one template in four steps. It resolves each element into the left, center or right
     * string, drops the line if it asked for fields but found no values, and evaluates the
     * conditions. It then splits the parts on line breaks and lays out each row. A dropped line
     * writes nothing to sb.
     */
    protected void formatReceiptAddLine(final Recipient recipient, final StringBuilder sb, final Terminal terminal, int lineWidth, final EnumSet<PrintFlag> printFlags, final LineFormat lineFormat, final List<ReceiptItem> receiptItems, final ReceiptType receiptType) {
        // counters are tracked per line
        Counters counters = new Counters();

        String left = "";
        String center = "";
        String right = "";

        for (TextElement textElement : lineFormat.elements) {
            // An element bound to a receipt type is skipped on receipts of other types and touches
            // no counter; an element with no receipt type applies to every receipt.
            if (textElement.getReceiptType() != null && textElement.getReceiptType() != receiptType) {
                continue;
            }

            String data;

            switch (textElement.getType()) {
                case FIELD_ACT_ID:
                    // Plain field cases count one field each and yield the first matching item's
                    // value, or emptyValueString when the item is missing or empty.
                    data = resolveField(receiptItems, ReceiptItemType.ACT_ID, counters);
                    break;

                case FIELD_ACC_PER:
                    data = resolveField(receiptItems, ReceiptItemType.ACC_PER, counters);
                    break;

                case FIELD_ACQ_ID:
                    data = resolveField(receiptItems, ReceiptItemType.ACQ_ID, counters);
                    break;

                case FIELD_AID:
                    data = resolveField(receiptItems, ReceiptItemType.AID, counters);
                    break;

                case FIELD_AMOUNT:
                    // Amounts are scaled by the exponent item, or by the currency's exponent when
                    // no exponent item exists, and count one field like plain fields.
                    data = resolveFieldAmount(receiptItems, ReceiptItemType.AMOUNT, ReceiptItemType.CURRENCY, ReceiptItemType.EXPONENT, counters);
                    break;

                case FIELD_AMOUNT_DCC:
                    // DCC amounts use the DCC currency and exponent items, not the main ones.
                    data = resolveFieldAmount(receiptItems, ReceiptItemType.AMOUNT_DCC, ReceiptItemType.CURRENCY_DCC, ReceiptItemType.EXPONENT_DCC, counters);
                    break;

                case FIELD_AMOUNT_OTHER:
                    // The other, saldo, installment, tip, reservation, due, total, surcharge and
                    // goods amounts below all share the main CURRENCY and EXPONENT items.
                    data = resolveFieldAmount(receiptItems, ReceiptItemType.AMOUNT_OTHER, ReceiptItemType.CURRENCY, ReceiptItemType.EXPONENT, counters);
                    break;

                case FIELD_AMOUNT_SALDO:
                    data = resolveFieldAmount(receiptItems, ReceiptItemType.AMOUNT_SALDO, ReceiptItemType.CURRENCY, ReceiptItemType.EXPONENT, counters);
                    break;

                case FIELD_AUTH_CODE:
                    data = resolveField(receiptItems, ReceiptItemType.AUTH_CODE, counters);
                    break;

                case FIELD_BRAND_NAME:
                    data = resolveField(receiptItems, ReceiptItemType.BRAND_NAME, counters);
                    break;

                case FIELD_CARD_EXPIRY_DATE:
                    data = resolveField(receiptItems, ReceiptItemType.CARD_EXPIRY_DATE, counters);
                    break;

                case FIELD_CARD_NUMBER_ENC:
                    data = resolveField(receiptItems, ReceiptItemType.CARD_NUMBER_ENC, counters);
                    break;

                case FIELD_CARD_NUMBER_PRINTABLE_CARDHOLDER:
                    data = resolveField(receiptItems, ReceiptItemType.CARD_NUMBER_PRINTABLE_CARDHOLDER, counters);
                    break;

                case FIELD_CARD_NUMBER_PRINTABLE_MERCHANT:
                    data = resolveField(receiptItems, ReceiptItemType.CARD_NUMBER_PRINTABLE_MERCHANT, counters);
                    break;

                case FIELD_CURRENCY:
                    data = resolveField(receiptItems, ReceiptItemType.CURRENCY, counters);
                    break;

                case FIELD_CURRENCY_DCC:
                    data = resolveField(receiptItems, ReceiptItemType.CURRENCY_DCC, counters);
                    break;

                case FIELD_DCC_DISCLAIMER:
                    data = resolveField(receiptItems, ReceiptItemType.DCC_DISCLAIMER, counters);
                    break;

                case FIELD_DISCLAIMER:
                    data = resolveField(receiptItems, ReceiptItemType.DISCLAIMER, counters);
                    break;

                case FIELD_EXPONENT:
                    data = resolveField(receiptItems, ReceiptItemType.EXPONENT, counters);
                    break;

                case FIELD_EXPONENT_DCC:
                    data = resolveField(receiptItems, ReceiptItemType.EXPONENT_DCC, counters);
                    break;

                case FIELD_MARKUP_DCC:
                    // Markup uses its own exponent item and falls back to the DCC currency's
                    // exponent when that item is missing.
                    data = resolveFieldAmount(receiptItems, ReceiptItemType.MARKUP_DCC, ReceiptItemType.CURRENCY_DCC, ReceiptItemType.MARKUP_EXPONENT_DCC, counters);
                    break;

                case FIELD_MARKUP_EXPONENT_DCC:
                    data = resolveField(receiptItems, ReceiptItemType.MARKUP_EXPONENT_DCC, counters);
                    break;

                case FIELD_MARKUP_DCC_REGULATED:
                    data = resolveFieldAmount(receiptItems, ReceiptItemType.MARKUP_DCC_REGULATED, ReceiptItemType.CURRENCY_DCC, ReceiptItemType.MARKUP_EXPONENT_DCC_REGULATED, counters);
                    break;

                case FIELD_MARKUP_EXPONENT_DCC_REGULATED:
                    data = resolveField(receiptItems, ReceiptItemType.MARKUP_EXPONENT_DCC_REGULATED, counters);
                    break;

                case FIELD_POS_ENTRY_MODE:
                    data = resolveField(receiptItems, ReceiptItemType.POS_ENTRY_MODE, counters);
                    break;

                case FIELD_RATE_DCC:
                    // The rate is scaled by its own exponent. For example, RATE_DCC "10734" with
                    // RATE_EXPONENT_DCC "4" gives divider 10000, 10734 / 10000 = 1 and remainder
                    // 734, printed "1.0734".
                    data = resolveFieldAmount(receiptItems, ReceiptItemType.RATE_DCC, ReceiptItemType.CURRENCY_DCC, ReceiptItemType.RATE_EXPONENT_DCC, counters);
                    break;

                case FIELD_RATE_EXPONENT_DCC:
                    data = resolveField(receiptItems, ReceiptItemType.RATE_EXPONENT_DCC, counters);
                    break;

                case FIELD_RATE_DCC_REGULATED:
                    data = resolveFieldAmount(receiptItems, ReceiptItemType.RATE_DCC_REGULATED, ReceiptItemType.CURRENCY_DCC, ReceiptItemType.RATE_EXPONENT_DCC_REGULATED, counters);
                    break;

                case FIELD_RATE_EXPONENT_DCC_REGULATED:
                    data = resolveField(receiptItems, ReceiptItemType.RATE_EXPONENT_DCC_REGULATED, counters);
                    break;

                case FIELD_ORIGINAL_TRANS_REF:
                    data = resolveField(receiptItems, ReceiptItemType.ORIGINAL_TRANS_REF, counters);
                    break;

                case FIELD_KEY_PAN_RECEIPT_INDEX:
                    // Index values are left-padded with '0' to two code points, so "7" prints "07"
                    // and "123" stays "123".
                    data = resolveField(receiptItems, ReceiptItemType.KEY_PAN_RECEIPT_INDEX, counters, 2, '0');
                    break;

                case FIELD_PAN_RECEIPT_DOL_INDEX:
                    data = resolveField(receiptItems, ReceiptItemType.PAN_RECEIPT_DOL_INDEX, counters, 2, '0');
                    break;

                case FIELD_TIME_STAMP_DATE:
                    // An eight-character YYYYMMDD date prints reordered as DD.MM.YYYY.
                    data = resolveFieldDate(receiptItems, ReceiptItemType.TIME_STAMP_DATE, counters);
                    break;

                case FIELD_TIME_STAMP_TIME:
                    // A six-character HHMMSS time prints as HH:MM:SS, for example "143005" as
                    // "14:30:05".
                    data = resolveFieldTime(receiptItems, ReceiptItemType.TIME_STAMP_TIME, counters);
                    break;

                case FIELD_TRM_ID:
                    data = resolveField(receiptItems, ReceiptItemType.TRM_ID, counters);
                    break;

                case FIELD_TRX_REF_NUM:
                    data = resolveField(receiptItems, ReceiptItemType.TRX_REF_NUM, counters);
                    break;

                case FIELD_TRX_SEQ_CNT:
                    data = resolveField(receiptItems, ReceiptItemType.TRX_SEQ_CNT, counters);
                    break;

                case FIELD_ECR_SEQ_CNT:
                    data = resolveField(receiptItems, ReceiptItemType.ECR_SEQ_COUNTER, counters);
                    break;

                case FIELD_NUMBER_OF_INSTALLMENTS:
                    data = resolveField(receiptItems, ReceiptItemType.NUMBER_OF_INSTALLMENTS, counters);
                    break;

                case FIELD_INSTALLMENT_DISCLAIMER:
                    data = resolveField(receiptItems, ReceiptItemType.INSTALLMENT_DISCLAIMER, counters);
                    break;

                case FIELD_TENDER_NAME:
                    data = resolveField(receiptItems, ReceiptItemType.TENDER_NAME, counters);
                    break;

                case FIELD_TENDER_OR_BRAND_NAME: {
                    // Saves validFields to detect whether the tender lookup found a value. If
                    // TENDER_NAME is missing, BRAND_NAME is tried, so fields grows by 2 while
                    // validFields grows by at most 1. With only the brand present, the line has
                    // fields 2, validFields 1 and values 1: it passes HAS_VALUES but fails
                    // HAS_ALL_VALUES. With neither present, data is emptyValueString.
                    int nOldValidFieldCount = counters.validFields;

                    data = resolveField(receiptItems, ReceiptItemType.TENDER_NAME, counters);

                    if (counters.validFields == nOldValidFieldCount) {
                        data = resolveField(receiptItems, ReceiptItemType.BRAND_NAME, counters);
                    }

                    break;
                }

                case FIELD_AMOUNT_INSTALLMENT_FEE:
                    data = resolveFieldAmount(receiptItems, ReceiptItemType.AMOUNT_INSTALLMENT_FEE, ReceiptItemType.CURRENCY, ReceiptItemType.EXPONENT, counters);
                    break;

                case FIELD_AMOUNT_INSTALLMENT_FIRST:
                    data = resolveFieldAmount(receiptItems, ReceiptItemType.AMOUNT_INSTALLMENT_FIRST, ReceiptItemType.CURRENCY, ReceiptItemType.EXPONENT, counters);
                    break;

                case FIELD_AMOUNT_INSTALLMENT_ONE:
                    data = resolveFieldAmount(receiptItems, ReceiptItemType.AMOUNT_INSTALLMENT_ONE, ReceiptItemType.CURRENCY, ReceiptItemType.EXPONENT, counters);
                    break;

                case FIELD_AMOUNT_INSTALLMENT_TOTAL:
                    data = resolveFieldAmount(receiptItems, ReceiptItemType.AMOUNT_INSTALLMENT_TOTAL, ReceiptItemType.CURRENCY, ReceiptItemType.EXPONENT, counters);
                    break;

                case FIELD_AMOUNT_RESERVATION:
                    data = resolveFieldAmount(receiptItems, ReceiptItemType.AMOUNT_RESERVATION, ReceiptItemType.CURRENCY, ReceiptItemType.EXPONENT, counters);
                    break;

                case FIELD_AMOUNT_TIP:
                    data = resolveFieldAmount(receiptItems, ReceiptItemType.AMOUNT_TIP, ReceiptItemType.CURRENCY, ReceiptItemType.EXPONENT, counters);
                    break;

                case FIELD_AMOUNT_DUE:
                    data = resolveFieldAmount(receiptItems, ReceiptItemType.AMOUNT_DUE, ReceiptItemType.CURRENCY, ReceiptItemType.EXPONENT, counters);
                    break;

                case FIELD_AMOUNT_TOTAL:
                    data = resolveFieldAmount(receiptItems, ReceiptItemType.AMOUNT_TOTAL, ReceiptItemType.CURRENCY, ReceiptItemType.EXPONENT, counters);
                    break;

                case FIELD_AUTH_RESLT:
                    data = resolveField(receiptItems, ReceiptItemType.AUTH_RESLT, counters);
                    break;

                case FIELD_AUTH_RESP_C:
                    data = resolveField(receiptItems, ReceiptItemType.AUTH_RESP_C, counters);
                    break;

                case FIELD_AUTH_RESP_TEXT_C:
                    data = resolveField(receiptItems, ReceiptItemType.AUTH_RESP_TEXT_C, counters);
                    break;

                case FIELD_CLERK_IDENTIFIER:
                    data = resolveField(receiptItems, ReceiptItemType.CLERK_IDENTIFIER, counters);
                    break;

                case FIELD_FUEL_DISPENSER_NUMBER:
                    data = resolveField(receiptItems, ReceiptItemType.FUEL_DISPENSER_NUMBER, counters);
                    break;

                case FIELD_INTEREST_INSTALLMENT:
                    data = resolveField(receiptItems, ReceiptItemType.INTEREST_INSTALLMENT, counters);
                    break;

                case FIELD_MERCHANT_TID:
                    data = resolveField(receiptItems, ReceiptItemType.MERCHANT_TID, counters);
                    break;

                case FIELD_MULTI_ACCOUNT_INDEX:
                    data = resolveField(receiptItems, ReceiptItemType.MULTI_ACCOUNT_INDEX, counters);
                    break;

                case FIELD_MULTI_CONTRACT_INDEX:
                    data = resolveField(receiptItems, ReceiptItemType.MULTI_CONTRACT_INDEX, counters);
                    break;

                case FIELD_ORIGINAL_AID:
                    data = resolveField(receiptItems, ReceiptItemType.ORIGINAL_AID, counters);
                    break;

                case FIELD_ORIGINAL_BRAND_NAME:
                    data = resolveField(receiptItems, ReceiptItemType.ORIGINAL_BRAND_NAME, counters);
                    break;

                case FIELD_ORIGINAL_CARD_COUNTRY_CODE:
                    data = resolveField(receiptItems, ReceiptItemType.ORIGINAL_CARD_COUNTRY_CODE, counters);
                    break;

                case FIELD_ORIGINAL_CARD_NUMBER_PRINTABLE:
                    data = resolveField(receiptItems, ReceiptItemType.ORIGINAL_CARD_NUMBER_PRINTABLE, counters);
                    break;

                case FIELD_ORIGINAL_TENDER_NAME:
                    data = resolveField(receiptItems, ReceiptItemType.ORIGINAL_TENDER_NAME, counters);
                    break;

                case FIELD_POSDNUMBER:
                    data = resolveField(receiptItems, ReceiptItemType.POSDNUMBER, counters);
                    break;

                case FIELD_PAN_RECEIPT_DOL:
                    data = resolveField(receiptItems, ReceiptItemType.PAN_RECEIPT_DOL, counters);
                    break;

                case FIELD_PRE_AUTHORIZATION_EXP_DATE:
                    data = resolveField(receiptItems, ReceiptItemType.PRE_AUTHORIZATION_EXP_DATE, counters);
                    break;

                case FIELD_RECEIPT_NUMBER:
                    data = resolveField(receiptItems, ReceiptItemType.RECEIPT_NUMBER, counters);
                    break;

                case FIELD_SHIFT_NUMBER:
                    data = resolveField(receiptItems, ReceiptItemType.SHIFT_NUMBER, counters);
                    break;

                case FIELD_CARD_PRODUCT_TYPE:
                    data = resolveField(receiptItems, ReceiptItemType.CARD_PRODUCT_TYPE, counters);
                    break;

                case FIELD_ACCOUNT_TYPE:
                    data = resolveField(receiptItems, ReceiptItemType.ACCOUNT_TYPE, counters);
                    break;

                case FIELD_SURCHARGE_AMOUNT:
                    data = resolveFieldAmount(receiptItems, ReceiptItemType.SURCHARGE_AMOUNT, ReceiptItemType.CURRENCY, ReceiptItemType.EXPONENT, counters);
                    break;

                case FIELD_ORIGINAL_TRANS_SEQ:
                    data = resolveField(receiptItems, ReceiptItemType.ORIGINAL_TRANS_SEQ, counters);
                    break;

                case FIELD_ORIGINAL_TRANS_SEQ_SEP:
                    // Rendered only on reversal receipts; on others data is null, the element is
                    // skipped and no field is counted.
                    if (receiptType == ReceiptType.REVERSAL) {
                        data = resolveField(receiptItems, ReceiptItemType.ORIGINAL_TRANS_SEQ, counters, "");
                        // The explicit "" default replaces emptyValueString, so the one-character
                        // prefix is added only before a real value. A missing value still counts
                        // one field and leaves data empty.
                        if (!data.isEmpty())
                            data = '?' + data;
                    } else {
                        data = null;
                    }
                    break;

                case FIELD_SIGNATURE_LINE:
                    data = resolveField(receiptItems, ReceiptItemType.SIGNATURE_LINE, counters);
                    break;

                case FIELD_BALANCE_EXP_DATE:
                    data = resolveField(receiptItems, ReceiptItemType.BALANCE_EXP_DATE, counters);
                    break;

                case FIELD_AMOUNT_OF_GOODS:
                    data = resolveFieldAmount(receiptItems, ReceiptItemType.AMOUNT_OF_GOODS, ReceiptItemType.CURRENCY, ReceiptItemType.EXPONENT, counters);
                    break;

                case FIELD_TRX_OK:
                    data = resolveField(receiptItems, ReceiptItemType.TRX_OK, counters);
                    break;

                case FIELD_VERIFIED_BY_DEVICE:
                    data = resolveField(receiptItems, ReceiptItemType.VERIFIED_BY_DEVICE, counters);
                    break;

                case FIELD_LAST_4_DIGITS_OF_PAN:
                    data = resolveField(receiptItems, ReceiptItemType.LAST4DIGITS_OF_PAN, counters);
                    break;

                case FIELD_ORDER_ID:
                    data = resolveField(receiptItems, ReceiptItemType.ORDER_ID, counters);
                    break;

                case FIELD_TRANSACTION_TYPE:
                    data = resolveField(receiptItems, ReceiptItemType.TRANSACTION_TYPE, counters);
                    break;

                case FIELD_HOST_MERCHANT_TEXT:
                    data = resolveField(receiptItems, ReceiptItemType.HOST_MERCHANT_TEXT, counters);
                    break;

                case FIELD_HOST_CARDHOLDER_TEXT:
                    data = resolveField(receiptItems, ReceiptItemType.HOST_CARDHOLDER_TEXT, counters);
                    break;

                case FIELD_PFA_EVT_SEQ_CNT:
                    data = resolveField(receiptItems, ReceiptItemType.PFA_EVT_SEQ_CNT, counters);
                    break;

                case FIELD_EP2_ID:
                    data = resolveField(receiptItems, ReceiptItemType.EP2TRM_ID, counters);
                    break;

                case FIELD_EMV_DATA:
                    data = resolveField(receiptItems, ReceiptItemType.EMV_DATA, counters);
                    break;

                case FIELD_SHORT_BANK_CODE:
                    data = resolveField(receiptItems, ReceiptItemType.SHORT_BANK_CODE, counters);
                    break;

                case FIELD_SHORT_BANK_CODE_MASKED:
                    data = resolveField(receiptItems, ReceiptItemType.SHORT_BANK_CODE_MASKED, counters);
                    break;

                case FIELD_ACCOUNT_NO:
                    data = resolveField(receiptItems, ReceiptItemType.ACCOUNT_NUMBER, counters);
                    break;

                case FIELD_ACCOUNT_NO_MASKED:
                    data = resolveField(receiptItems, ReceiptItemType.ACCOUNT_NUMBER_MASKED, counters);
                    break;

                case FIELD_CARD_SEQ_NO:
                    data = resolveField(receiptItems, ReceiptItemType.CARD_SEQ_NO, counters);
                    break;

                case FIELD_IBAN:
                    data = resolveField(receiptItems, ReceiptItemType.IBAN, counters);
                    break;

                case FIELD_TRACE_NO:
                    data = resolveField(receiptItems, ReceiptItemType.TRACE_NUMBER, counters);
                    break;

                case FIELD_CDGM:
                    data = resolveField(receiptItems, ReceiptItemType.CDGM, counters);
                    break;
                case FIELD_ONLINE:
                    data = resolveField(receiptItems, ReceiptItemType.ONLINE, counters);
                    break;

                case FIELD_ELV_CREDITOR_ID:
                    data = resolveField(receiptItems, ReceiptItemType.ELV_CREDITOR_ID, counters);
                    break;
                case FIELD_MANDATE_ID:
                    data = resolveField(receiptItems, ReceiptItemType.MANDATE_ID, counters);
                    break;

                case FIELD_ELV_LEGAL_TEXT:
                    data = resolveField(receiptItems, ReceiptItemType.ELV_LEGAL_TEXT, counters);
                    break;
                case FIELD_OFFLINE:
                    data = resolveField(receiptItems, ReceiptItemType.OFFLINE, counters);
                    break;

                case FIELD_IBAN_MASKED:
                    data = resolveField(receiptItems, ReceiptItemType.IBAN_MASKED, counters);
                    break;

                case POS_ID:
                    // Counts a value but no field. Any line holding a POS_ID element therefore
                    // passes the empty-values check, even when the POS id is empty.
                    data = terminal.getPosId();
                    counters.values++;
                    break;

                case TEXT:
                    // With a translatedText, text is a String.format pattern whose single argument
                    // is the translation found through translationMap; for example, "%s:" prints
                    // the translation followed by a colon. Without one, text is printed as given
                    // and is not formatted. TEXT touches no counter, so a label-only line is never
                    // dropped by the empty-values check.
                    data = textElement.getTranslatedText() != null ? String.format(textElement.getText(), InternalTranslations.getString(translationMap.get(textElement.getTranslatedText()), terminal)) : textElement.getText();
                    break;

                case TRANSACTION_TYPE:
                    // language of the recipient, falling back to the terminal language
                    String languageTag = "";
                    // Takes the first language item of the recipient's own type. For any other
                    // recipient, or when no such item exists, the tag stays empty.
                    if (recipient == Recipient.CARDHOLDER) {
                        for (ReceiptItem item : receiptItems) {
                            if (item.getReceiptItemType() == ReceiptItemType.LANGUAGE_CARDHOLDER) {
                                languageTag = item.getValue();
                                break;
                            }
                        }
                    } else if (recipient == Recipient.MERCHANT) {
                        for (ReceiptItem item : receiptItems) {
                            if (item.getReceiptItemType() == ReceiptItemType.LANGUAGE_MERCHANT) {
                                languageTag = item.getValue();
                                break;
                            }
                        }
                    }
                    // An empty or null tag is replaced by the terminal's configured language when
                    // ConfigData exists; otherwise the tag is passed on unchanged.
                    if ((languageTag == null || languageTag.isEmpty() || languageTag.equals(""))
                            && terminal.getConfigData() != null) {
                        languageTag = terminal.getConfigData().getLanguage();
                    }
                    // Each listed receipt type has its own translation key. A type without a case
                    // yields null, and the element then adds no text.
                    switch (receiptType) {
                        case CREDIT:
                            data = InternalTranslations.getString("trxTypeCredit", languageTag);
                            break;
                        case PURCHASE:
                            data = InternalTranslations.getString("trxTypePurchase", languageTag);
                            break;
                        case REVERSAL:
                            data = InternalTranslations.getString("trxTypeReversal", languageTag);
                            break;
                        case CASH_ADVANCE:
                            data = InternalTranslations.getString("trxTypeCashAdvance", languageTag);
                            break;
                        case CONFIRM_RESERVATION:
                            data = InternalTranslations.getString("trxTypeConfirmReservation", languageTag);
                            break;
                        case PURCHASE_MAIL_ORDERED:
                            data = InternalTranslations.getString("trxTypePurchaseMailOrdered", languageTag);
                            break;
                        case PURCHASE_FORCED_ACCEPTANCE:
                            data = InternalTranslations.getString("trxTypePurchaseForcedAcceptance", languageTag);
                            break;
                        case PURCHASE_PHONE_AUTHORIZED:
                            data = InternalTranslations.getString("trxTypePurchasePhoneAuthorized", languageTag);
                            break;
                        case PURCHASE_PHONE_ORDERED:
                            data = InternalTranslations.getString("trxTypePurchasePhoneOrdered", languageTag);
                            break;
                        case PURCHASE_RESERVATION:
                            data = InternalTranslations.getString("trxTypePurchaseReservation", languageTag);
                            break;
                        case ADJUST_RESERVATION:
                            data = InternalTranslations.getString("trxTypeAdjustReservation", languageTag);
                            break;
                        case RESERVATION:
                            data = InternalTranslations.getString("trxTypeReservation", languageTag);
                            break;
                        case PURCHASE_WITH_CASHBACK:
                            data = InternalTranslations.getString("trxTypePurchaseWithCashback", languageTag);
                            break;
                        case BALANCE_INQUIRY:
                            data = InternalTranslations.getString("trxTypeBalanceInquiry", languageTag);
                            break;
                        case ACTIVATE_CARD:
                            data = InternalTranslations.getString("trxTypeActivateCard", languageTag);
                            break;
                        case GIRO:
                            data = InternalTranslations.getString("trxTypeGiro", languageTag);
                            break;
                        case CLIENT_ID_REQUEST:
                            data = InternalTranslations.getString("trxTypeClientIdRequest", languageTag);
                            break;
                        case AUTHORIZE_DEPOSIT:
                            data = InternalTranslations.getString("trxTypeAuthorizeDeposit", languageTag);
                            break;
                        case AUTHORIZE_CREDIT:
                            data = InternalTranslations.getString("trxTypeAuthorizeCredit", languageTag);
                            break;
                        case COMBINED:
                            data = InternalTranslations.getString("trxTypeCombined", languageTag);
                            break;
                        case CANCEL_RESERVATION:
                            data = InternalTranslations.getString("trxTypeCancelReservation", languageTag);
                            break;
                        case LOAD:
                            data = InternalTranslations.getString("trxTypeLoad", languageTag);
                            break;
                        case ACCOUNT_VERIFICATION:
                            data = InternalTranslations.getString("trxTypeAccountVerification", languageTag);
                            break;
                        case FINALIZE_PURCHASE:
                            data = InternalTranslations.getString("trxTypeFinalizePurchase", languageTag);
                            break;
                        case PRE_AUTHORIZATION:
                            data = InternalTranslations.getString("trxTypePreAuthorization", languageTag);
                            break;
                        case UNLOAD:
                            data = InternalTranslations.getString("trxTypeUnload", languageTag);
                            break;
                        case FUNDING:
                            data = InternalTranslations.getString("trxTypeFunding", languageTag);
                            break;
                        case REFUNDING:
                            data = InternalTranslations.getString("trxTypeRefunding", languageTag);
                            break;
                        default:
                            data = null;
                    }
                    // Counted even when data is null, so a TRANSACTION_TYPE element keeps its line
                    // from the empty-values drop whatever the receipt type.
                    counters.values++;
                    break;

                case USER_ID:
                    // The user id becomes text by string concatenation, so zero prints "0"; like
                    // POS_ID it counts a value without a field.
                    data = terminal.getUserId() + "";
                    counters.values++;
                    break;

                case DASHED_LINE:
                    // Builds a row of underscores exactly lineWidth long, for example "_____" for
                    // width 5. It touches no counter and fills the row, leaving no gap for other
                    // parts.
                    data = new String(new char[lineWidth]).replace('\0', '_');
                    break;

                case RECEIPT_HEADER: {
                    ConfigData configData = terminal.getConfigData();
                    // Counted as a field before ConfigData is checked. A missing ConfigData or an
                    // empty header list therefore makes a header-only line fail the empty-values
                    // check and vanish.
                    counters.fields++;

                    if (configData == null) {
                        data = null;
                    } else {
                        StringBuilder sbHeader = new StringBuilder();

                        for (String line : configData.getReceiptHeader())
                            sbHeader.append(line).append('\n');

                        if (sbHeader.length() == 0) {
                            data = null;
                        } else {
                            // Drops the final '\n'; the inner breaks are split into separate rows
                            // later. Header lines "A" and "B" give "A\nB" and print as two rows.
                            data = sbHeader.substring(0, sbHeader.length() - 1);
                            counters.values++;
                            counters.validFields++;
                        }
                    }
                    break;
                }

                case CVM:
                default:
                    data = null;
            }

            // Null data adds nothing to any part. A missing field instead comes back as
            // emptyValueString, which is appended.
            if (data == null)
                continue;

            // Elements with the same alignment are concatenated in template order with no
            // separator, so labels must carry their own spaces.
            switch (textElement.getAlignment()) {
                case CENTER:
                    center += data;
                    break;
                case LEFT:
                    left += data;
                    break;
                case RIGHT:
                    right += data;
                    break;
            }
        }

        // Example: "Auth: " plus FIELD_AUTH_CODE with no auth code gives fields 1 and values 0, so
        // the line is dropped before any condition is read. A TEXT-only line has fields 0 and goes
        // on to the conditions.
        if (counters.fields > 0 && counters.values == 0)
            return;

        // Conditions combine with OR: the first true one stops the scan, and if none is true the
        // line is dropped. An empty list skips this test entirely.
        if (!lineFormat.conditions.isEmpty()) {
            boolean bResult = false;

            for (Condition cond : lineFormat.conditions) {
                switch (cond) {
                    case NONE:
                        bResult = true;
                        break;

                    case ECR_INFO:
                        // Needs SUPPRESS_ECR_INFO absent, plus a nonzero user id, a non-empty POS
                        // id or an ECR_SEQ_COUNTER item; it ignores this line's counters.
                        bResult = !printFlags.contains(PrintFlag.SUPPRESS_ECR_INFO) && (terminal.getUserId() != 0 || !terminal.getPosId().isEmpty() || this.hasField(receiptItems, ReceiptItemType.ECR_SEQ_COUNTER));
                        break;

                    case ECR_INFO_WITH_TRANS_SEQ:
                        // Like ECR_INFO, but it also accepts a TRX_SEQ_CNT item and requires at
                        // least one field on this line to have resolved.
                        bResult = !printFlags.contains(PrintFlag.SUPPRESS_ECR_INFO) && counters.validFields > 0 && (terminal.getUserId() != 0 || !terminal.getPosId().isEmpty() || this.hasField(receiptItems, ReceiptItemType.ECR_SEQ_COUNTER) || this.hasField(receiptItems, ReceiptItemType.TRX_SEQ_CNT));
                        break;

                    case EFT_INFO:
                        // Every field on the line must have resolved (validFields == fields, which
                        // also holds with no fields), a TRX_SEQ_CNT item must exist, and
                        // SUPPRESS_EFT_INFO must be absent.
                        bResult = !printFlags.contains(PrintFlag.SUPPRESS_EFT_INFO) && counters.validFields == counters.fields && this.hasField(receiptItems, ReceiptItemType.TRX_SEQ_CNT);
                        break;

                    case SIGNATURE:
                        // The SIGNATURE_LINE value must be exactly "1"; a missing or empty item
                        // resolves to the default "0". The counter-free resolver is used so this
                        // check leaves the line's tallies unchanged.
                        bResult = !printFlags.contains(PrintFlag.SUPPRESS_SIGNATURE) && this.resolveField(receiptItems, ReceiptItemType.SIGNATURE_LINE, "0").equals("1");
                        break;

                    case HAS_VALUES:
                        bResult = counters.values > 0;
                        break;

                    case HAS_VALUES_NO_INVALID_FIELD:
                        // Differs from HAS_ALL_VALUES by also needing a value. A TEXT-only line
                        // has 0 == 0 fields, so it passes HAS_ALL_VALUES but fails this condition.
                        bResult = counters.values > 0 && counters.validFields == counters.fields;
                        break;

                    case HAS_ALL_VALUES:
                        bResult = counters.validFields == counters.fields;
                        break;

                    case INSTALLMENT:
                        bResult = this.hasField(receiptItems, ReceiptItemType.AMOUNT_INSTALLMENT_TOTAL);
                        break;

                    case DCC:
                        bResult = this.hasField(receiptItems, ReceiptItemType.AMOUNT_DCC);
                        break;

                    case HEADER:
                        // Holds only when the header is not suppressed and ConfigData has at least
                        // one header line.
                        bResult = !printFlags.contains(PrintFlag.SUPPRESS_HEADER) && terminal.getConfigData() != null && !terminal.getConfigData().getReceiptHeader().isEmpty();
                        break;

                    case FOOTER:
                        bResult = !printFlags.contains(PrintFlag.SUPPRESS_FOOTER);
                        break;

                    case SIGNATURE_MERCHANT:
                        // True for credit receipts, or when a SIGNATURE_LINE item exists with any
                        // value, including "0", unless SUPPRESS_SIGNATURE is set.
                        bResult = !printFlags.contains(PrintFlag.SUPPRESS_SIGNATURE) && (receiptType == ReceiptType.CREDIT || this.hasField(receiptItems, ReceiptItemType.SIGNATURE_LINE));
                        break;

                    case IS_REVERSAL:
                        bResult = receiptType == ReceiptType.REVERSAL;
                        break;

                    case PARTIAL_APPROVAL:
                        bResult = this.hasField(receiptItems, ReceiptItemType.AMOUNT_DUE);
                        break;

                    case NO_PARTIAL_APPROVAL:
                        bResult = !this.hasField(receiptItems, ReceiptItemType.AMOUNT_DUE);
                        break;

                    case HAS_ADDITIONAL_AMOUNTS:
                        bResult = this.hasField(receiptItems, ReceiptItemType.AMOUNT_OTHER) || this.hasField(receiptItems, ReceiptItemType.AMOUNT_TIP) || this.hasField(receiptItems, ReceiptItemType.SURCHARGE_AMOUNT);
                        break;

                    case RESERVATION_ADJUSTMENT:
                        bResult = this.hasField(receiptItems, ReceiptItemType.AMOUNT_RESERVATION);
                        break;

                    case NO_RESERVATION_ADJUSTMENT:
                        bResult = !this.hasField(receiptItems, ReceiptItemType.AMOUNT_RESERVATION);
                        break;

                    case TRX_OK_OR_VERIFIED_BY_DEVICE:
                        bResult = this.hasField(receiptItems, ReceiptItemType.TRX_OK) || this.hasField(receiptItems, ReceiptItemType.VERIFIED_BY_DEVICE);
                        break;

                    case NO_PARTIAL_APPROVAL_AND_NO_RESERVATION_ADJUSTMENT:
                        bResult = !this.hasField(receiptItems, ReceiptItemType.AMOUNT_DUE) && !this.hasField(receiptItems, ReceiptItemType.AMOUNT_RESERVATION);
                        break;

                    case FIELD_TRANSACTION_TYPE:
                        bResult = this.hasField(receiptItems, ReceiptItemType.TRANSACTION_TYPE);
                        break;

                    case NO_FIELD_TRANSACTION_TYPE:
                        bResult = !this.hasField(receiptItems, ReceiptItemType.TRANSACTION_TYPE);
                        break;

                    case NO_DCC_REGULATED:
                        // Requires MARKUP_DCC and AMOUNT_DCC items and the absence of a
                        // MARKUP_DCC_REGULATED item.
                        bResult = this.hasField(receiptItems, ReceiptItemType.MARKUP_DCC) && !this.hasField(receiptItems, ReceiptItemType.MARKUP_DCC_REGULATED) && this.hasField(receiptItems, ReceiptItemType.AMOUNT_DCC);
                        break;

                    case TRX_OK:
                        bResult = this.hasField(receiptItems, ReceiptItemType.TRX_OK);
                        break;

                    case VERIFIED_BY_DEVICE:
                        bResult = this.hasField(receiptItems, ReceiptItemType.VERIFIED_BY_DEVICE);
                        break;

                    case NO_TENDER_NAME:
                        bResult = !this.hasField(receiptItems, ReceiptItemType.TENDER_NAME);
                        break;

                    case CONTACTLESS:
                        // POS_ENTRY_MODE must equal one of the two literal codes. A missing value
                        // resolves to "0", which matches neither.
                        bResult = this.resolveField(receiptItems, ReceiptItemType.POS_ENTRY_MODE, "0").equals("97") || this.resolveField(receiptItems, ReceiptItemType.POS_ENTRY_MODE, "0").equals("98");
                        break;

                    case EMV_DATA:
                        bResult = this.hasField(receiptItems, ReceiptItemType.EMV_DATA);
                        break;

                    case EXP_DATE_NO_CARD_SEQ_NO:
                        bResult = this.hasField(receiptItems, ReceiptItemType.CARD_EXPIRY_DATE) && !this.hasField(receiptItems, ReceiptItemType.CARD_SEQ_NO);
                        break;

                    case CDGM:
                        bResult = this.hasField(receiptItems, ReceiptItemType.CDGM);
                        break;

                    case ONLINE:
                        bResult = this.hasField(receiptItems, ReceiptItemType.ONLINE);
                        break;

                    case FIELD_TRANSACTION_TYPE_AND_TENDER_NAME:
                        bResult = this.hasField(receiptItems, ReceiptItemType.TRANSACTION_TYPE) && this.hasField(receiptItems, ReceiptItemType.TENDER_NAME);
                        break;

                    case FIELD_TRANSACTION_TYPE_AND_NO_TENDER_NAME:
                        bResult = this.hasField(receiptItems, ReceiptItemType.TRANSACTION_TYPE) && !this.hasField(receiptItems, ReceiptItemType.TENDER_NAME);
                        break;

                    case NO_FIELD_TRANSACTION_TYPE_AND_TENDER_NAME:
                        bResult = !this.hasField(receiptItems, ReceiptItemType.TRANSACTION_TYPE) && this.hasField(receiptItems, ReceiptItemType.TENDER_NAME);
                        break;

                    case NO_FIELD_TRANSACTION_TYPE_AND_NO_TENDER_NAME:
                        bResult = !this.hasField(receiptItems, ReceiptItemType.TRANSACTION_TYPE) && !this.hasField(receiptItems, ReceiptItemType.TENDER_NAME);
                        break;

                    case BAL_EXP_DATE_OR_RES_EXP_DATE_OR_AVAILABLE:
                        bResult = this.hasField(receiptItems, ReceiptItemType.BALANCE_EXP_DATE) || this.hasField(receiptItems, ReceiptItemType.PRE_AUTHORIZATION_EXP_DATE) || this.hasField(receiptItems, ReceiptItemType.AMOUNT_SALDO);
                        break;

                    case OFFLINE:
                        bResult = this.hasField(receiptItems, ReceiptItemType.OFFLINE);
                        break;

                    case ELV_LEGAL_TEXT:
                        bResult = this.hasField(receiptItems, ReceiptItemType.ELV_LEGAL_TEXT);
                        break;
                }

                // Stops at the first condition that holds, so later conditions are not evaluated.
                if (bResult)
                    break;
            }

            if (!bResult)
                return;
        }

        // Any part may contain line breaks, from text, multi-line values or the header. Row i
        // takes the i-th piece of each part. For example, left "a\nb" with right "x" gives the
        // rows ("a", "", "x") and ("b", "", "").
        List<String> leftArray = new ArrayList<String>(Arrays.asList(left.split("\n")));
        List<String> centerArray = new ArrayList<String>(Arrays.asList(center.split("\n")));
        List<String> rightArray = new ArrayList<String>(Arrays.asList(right.split("\n")));

        // make count of lines equal for each alignment
        int lineCount = Math.max(leftArray.size(), centerArray.size());
        lineCount = Math.max(lineCount, rightArray.size());
        // String.split drops trailing empty pieces, so a part made only of "\n" splits to nothing.
        // Forcing at least one row means a line that passed its checks always prints a row.
        lineCount = Math.max(lineCount, 1);
        while (leftArray.size() < lineCount)
            leftArray.add("");
        while (centerArray.size() < lineCount)
            centerArray.add("");
        while (rightArray.size() < lineCount)
            rightArray.add("");

        for (int i = 0; i < lineCount; i++) {
            formatReceiptAddLine(sb, lineWidth, leftArray.get(i), centerArray.get(i), rightArray.get(i), lineFormat.padding);
        }
    }

    /**
     * Counting lookup with no padding and emptyValueString as fallback. The overloads below differ
     * only in which of length, fill and default they fix.
     */
    protected String resolveField(final List<ReceiptItem> receiptItems, final ReceiptItemType receiptItemType, Counters counters) {
        return resolveField(receiptItems, receiptItemType, counters, 0, ' ', this.emptyValueString);
    }
    
    protected String resolveField(final List<ReceiptItem> receiptItems, final ReceiptItemType receiptItemType, Counters counters, final String defaultValue) {
        return resolveField(receiptItems, receiptItemType, counters, 0, ' ', defaultValue);
    }

    protected String resolveField(final List<ReceiptItem> receiptItems, final ReceiptItemType receiptItemType, Counters counters, int length, char fill) {
        return resolveField(receiptItems, receiptItemType, counters, length, fill, this.emptyValueString);
    }

    /**
     * Counts one field, then looks at the first item of the requested type. A non-empty value
     * counts as a value and a valid field and is left-padded to length. A missing item, or an
     * empty or null first match, returns defaultValue without consulting later items of that type.
     */
    protected String resolveField(final List<ReceiptItem> receiptItems, final ReceiptItemType receiptItemType, Counters counters, int length, char fill, final String defaultValue) {
        counters.fields++;

        for (ReceiptItem item : receiptItems) {
            if (item.getReceiptItemType() == receiptItemType) {
                if (item.getValue() == null || item.getValue().isEmpty())
                    break;

                counters.values++;
                counters.validFields++;

                String formatted = item.getValue();

                // Padding goes on the left. With length 2 and fill '0', "7" becomes "07". A value
                // already at or beyond length is returned as is.
                if (formatted.length() < length)
                    formatted = new String(new char[length - formatted.length()]).replace('\0', fill) + formatted;

                return formatted;
            }
        }

        return defaultValue;
    }

    /**
     * Counter-free lookup for conditions with the same first-match rule. The caller's default
     * replaces missing, null and empty values, so the comparisons in the condition switch never
     * see null.
     */
    protected String resolveField(final List<ReceiptItem> receiptItems, final ReceiptItemType receiptItemType, final String defaultValue) {
        for (ReceiptItem item : receiptItems) {
            if (item.getReceiptItemType() == receiptItemType) {
                if (item.getValue() == null || item.getValue().isEmpty())
                    break;

                return item.getValue();
            }
        }

        return defaultValue;
    }

    protected String resolveFieldAmount(final List<ReceiptItem> receiptItems, final ReceiptItemType itemTypeAmount, final ReceiptItemType itemTypeCurrency, final ReceiptItemType itemTypeExponent, Counters counters) {
        return resolveFieldAmount(receiptItems, itemTypeAmount, itemTypeCurrency, itemTypeExponent, counters, 0, ' ');
    }

    /**
     * Formats a minor-unit amount as a decimal string by using the exponent item, or the
     * currency's exponent when that item is missing. It counts one field, plus a value and a valid
     * field when an amount exists.
     */
    protected String resolveFieldAmount(final List<ReceiptItem> receiptItems, final ReceiptItemType itemTypeAmount, final ReceiptItemType itemTypeCurrency, final ReceiptItemType itemTypeExponent, Counters counters, int length, char fill) {
        counters.fields++;

        Long exponent = null;

        String value = null;
        String exponentStr = null;
        String currencyStr = null;

        // Scans all items without stopping, so when a type occurs more than once the last
        // occurrence wins; resolveField keeps the first.
        for (ReceiptItem item : receiptItems) {
            if (item.getReceiptItemType() == itemTypeAmount) {
                value = item.getValue();
            } else if (item.getReceiptItemType() == itemTypeCurrency) {
                currencyStr = item.getValue();
            } else if (item.getReceiptItemType() == itemTypeExponent) {
                exponentStr = item.getValue();
            }
        }

        // A missing or empty amount counts as a field but not a value, and returns
        // emptyValueString unformatted.
        if (value == null || value.isEmpty()) {
            return emptyValueString;
        }

        // An explicit exponent item overrides the currency. Exponent "0" prints whole units
        // whatever the currency would imply.
        if (exponentStr != null && !exponentStr.isEmpty()) {
            exponent = Long.parseLong(exponentStr);
        } else if (currencyStr != null && !currencyStr.isEmpty()) {
            exponent = (long) Currency.withCode(currencyStr).exponent;
        }

        // A value already holding '.' or ',' is treated as formatted and kept as is. So is any
        // value when neither an exponent nor a currency item exists. Both still count as found.
        if (exponent != null && !(value.contains(".") || value.contains(","))) {
            long divider = 1;

            // The divider is 10 to the power of exponent, for example 100 for exponent 2 or 1000
            // for exponent 3.
            for (long i = 0; i < exponent; i++)
                divider *= 10;

            // A non-numeric amount here, or a non-numeric exponent above, makes Long.parseLong
            // throw NumberFormatException, and nothing in this class catches it.
            long amount = Long.parseLong(value);

            if (exponent == 0) {
                // With exponent 0 the divider is 1, so "1500" prints "1500" with no decimal point.
                value = String.format("%d", amount / divider);
            } else {
                // The inner format builds the pattern: with exponent 2 it yields "%s%d.%02d". Then
                // 1234 with divider 100 prints "12.34", and 5 prints "0.05". The sign is printed
                // apart from the absolute parts, so -1234 prints "-12.34" and -5 prints "-0.05".
                value = String.format(String.format("%%s%%d.%%0%dd", exponent), amount < 0 ? "-" : "", Math.abs(amount / divider), Math.abs(amount) % divider);
            }
        }

        counters.values++;
        counters.validFields++;

        // Left-pads with fill up to length code units, as resolveField does.
        if (value.length() < length)
            value = new String(new char[length - value.length()]).replace('\0', fill) + value;

        return value;
    }

    protected String resolveFieldTime(final List<ReceiptItem> receiptItems, final ReceiptItemType receiptItemType, Counters counters) {
        return resolveFieldTime(receiptItems, receiptItemType, counters, 0, ' ');
    }

    /**
     * Keeps the last item of the type. A missing or empty time returns emptyValueString and counts
     * only a field.
     */
    protected String resolveFieldTime(final List<ReceiptItem> receiptItems, final ReceiptItemType receiptItemType, Counters counters, int length, char fill) {
        counters.fields++;

        String time = null;

        for (ReceiptItem item : receiptItems) {
            if (item.getReceiptItemType() == receiptItemType) {
                time = item.getValue();
            }
        }

        if (time == null || time.isEmpty()) {
            return emptyValueString;
        }

        // Exactly six characters are split into pairs, for example "143005" into "14:30:05". Other
        // lengths, such as "1430", print unchanged but still count as valid.
        if (time.length() == 6) {
            time = String.format("%s:%s:%s", time.substring(0, 2), time.substring(2, 4), time.substring(4, 6));
        }

        counters.values++;
        counters.validFields++;

        if (time.length() < length)
            time = new String(new char[length - time.length()]).replace('\0', fill) + time;

        return time;
    }

    protected String resolveFieldDate(final List<ReceiptItem> receiptItems, final ReceiptItemType receiptItemType, Counters counters) {
        return resolveFieldDate(receiptItems, receiptItemType, counters, 0, ' ');
    }

    /**
     * Uses the same last-match scan and counter rules as resolveFieldTime.
     */
    protected String resolveFieldDate(final List<ReceiptItem> receiptItems, final ReceiptItemType receiptItemType, Counters counters, int length, char fill) {
        counters.fields++;

        String date = null;

        for (ReceiptItem item : receiptItems) {
            if (item.getReceiptItemType() == receiptItemType) {
                date = item.getValue();
            }
        }

        if (date == null || date.isEmpty()) {
            return emptyValueString;
        }

        // Exactly eight characters are read as YYYYMMDD and sliced into DD.MM.YYYY. Other lengths
        // pass through unchanged.
        if (date.length() == 8) {
            date = String.format("%s.%s.%s", date.substring(6, 8), date.substring(4, 6), date.substring(0, 4));
        }

        counters.values++;
        counters.validFields++;

        if (date.length() < length)
            date = new String(new char[length - date.length()]).replace('\0', fill) + date;

        return date;
    }

    /**
     * Presence test by type only. An item with a null or empty value still counts, unlike in the
     * resolvers.
     */
    protected boolean hasField(final List<ReceiptItem> receiptItems, final ReceiptItemType receiptItemType) {
        for (ReceiptItem item : receiptItems) {
            if (item.getReceiptItemType() == receiptItemType)
                return true;
        }

        return false;
    }

    /**
     * Lays out one row of left, center and right text in wLine columns. Width is measured in code
     * points, and gaps are written with the padding code point. Rows that fit are padded to
     * exactly wLine. Overlong left-only, left-plus-right and center-only rows are word-wrapped
     * through breakLine. Every written row ends with '\n'.
     */
    protected void formatReceiptAddLine(final StringBuilder sbLine, int wLine, final String left, final String center, final String right, int padding) {
        // Working in code points makes a character stored as a surrogate pair use one column
        // instead of two.
        int[] aLeft = stringToCodePoints(left);
        int[] aCenter = stringToCodePoints(center);
        int[] aRight = stringToCodePoints(right);

        int xLeft = aLeft.length;
        int xCenter = aCenter.length;
        int xRight = aRight.length;

        // min 1 whitespace around center and right
        int xHSpaceLeft = (xLeft > 0) && (xCenter > 0) ? 1 : 0;
        int xHSpaceRight = (xCenter > 0) && (xRight > 0) ? 1 : 0;

        // Without a center, left and right would touch, so at least one gap column goes on the
        // left side.
        if ((xLeft > 0) && (xCenter == 0) && (xRight > 0)) {
            xHSpaceLeft = 1;
        }

        // Example: width 20, left "Total" and right "12.34". The gaps start at 1 and 0, so remain
        // = 20 - 5 - 0 - 5 - 1 - 0 = 9. The left gap becomes 1 + 4 = 5 and the right gap 0 + 5 =
        // 5. That gives "Total", ten padding characters, then "12.34", exactly 20 wide.
        int remain = wLine - xLeft - xCenter - xRight - xHSpaceLeft - xHSpaceRight;

        if (remain > 0) {
            // distribute the remaining space around the center, the odd space goes right
            int remain_left = remain / 2;
            // With a single part, remain is all the free space, split around the empty center. On
            // width 10, left "abc" gets 7 trailing pads, right "abc" gets 7 leading pads, and
            // center "abc" gets 3 before and 4 after.
            int remain_right = remain - remain_left;

            xHSpaceLeft += remain_left;
            xHSpaceRight += remain_right;
        }

        // Only a left part wider than the row is wrapped here. A fitting left part falls through
        // to the general path and is padded to wLine.
        if (xCenter == 0 && xRight == 0) {
            // only left alignment, allow line break
            if (xLeft > wLine) {
                SplitLine splitLeft;

                // Each piece from breakLine is at most wLine code points. The remainder is written
                // last, with no trailing padding, and the method returns early.
                while (aLeft.length > wLine) {
                    splitLeft = breakLine(aLeft, wLine);
                    sbLine.append(codePointsToString(splitLeft.left));
                    sbLine.append('\n');
                    aLeft = splitLeft.right;
                }

                sbLine.append(codePointsToString(aLeft));
                sbLine.append('\n');
                return;
            }
        } else if (xCenter == 0) {
            // do no merge left and right when too long
            if (xLeft + xHSpaceLeft + xHSpaceRight + xRight > wLine) {
                // Reached only when left, right and gaps overflow the row. remain was then
                // negative, so the gaps are still 1 and 0.
                SplitLine splitLeft, splitRight;

                // either move right down
                if (xLeft + xHSpaceLeft + xHSpaceRight >= wLine) {
                    // When left plus its one-column gap fills the row, left is wrapped at full
                    // width. Right then starts a fresh row at column zero and is wrapped the same
                    // way, so it is no longer right-aligned.
                    while (aLeft.length > wLine) {
                        splitLeft = breakLine(aLeft, wLine);
                        sbLine.append(codePointsToString(splitLeft.left));
                        aLeft = splitLeft.right;
                        sbLine.append('\n');
                    }

                    sbLine.append(codePointsToString(aLeft));
                    sbLine.append('\n');

                    while (aRight.length > wLine) {
                        splitRight = breakLine(aRight, wLine);
                        sbLine.append(codePointsToString(splitRight.left));
                        aRight = splitRight.right;
                        sbLine.append('\n');
                    }

                    sbLine.append(codePointsToString(aRight));
                    sbLine.append('\n');
                }
                // or wrap right within the space beside left
                else {
                    // Otherwise left stays on the first row and right flows into the columns after
                    // it. For example, width 20, left "Card" and a 25-character right give xIndent
                    // 5, so right breaks into pieces of at most 15 columns.
                    sbLine.append(codePointsToString(aLeft));

                    int xIndent = xLeft + xHSpaceLeft + xHSpaceRight;
                    int remainForRight = wLine - xIndent;

                    // Here the gaps are 1 and 0, so exactly one padding code point separates left
                    // from the first right piece.
                    if (xHSpaceLeft + xHSpaceRight > 0) {
                        // fill before breaking
                        sbLine.append(paddedString(xHSpaceLeft + xHSpaceRight, padding));
                    }

                    // remainForRight is at least 1 on this path, because left plus its gap is
                    // narrower than wLine.
                    splitRight = breakLine(aRight, remainForRight);

                    sbLine.append(codePointsToString(splitRight.left));

                    aRight = splitRight.right;

                    sbLine.append('\n');

                    // Continuation rows start with xIndent padding characters, so the right pieces
                    // line up under the first one.
                    while (aRight.length > remainForRight) {
                        if (xIndent > 0)
                            sbLine.append(paddedString(xIndent, padding));
                        splitRight = breakLine(aRight, remainForRight);
                        sbLine.append(codePointsToString(splitRight.left));
                        aRight = splitRight.right;
                        sbLine.append('\n');
                    }

                    if (xIndent > 0)
                        sbLine.append(paddedString(xIndent, padding));
                    sbLine.append(codePointsToString(aRight));
                    sbLine.append('\n');
                }

                return;
            }
        } else if (xLeft == 0 && xRight == 0 && xCenter > wLine) {
            // A center-only text wider than the row is broken through breakLine, and each piece is
            // centered on its own row.
            SplitLine splitCenter;

            // center alignment, but too long
            while (aCenter.length > wLine) {
                splitCenter = breakLine(aCenter, wLine);
                // The odd column goes to the right. On width 10, a 6-wide piece gets 2 before and
                // 2 after; a 7-wide piece gets 1 before and 2 after.
                int center_fill = (wLine - splitCenter.left.length) / 2;
                if (center_fill > 0)
                    sbLine.append(paddedString(center_fill, padding));
                sbLine.append(codePointsToString(splitCenter.left));
                center_fill = wLine - splitCenter.left.length - center_fill;
                if (center_fill > 0)
                    sbLine.append(paddedString(center_fill, padding));
                sbLine.append('\n');

                aCenter = splitCenter.right;
            }

            // The final piece, no wider than wLine, is centered the same way.
            int center_fill = (wLine - aCenter.length) / 2;
            if (center_fill > 0)
                sbLine.append(paddedString(center_fill, padding));
            sbLine.append(codePointsToString(aCenter));
            center_fill = wLine - aCenter.length - center_fill;
            if (center_fill > 0)
                sbLine.append(paddedString(center_fill, padding));
            sbLine.append('\n');

            return;
        }

        // The general path writes left, gap, center, gap, right. When a center part shares the row
        // with left or right and they overflow, remain was negative, so only the minimum gaps are
        // used and the row is written wider than wLine instead of wrapped.
        sbLine.append(codePointsToString(aLeft));

        if (xHSpaceLeft > 0)
            sbLine.append(paddedString(xHSpaceLeft, padding));

        sbLine.append(codePointsToString(aCenter));

        if (xHSpaceRight > 0)
            sbLine.append(paddedString(xHSpaceRight, padding));

        sbLine.append(codePointsToString(aRight));
        sbLine.append('\n');
    }

    /**
     * Returns one int per Unicode code point. For example, "a" followed by a supplementary
     * character is three chars but two code points.
     */
    public int[] stringToCodePoints(final String str) {
        // The decoding below reads index 0 unconditionally, so an empty string must return early.
        if (str.isEmpty()) {
            return new int[0];
        }

        final char[] chars = str.toCharArray();
        final int len = chars.length;
        final int[] codePoints = new int[Character.codePointCount(chars, 0, len)];

        int j = 0;
        // Reads one code point ahead. Each loop pass stores the previous code point and decodes
        // the next at i; the last decoded one is stored after the loop.
        int codePoint = Character.codePointAt(chars, 0);
        int i = Character.charCount(codePoint);

        while (i < len) {
            codePoints[j] = codePoint;
            codePoint = Character.codePointAt(chars, i);
            i += Character.charCount(codePoint);
            j++;
        }

        codePoints[j] = codePoint;

        return codePoints;
    }

    /**
     * Inverse of stringToCodePoints. The String constructor turns supplementary code points back
     * into surrogate pairs.
     */
    public String codePointsToString(final int[] codePoints) {
        return new String(codePoints, 0, codePoints.length);
    }

    /**
     * Splits so the left part holds at most x code points, preferring a word boundary. With "hello
     * world" and x 5, position 5 is a space, giving "hello" and "world". With x 8, it scans back
     * from inside "world" to that space, with the same result. "abcdefghij" with x 4 has no space
     * and is cut hard into "abcd" and "efghij".
     */
    private SplitLine breakLine(final int[] codePoints, int x) {
        int x0, x1;

        // At a whitespace position, x1 advances to the last whitespace of that run, so the whole
        // run is dropped from the next row. The bound keeps codePoints[x1 + 1] in range; a
        // whitespace at the last index takes the backward search instead.
        if (x < codePoints.length - 1 && Character.isWhitespace(codePoints[x])) {
            // break inside whitespace: skip the following whitespaces for the next line
            for (x1 = x; x1 < codePoints.length - 1; x1++) {
                if (!Character.isWhitespace(codePoints[x1 + 1]))
                    break;
            }
        } else {
            // search for left word end
            for (x1 = x - 1; x1 >= 0 && !Character.isWhitespace(codePoints[x1]); x1--) {
            }
        }

        // x1 is the last index dropped before the right part, and x0 steps back over whitespace
        // before it so that left ends on a non-whitespace. Left can be empty: " abcdefgh" at x 4
        // gives "" and "abcdefgh". The caller then prints a blank row, but the remainder is still
        // shorter, so the wrap loops progress.
        if (x1 >= 0) {
            // trim whitespace at end of the left part
            for (x0 = x1 - 1; x0 >= 0 && Character.isWhitespace(codePoints[x0]); x0--) {
            }
            // SplitLine takes exclusive end x0 + 1 for the left part and start x1 + 1 for the
            // right part.
            return new SplitLine(codePoints, x0 + 1, x1 + 1);
        }

        // no whitespace found, break inside the word
        return new SplitLine(codePoints, x, x);
    }

    /**
     * Repeats the padding code point size times; for example, size 3 with '.' gives "...". The
     * callers shown pass a positive size or guard against zero.
     */
    private String paddedString(int size, int padding) {
        if (size == 0)
            return "";

        int[] aPadding = new int[size];
        Arrays.fill(aPadding, padding);

        return new String(aPadding, 0, aPadding.length);
    }

    /**
     * Chooses which of the three row parts an element's text is appended to.
     */
    public enum TextAlignment {
        LEFT, RIGHT, CENTER
    }

    /**
     * What an element renders. TEXT, USER_ID, POS_ID, TRANSACTION_TYPE, DASHED_LINE and
     * RECEIPT_HEADER come from the element, the terminal or its configuration. The FIELD_ types
     * are looked up among the receipt items, some with amount, date or time formatting. CVM
     * resolves to null, so such elements add nothing.
     */
    public enum TextType {
        TEXT, USER_ID, POS_ID, TRANSACTION_TYPE, DASHED_LINE, RECEIPT_HEADER, CVM, FIELD_ACT_ID, FIELD_ACC_PER, FIELD_ACQ_ID, FIELD_AID, FIELD_AMOUNT, FIELD_AMOUNT_DCC, FIELD_AMOUNT_OTHER, FIELD_AUTH_CODE, FIELD_BRAND_NAME, FIELD_CURRENCY, FIELD_CURRENCY_DCC, FIELD_DCC_DISCLAIMER, FIELD_DISCLAIMER, FIELD_EXPONENT, FIELD_EXPONENT_DCC, FIELD_MARKUP_DCC, FIELD_MARKUP_EXPONENT_DCC, FIELD_CARD_NUMBER_PRINTABLE_MERCHANT, FIELD_CARD_NUMBER_PRINTABLE_CARDHOLDER, FIELD_RATE_DCC, FIELD_RATE_EXPONENT_DCC, FIELD_TIME_STAMP_DATE, FIELD_TIME_STAMP_TIME, FIELD_TRM_ID, FIELD_TRX_REF_NUM, FIELD_TRX_SEQ_CNT, FIELD_POS_ENTRY_MODE, FIELD_CARD_EXPIRY_DATE, FIELD_CARD_NUMBER_ENC, FIELD_AMOUNT_SALDO, FIELD_ECR_SEQ_CNT, FIELD_NUMBER_OF_INSTALLMENTS, FIELD_INSTALLMENT_DISCLAIMER, FIELD_TENDER_NAME, FIELD_TENDER_OR_BRAND_NAME, FIELD_MARKUP_DCC_REGULATED, FIELD_MARKUP_EXPONENT_DCC_REGULATED, FIELD_RATE_DCC_REGULATED, FIELD_RATE_EXPONENT_DCC_REGULATED,
        FIELD_ORIGINAL_TRANS_REF, FIELD_KEY_PAN_RECEIPT_INDEX, FIELD_PAN_RECEIPT_DOL_INDEX,
        FIELD_AMOUNT_INSTALLMENT_FEE, FIELD_AMOUNT_INSTALLMENT_FIRST, FIELD_AMOUNT_INSTALLMENT_ONE, FIELD_AMOUNT_INSTALLMENT_TOTAL,
        FIELD_AMOUNT_RESERVATION, FIELD_AMOUNT_TIP, FIELD_AUTH_RESLT, FIELD_AUTH_RESP_C, FIELD_AUTH_RESP_TEXT_C,
        FIELD_CLERK_IDENTIFIER, FIELD_FUEL_DISPENSER_NUMBER, FIELD_INTEREST_INSTALLMENT, FIELD_MERCHANT_TID, FIELD_MULTI_ACCOUNT_INDEX, FIELD_MULTI_CONTRACT_INDEX,
        FIELD_ORIGINAL_AID, FIELD_ORIGINAL_BRAND_NAME, FIELD_ORIGINAL_CARD_COUNTRY_CODE, FIELD_ORIGINAL_CARD_NUMBER_PRINTABLE, FIELD_ORIGINAL_TENDER_NAME,
        FIELD_POSDNUMBER, FIELD_PAN_RECEIPT_DOL, FIELD_PRE_AUTHORIZATION_EXP_DATE, FIELD_RECEIPT_NUMBER, FIELD_SHIFT_NUMBER, FIELD_CARD_PRODUCT_TYPE, FIELD_ACCOUNT_TYPE,
        FIELD_SURCHARGE_AMOUNT, FIELD_ORIGINAL_TRANS_SEQ, FIELD_ORIGINAL_TRANS_SEQ_SEP, FIELD_BALANCE_EXP_DATE, FIELD_AMOUNT_OF_GOODS, FIELD_SIGNATURE_LINE, FIELD_AMOUNT_DUE, FIELD_AMOUNT_TOTAL, FIELD_TRX_OK, FIELD_VERIFIED_BY_DEVICE, FIELD_LAST_4_DIGITS_OF_PAN, FIELD_ORDER_ID, FIELD_TRANSACTION_TYPE, FIELD_HOST_MERCHANT_TEXT, FIELD_HOST_CARDHOLDER_TEXT,
        FIELD_PFA_EVT_SEQ_CNT, FIELD_EP2_ID, FIELD_EMV_DATA,
        FIELD_SHORT_BANK_CODE, FIELD_SHORT_BANK_CODE_MASKED, FIELD_ACCOUNT_NO, FIELD_ACCOUNT_NO_MASKED,
        FIELD_CARD_SEQ_NO, FIELD_IBAN, FIELD_TRACE_NO, FIELD_CDGM, FIELD_ONLINE, FIELD_ELV_CREDITOR_ID, FIELD_MANDATE_ID, FIELD_ELV_LEGAL_TEXT, FIELD_OFFLINE, FIELD_IBAN_MASKED
    }

    /**
     * Labels a TEXT element can translate; translationMap supplies the key that
     * InternalTranslations resolves for the terminal.
     */
    public enum TranslatedText {
        TRX_TYPE_CREDIT, TRX_TYPE_PURCHASE, TRX_TYPE_REVERSAL, ATTENDANT_ID, ECR_ID, ECR_SEQ, TRM_ID, ACT_ID, AID, TRX_SEQ_CNT, TRX_CURR,
        LOCAL_CURR, RATE, INSTALLMENT_PAYMENT, NO_INSTALLMENTS, TRX_REF_NO, ORIGINAL_TRANS_REF, AUTH_CODE, TOTAL_EFT,
        CARDHOLDER, MERCHANT, SALDO, ATT_ECR_ID_SEQ, EFT_REF_NO, EXPIRATION_DATE, EXP, TRM_ACT_ID, SEQ_REF_AUTH, EPF, SEQ_AUT, ACCOUNT_TYPE,
        SURCHARGE_AMOUNT, ACQ_ID, PRODUCT, REV_SEQ_COUNTER, USER_ID, TRANSACTION_AMOUNT,
        AMOUNT_EFT, AMOUNT_TIP, BALANCE_EXP_DATE, INSTALLMENT_FEE, AMOUNT_INSTALLMENT_TOTAL, INSTALLMENT_FIRST, INSTALLMENT_ONE, INSTALLMENT_INTEREST, AMOUNT_CASHBACK,
        MARKUP, PRE_AUTHORIZATION_EXP_DATE, PARTIAL_APPROVAL, APPROVED, AMOUNT_DUE, AMOUNT_TOTAL, AMOUNT_INCREASE, TOTAL_RES, LAST_4_DIGITS_OF_PAN, SIGNATURE, MERCHANT_SIGNATURE,
        RES_EXP_DATE, AMOUNT_AVAILABLE, MARKUP_DCC_REGULATED, TRX_OK, VERIFIED_BY_DEVICE, CONTACTLESS,
        PFA_EVT_SEQ_CNT, EP2TRM_ID, EMV_DATA, SHORT_BANK_CODE, ACCOUNT_NUMBER, CARD_SEQ_NO, VALID_UNTIL, IBAN, TRACE_NUMBER, CDGM, ONLINE, ELV_CREDITOR_ID, MANDATE_ID, OFFLINE
    }

    /**
     * Tests a LineFormat may list; the line prints when any one of them holds. Some read this
     * line's counters, and others check only item presence, print flags, the receipt type or
     * terminal data.
     */
    public enum Condition {
        NONE, ECR_INFO, EFT_INFO, ECR_INFO_WITH_TRANS_SEQ, SIGNATURE, HAS_VALUES, HAS_VALUES_NO_INVALID_FIELD, INSTALLMENT, DCC, HEADER, FOOTER,
        IS_REVERSAL, HAS_ALL_VALUES, PARTIAL_APPROVAL, NO_PARTIAL_APPROVAL, HAS_ADDITIONAL_AMOUNTS, SIGNATURE_MERCHANT, RESERVATION_ADJUSTMENT, NO_RESERVATION_ADJUSTMENT,
        TRX_OK_OR_VERIFIED_BY_DEVICE, NO_PARTIAL_APPROVAL_AND_NO_RESERVATION_ADJUSTMENT, FIELD_TRANSACTION_TYPE, NO_FIELD_TRANSACTION_TYPE, NO_DCC_REGULATED,
        TRX_OK, VERIFIED_BY_DEVICE, NO_TENDER_NAME, CONTACTLESS, EMV_DATA, EXP_DATE_NO_CARD_SEQ_NO, CDGM, ONLINE, 
        FIELD_TRANSACTION_TYPE_AND_TENDER_NAME, FIELD_TRANSACTION_TYPE_AND_NO_TENDER_NAME, NO_FIELD_TRANSACTION_TYPE_AND_TENDER_NAME, NO_FIELD_TRANSACTION_TYPE_AND_NO_TENDER_NAME, BAL_EXP_DATE_OR_RES_EXP_DATE_OR_AVAILABLE, OFFLINE, ELV_LEGAL_TEXT
    }

    /**
     * Fills the static translationMap once. TRX_CURR and TRANSACTION_AMOUNT map to the same key,
     * and the trxType keys match the strings the TRANSACTION_TYPE case passes directly.
     */
    private static Map<TranslatedText, String> createTranslationMap() {
        Map<TranslatedText, String> res = new HashMap<TranslatedText, String>();

        res.put(TranslatedText.TRX_TYPE_CREDIT, "trxTypeCredit");
        res.put(TranslatedText.TRX_TYPE_PURCHASE, "trxTypePurchase");
        res.put(TranslatedText.TRX_TYPE_REVERSAL, "trxTypeReversal");

        res.put(TranslatedText.ATTENDANT_ID, "recAttendantId");
        res.put(TranslatedText.ECR_ID, "recEcrId");
        res.put(TranslatedText.ECR_SEQ, "recEcrSeqCounter");
        res.put(TranslatedText.TRM_ID, "recTrmId");
        res.put(TranslatedText.ACT_ID, "recActId");
        res.put(TranslatedText.AID, "recAid");
        res.put(TranslatedText.TRX_SEQ_CNT, "recTrxSeqCnt");
        res.put(TranslatedText.TRX_CURR, "recTransactionAmount");
        res.put(TranslatedText.LOCAL_CURR, "recLocalCurr");
        res.put(TranslatedText.RATE, "recRate");
        res.put(TranslatedText.INSTALLMENT_PAYMENT, "recInstallmentPayment");
        res.put(TranslatedText.NO_INSTALLMENTS, "recNoInstallments");
        res.put(TranslatedText.TRX_REF_NO, "recTrxRefNo");
        res.put(TranslatedText.ORIGINAL_TRANS_REF, "recOriginalTransRef");
        res.put(TranslatedText.AUTH_CODE, "recAuthCode");
        res.put(TranslatedText.TOTAL_EFT, "recTotalEft");
        res.put(TranslatedText.CARDHOLDER, "recCardholder");
        res.put(TranslatedText.MERCHANT, "recMerchant");

        res.put(TranslatedText.SALDO, "recSaldo");

        res.put(TranslatedText.ATT_ECR_ID_SEQ, "recAttEcrIdSeq");
        res.put(TranslatedText.EFT_REF_NO, "recEftRefNo");
        res.put(TranslatedText.EXPIRATION_DATE, "recExpirationDate");
        res.put(TranslatedText.EXP, "recExp");
        res.put(TranslatedText.TRM_ACT_ID, "recTrmActId");

        res.put(TranslatedText.SEQ_REF_AUTH, "recSeqRefAut");
        res.put(TranslatedText.EPF, "recEpf");
        res.put(TranslatedText.SEQ_AUT, "recSeqAut");

        res.put(TranslatedText.SURCHARGE_AMOUNT, "recSurchargeAmount");
        res.put(TranslatedText.ACCOUNT_TYPE, "recAccountType");
        res.put(TranslatedText.ACQ_ID, "recAcqId");
        res.put(TranslatedText.PRODUCT, "recProduct");
        res.put(TranslatedText.REV_SEQ_COUNTER, "recRevSeqCnt");
        res.put(TranslatedText.USER_ID, "recUserId");
        res.put(TranslatedText.TRANSACTION_AMOUNT, "recTransactionAmount");

        res.put(TranslatedText.AMOUNT_EFT, "recAmountEft");
        res.put(TranslatedText.AMOUNT_TIP, "recAmountTip");
        res.put(TranslatedText.BALANCE_EXP_DATE, "recBalanceExpDate");
        res.put(TranslatedText.INSTALLMENT_FEE, "recInstallmentFee");
        res.put(TranslatedText.AMOUNT_INSTALLMENT_TOTAL, "recAmountInstallmentTotal");
        res.put(TranslatedText.INSTALLMENT_FIRST, "recInstallmentFirst");
        res.put(TranslatedText.INSTALLMENT_ONE, "recInstallmentOne");
        res.put(TranslatedText.INSTALLMENT_INTEREST, "recInstallmentInterest");

        res.put(TranslatedText.AMOUNT_CASHBACK, "recAmountCashback");
        res.put(TranslatedText.MARKUP, "recMarkupDcc");
        res.put(TranslatedText.PRE_AUTHORIZATION_EXP_DATE, "recPreAuthorizationExpDate");

        res.put(TranslatedText.PARTIAL_APPROVAL, "recPartialApproval");
        res.put(TranslatedText.APPROVED, "recApproved");
        res.put(TranslatedText.AMOUNT_DUE, "recAmountDue");

        res.put(TranslatedText.AMOUNT_TOTAL, "recAmountTotal");
        res.put(TranslatedText.AMOUNT_INCREASE, "recAmountIncrease");
        res.put(TranslatedText.TOTAL_RES, "recTotalRes");
        res.put(TranslatedText.LAST_4_DIGITS_OF_PAN, "recLast4DigitsOfPan");
        res.put(TranslatedText.SIGNATURE, "recSignature");
        res.put(TranslatedText.MERCHANT_SIGNATURE, "recMerchantSignature");
        res.put(TranslatedText.RES_EXP_DATE, "recResExpDate");
        res.put(TranslatedText.AMOUNT_AVAILABLE, "recAmountAvailable");
        res.put(TranslatedText.MARKUP_DCC_REGULATED, "recMarkupDccRegulated");
        res.put(TranslatedText.TRX_OK, "recTrxOK");
        res.put(TranslatedText.VERIFIED_BY_DEVICE, "recVerifiedByDevice");
        res.put(TranslatedText.CONTACTLESS, "recContactless");
        res.put(TranslatedText.PFA_EVT_SEQ_CNT, "recPfaEvtSeqCnt");
        res.put(TranslatedText.EP2TRM_ID, "recEp2TrmId");
        res.put(TranslatedText.EMV_DATA, "recEmvData");
        res.put(TranslatedText.SHORT_BANK_CODE, "recShortBankCode");
        res.put(TranslatedText.ACCOUNT_NUMBER, "recAccountNumber");
        res.put(TranslatedText.CARD_SEQ_NO, "recCard");
        res.put(TranslatedText.VALID_UNTIL, "recValidUntil");
        res.put(TranslatedText.IBAN, "recIban");
        res.put(TranslatedText.TRACE_NUMBER, "recTraceNumber");
        res.put(TranslatedText.CDGM, "recCdgm");
        res.put(TranslatedText.ONLINE, "recOnline");
        res.put(TranslatedText.ELV_CREDITOR_ID, "recCreditorId");
        res.put(TranslatedText.MANDATE_ID, "recMandateId");
        res.put(TranslatedText.OFFLINE, "recOffline");
        return res;
    }

    /**
     * Per-line tallies. fields counts each field lookup attempted, and validFields counts the
     * lookups that found a non-empty value. values counts those too, plus each POS_ID, USER_ID and
     * TRANSACTION_TYPE element and a non-empty RECEIPT_HEADER.
     */
    private class Counters {
        public int values;
        public int fields;
        public int validFields;

        public Counters() {
            values = 0;
            fields = 0;
            validFields = 0;
        }
    }

    /**
     * Result of breakLine: left holds code points [0, x0) and right holds those from x1 on.
     * Whitespace between x0 and x1 belongs to neither part.
     */
    private class SplitLine {
        public final int[] left;
        public final int[] right;

        public SplitLine(final int[] aLine, int x0, int x1) {
            left = Arrays.copyOfRange(aLine, 0, x0);
            right = Arrays.copyOfRange(aLine, x1, aLine.length);
        }
    }

    /**
     * Template for one logical receipt line: the elements to resolve, the code point used for gaps
     * and fills, and the conditions, any one of which must hold.
     */
    public static class LineFormat {
        private final List<TextElement> elements;
        /**
         * Stored as an int code point; the constructors without an explicit padding use ' '.
         */
        private final int padding;

        /**
         * The single-condition constructors wrap it with Arrays.asList, whose add and remove throw
         * UnsupportedOperationException. The list constructors keep the caller's list itself.
         */
        private final List<Condition> conditions;

        /**
         * Read-only for the list constructors, but the default constructor's list is a plain
         * ArrayList that callers can fill through this getter.
         */
        public List<TextElement> getElements() {
            return this.elements;
        }

        public List<Condition> getConditions() {
            return this.conditions;
        }

        public int getPadding() {
            return this.padding;
        }

        /**
         * Without elements and conditions this template prints one row of padding across the full
         * width, since the empty parts take the general layout path.
         */
        public LineFormat() {
            this.elements = new ArrayList<TextElement>();
            this.padding = ' ';
            this.conditions = new ArrayList<Condition>();
        }

        /**
         * An element-less line shown only when the condition holds, printed as a full-width row of
         * spaces.
         */
        public LineFormat(Condition condition) {
            this.elements = new ArrayList<TextElement>();
            this.padding = ' ';
            this.conditions = Arrays.asList(condition);
        }


        public LineFormat(List<TextElement> elements) {
            // Collections.unmodifiableList gives a read-only view: getElements cannot change it,
            // but later changes to the passed list still show through.
            this.elements = Collections.unmodifiableList(elements);
            this.padding = ' ';
            this.conditions = new ArrayList<Condition>();
        }

        /**
         * The Character is unboxed and widened to its code point; a null padding argument throws
         * NullPointerException.
         */
        public LineFormat(List<TextElement> elements, Character padding) {
            this.elements = Collections.unmodifiableList(elements);
            this.padding = padding;
            this.conditions = new ArrayList<Condition>();
        }

        /**
         * Keeps the given conditions list itself, not a copy, so later changes to it affect this
         * template.
         */
        public LineFormat(List<Condition> condition, List<TextElement> elements) {
            this.elements = Collections.unmodifiableList(elements);
            this.padding = ' ';
            this.conditions = condition;
        }

        public LineFormat(Condition condition, List<TextElement> elements) {
            this.elements = Collections.unmodifiableList(elements);
            this.padding = ' ';
            this.conditions = Arrays.asList(condition);
        }

        /**
         * Any code point can serve as padding; '.' for example makes every gap on the row dotted.
         */
        public LineFormat(List<Condition> condition, List<TextElement> elements, int padding) {
            this.elements = Collections.unmodifiableList(elements);
            this.padding = padding;
            this.conditions = condition;
        }

        public LineFormat(Condition condition, List<TextElement> elements, int padding) {
            this.elements = Collections.unmodifiableList(elements);
            this.padding = padding;
            this.conditions = Arrays.asList(condition);
        }
    }

    /**
     * One piece of a LineFormat. It is either literal or translated text of type TEXT, or a value
     * resolved at format time, and it goes into the left, center or right part of the row.
     */
    public static class TextElement {
        private final TextType type;
        private final TextAlignment alignment;
        private final String text;
        private final TranslatedText translatedText;
        /**
         * When set, the element is used only on receipts of that type; null means every type.
         */
        private final ReceiptType receiptType;

        public TextType getType() {
            return this.type;
        }

        public TextAlignment getAlignment() {
            return this.alignment;
        }

        public String getText() {
            return this.text;
        }

        public TranslatedText getTranslatedText() {
            return this.translatedText;
        }

        public ReceiptType getReceiptType() {
            return this.receiptType;
        }

        // text
        public TextElement(String text, TextAlignment alignment) {
            // Literal text, printed as given without being passed through String.format.
            this.type = TextType.TEXT;
            this.alignment = alignment;
            this.text = text;
            this.translatedText = null;
            this.receiptType = null;
        }

        /**
         * Here text must be a String.format pattern with the translation as its only argument. A
         * pattern without a specifier prints just the text, and a second specifier throws at
         * format time.
         */
        public TextElement(TranslatedText translatedText, String text, TextAlignment alignment) {
            this.type = TextType.TEXT;
            this.alignment = alignment;
            this.text = text;
            this.translatedText = translatedText;
            this.receiptType = null;
        }

        /**
         * Literal text limited to receipts of the given type.
         */
        public TextElement(String text, TextAlignment alignment, ReceiptType receiptType) {
            this.type = TextType.TEXT;
            this.alignment = alignment;
            this.text = text;
            this.translatedText = null;
            this.receiptType = receiptType;
        }

        public TextElement(TranslatedText translatedText, String text, TextAlignment alignment, ReceiptType receiptType) {
            this.type = TextType.TEXT;
            this.alignment = alignment;
            this.text = text;
            this.translatedText = translatedText;
            this.receiptType = receiptType;
        }

        // fields
        public TextElement(TextType type, TextAlignment alignment) {
            // Field-type elements keep an empty text; the TextType alone decides what
            // formatReceiptAddLine resolves.
            this.type = type;
            this.alignment = alignment;
            this.text = "";
            this.translatedText = null;
            this.receiptType = null;
        }

        public TextElement(TextType type, TextAlignment alignment, ReceiptType receiptType) {
            this.type = type;
            this.alignment = alignment;
            this.text = "";
            this.translatedText = null;
            this.receiptType = receiptType;
        }
    }
}
