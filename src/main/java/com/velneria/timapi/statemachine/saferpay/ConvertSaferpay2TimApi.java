/*
 * Converts Saferpay protocol objects (amounts, DCC data, payment means, timestamps) into TIM API
 * value objects, and builds the receipt item lists for payment, balance and activation results.
 * Every method is static and keeps no state; the private constructor stops instances. Each
 * `OrNull` variant returns null for null input and otherwise hands the value to its strict
 * counterpart, which dereferences it directly. The receipt builders add items in a fixed order.
 * That order is amount, DCC, card, timestamp, then sequence counter and terminal id.
 */
package com.velneria.timapi.statemachine.saferpay;

import com.velneria.timapi.Amount;
import com.velneria.timapi.AmountDcc;
import com.velneria.timapi.CardData;
import com.velneria.timapi.ReceiptItem;
import com.velneria.timapi.ReceiptItems;
import com.velneria.timapi.TimeDate;
import com.velneria.timapi.TransactionInformation;
import com.velneria.timapi.backends.SixTransactionReference;
import com.velneria.timapi.constants.Currency;
import com.velneria.timapi.constants.Cvm;
import com.velneria.timapi.constants.MerchantAction;
import com.velneria.timapi.constants.PosEntryMode;
import com.velneria.timapi.constants.ReceiptItemType;
import com.velneria.timapi.constants.ReceiptType;
import com.velneria.timapi.constants.Recipient;
import com.velneria.timapi.protocol.saferpay.Card;
import com.velneria.timapi.protocol.saferpay.Dcc;
import com.velneria.timapi.protocol.saferpay.PaymentMeans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConvertSaferpay2TimApi {

    private ConvertSaferpay2TimApi(){
    }

    static Amount convertAmountOrNull(com.velneria.timapi.protocol.saferpay.Amount amount) {
        if (amount != null) {
            return convertAmount(amount);
        }
        return null;
    }
    
    /**
     * The Saferpay value is taken as an integer count of minor units, so `Long.parseLong` throws
     * `NumberFormatException` for a string such as "12.50". A null `amount` throws
     * `NullPointerException`.
     */
    static Amount convertAmount(com.velneria.timapi.protocol.saferpay.Amount amount) {
        return new Amount(Long.parseLong(amount.getValue()), Currency.withCode(amount.getCurrencyCode()));
    }


    static AmountDcc convertAmountDccOrNull(Dcc dcc) {
        if (dcc != null)
            return convertAmountDcc(dcc);
        return null;
    }


    /**
     * Rate and markup are each split into a mantissa and a count of fraction digits. For example,
     * rate "1.0834" gives {10834, 4}, passed as 10834 and (int) 4. The markup exponent stays a
     * long. A missing rate or markup becomes 0 with exponent 0. The trailing fields are left at
     * zero or null.
     */
    static AmountDcc convertAmountDcc(Dcc dcc) {
        long[] rr = parseDecToMantExp(dcc.getExchangeRate());
        long[] rm = parseDecToMantExp(dcc.getMarkup());

        return new AmountDcc(Long.parseLong(dcc.getPayerAmount().getValue()),
                Currency.withCode(dcc.getPayerAmount().getCurrencyCode()), rr[0], (int)rr[1],
                rm[0], rm[1], 0L, 0, null, null
        );
    }
    
    
    /**
     * Parses a non-negative decimal string (optionally terminated by '%') into
     * a mantissa and the number of fraction digits.
     */
    public static long[] parseDecToMantExp(String s) {
        // A null string yields {0, 0} instead of failing, so callers get a zero rate or markup.
        if (s == null) {
            return new long[] {0L, 0L};
        }

        long v = 0;
        int exp = 0;
        boolean fraction = false;
        // Any character other than a digit, '.' or '%' is skipped, so spaces and a leading sign
        // are dropped. Digits accumulate into a long with no overflow check, so very long strings
        // wrap around.
        for (int i = 0; i < s.length(); i++) {
            int c = s.charAt(i);

            // Parsing stops at the first '%', and anything after it is ignored. Example: "2.50%"
            // reads 2, 5, 0, giving v = 250 and exp = 2.
            if (c == '%') {
                break;
            } else if (c == '.') {
                fraction = true;
            } else if (c >= '0' && c <= '9') {
                v = v * 10 + (c - '0');

                // Only digits after the first '.' raise the exponent. A later '.' just leaves
                // `fraction` set.
                if (fraction)
                    exp++;
            }
        }

        return new long[] {v, exp};
    }

    
    /**
     * Copies the six fields one to one with no rebasing. A null argument throws
     * `NullPointerException`.
     */
    public static TimeDate convertTimeDate(com.velneria.timapi.protocol.TimeDate pTimeDate){
        return new TimeDate(pTimeDate.getYear(),
                pTimeDate.getMonth(),
                pTimeDate.getDay(),
                pTimeDate.getHour(),
                pTimeDate.getMinute(),
                pTimeDate.getSecond());
    }
    
    public static TimeDate convertTimeDateOrNull(com.velneria.timapi.protocol.TimeDate pTimeDate){
        if(pTimeDate!=null) {
            return convertTimeDate(pTimeDate);
        }
        return null;
    }
    
    /**
     * When there is no card, the PAN and expiration stay null. The brand name is still read from
     * the brand if one is present.
     */
    public static CardData convertCardData(PaymentMeans pPaymentMeans){
        Card paymentCard = pPaymentMeans.getCard();
        String pan = null;
        TimeDate expiration = null;
        if(paymentCard!=null){
            pan = paymentCard.getMaskedNumber();
            // Only year and month are carried over; day and time are set to 0. `intValue()` throws
            // `NullPointerException` if either expiry field is missing.
            expiration = new TimeDate(paymentCard.getExpYear().intValue(), paymentCard.getExpMonth().intValue(),0,0,0,0);
        }
        // The same brand name fills both the brand and the tender slot of `CardData`.
        String brandName = pPaymentMeans.getBrand()!=null?pPaymentMeans.getBrand().getName():null;
        return new CardData( PosEntryMode.ECOMMERCE, //posEntryMode 
                null, 
                null, 
                null,
                pan,
                pan, 
                null,
                0,
                expiration, //expirationDate
                brandName, //brandName
                brandName, //tenderName
                new ArrayList<>(),
                new HashMap<>(),
                null,
                null,
                null,
                null,
                null,
                null,
                null, 
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null);
    }

    public static CardData convertCardDataOrNull(PaymentMeans pPaymentMeans){
        if (pPaymentMeans!=null){
            return convertCardData(pPaymentMeans);
        }
        return null;
        
    }
    
    /**
     * A mapper method that creates a TransactionInformation object for a
     * Saferpay e-commerce transaction
     *
     * @param  pTimeDate        the transaction timestamp
     * @param  pSaferpayId      the Saferpay transaction ID
     * 
     * @return TransactionInformation object
     */
    public static TransactionInformation createTransactionInformation(
            com.velneria.timapi.protocol.TimeDate pTimeDate, 
            String pSaferpayId){

        // `convertTimeDate` is used here, so a null timestamp throws. The first id string is "01",
        // then eleven zeros, then the Saferpay id; for example, "ABC" gives "0100000000000ABC".
        // The reference uses source `SOURCE_SPECIAL`, acquirer 0 and type `REFTYPE_SAFERPAY`.
        // `ConvertTimApi2Saferpay.createTransactionReference` recognises exactly this combination
        // and returns the raw Saferpay id from it.
        return new TransactionInformation(
                PosEntryMode.ECOMMERCE,
                Cvm.NO_CVM,
                MerchantAction.NONE,
                null,
                ConvertSaferpay2TimApi.convertTimeDate(pTimeDate),
                null,
                null,
                0,
                null,
                null,
                String.format("01%011d%s", 0, pSaferpayId),
                new SixTransactionReference(SixTransactionReference.SourceID.SOURCE_SPECIAL, 0,
                        SixTransactionReference.ReferenceType.REFTYPE_SAFERPAY, pSaferpayId).toString(),
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null

            );
    }

    
    /**
     * A mapper method that creates a ReceiptItems object using a ReceiptItem ArrayList
     * It parses the non-null parameters (Amount, Dcc, PaymentMeans, paid date) to populate the list dynamically
     *
     * @param  pRecType         the receipt type
     * @param  pRecipient       the recipient of the receipt items
     * @param  pTrmID           the terminal ID
     * @param pAmount           the formatAmount method is used
     * @param pDcc              the DCC data
     * @param pSeqCount         the transaction sequence counter
     * @param pPaidDate         the paid date
     * @param pPaymentMeans     the payment means (brand and card)
     * @return ReceiptItems object 
     */
    public static ReceiptItems createReceiptItems(
            ReceiptType pRecType,
            Recipient pRecipient,
            String pTrmID,
            com.velneria.timapi.protocol.saferpay.Amount pAmount,
            Dcc pDcc,
            String pSeqCount,
            com.velneria.timapi.protocol.TimeDate pPaidDate,
            PaymentMeans pPaymentMeans

            ) {

        List<ReceiptItem> lResult = new ArrayList<ReceiptItem>();

        if (pAmount != null) {
            Currency lCurrency = Currency.withCode(pAmount.getCurrencyCode());

            // The amount is printed as the raw minor-unit string. The EXPONENT item that follows
            // lets the receiver place the decimal point.
            lResult.add(new ReceiptItem(ReceiptItemType.AMOUNT, pRecipient, ConvertSaferpay2TimApi.formatAmount(pAmount)));
            lResult.add(new ReceiptItem(ReceiptItemType.CURRENCY, pRecipient, lCurrency.code));
            lResult.add(new ReceiptItem(ReceiptItemType.EXPONENT, pRecipient, String.format("%d", lCurrency.exponent)));
        }

        // DCC items appear only when a payer amount exists. Its value is also printed raw, with
        // its own currency and exponent.
        if (pDcc != null && pDcc.getPayerAmount() != null) {
            Currency lCurrency = Currency.withCode(pDcc.getPayerAmount().getCurrencyCode());

            lResult.add(new ReceiptItem(ReceiptItemType.AMOUNT_DCC, pRecipient, pDcc.getPayerAmount().getValue()));
            lResult.add(new ReceiptItem(ReceiptItemType.CURRENCY_DCC, pRecipient, lCurrency.code));
            lResult.add(new ReceiptItem(ReceiptItemType.EXPONENT_DCC, pRecipient, String.format("%d", lCurrency.exponent)));

            // The rate is added only when it is non-null and non-empty. Before printing, '%' is
            // removed and the value is trimmed; for example, "1.25 %" becomes "1.25".
            if (pDcc.getExchangeRate() != null && (! pDcc.getExchangeRate().isEmpty() || "0".equals(pDcc.getExchangeRate()))) {
                String exchangeRate = pDcc.getExchangeRate().replace("%", "").trim();

                lResult.add(new ReceiptItem(ReceiptItemType.RATE_DCC, pRecipient, exchangeRate));
            }

            // The markup uses the same rule as the rate, so "3.5%" prints as "3.5".
            if (pDcc.getMarkup() != null && (! pDcc.getMarkup().isEmpty() || "0".equals(pDcc.getMarkup()))) {
                String markup = pDcc.getMarkup().replace("%", "").trim();

                lResult.add(new ReceiptItem(ReceiptItemType.MARKUP_DCC, pRecipient, markup));
            }
        }
        
        if (pPaymentMeans!=null){
            if  (pPaymentMeans.getBrand()!=null){
                lResult.add(new ReceiptItem(ReceiptItemType.BRAND_NAME, 
                        pRecipient, 
                        pPaymentMeans.getBrand().getName()));
            }
            // Brand and card items are independent of each other. The card adds expiry and masked
            // number only when present.
            Card lCard = pPaymentMeans.getCard();
            if (lCard!=null){
                // MM/YY
                lResult.add(new ReceiptItem(ReceiptItemType.CARD_EXPIRY_DATE, 
                        pRecipient, 
                        String.format("%02d/%02d", lCard.getExpMonth(), lCard.getExpYear()%100)));
                lResult.add(new ReceiptItem(ReceiptItemType.CARD_NUMBER_PRINTABLE_CARDHOLDER, 
                        pRecipient, 
                        lCard.getMaskedNumber()));
            }
            
        }

        if (pPaidDate != null) {
            // The month is printed as `getMonth() + 1`, which treats it as zero-based: month 2
            // prints as "03".
            lResult.add(new ReceiptItem(ReceiptItemType.TIME_STAMP_DATE, pRecipient, String.format("%02d.%02d.%04d", pPaidDate.getDay(), pPaidDate.getMonth() + 1, pPaidDate.getYear())));
            lResult.add(new ReceiptItem(ReceiptItemType.TIME_STAMP_TIME, pRecipient, String.format("%02d:%02d:%02d", pPaidDate.getHour(), pPaidDate.getMinute(), pPaidDate.getSecond())));
        }

        // These two items are always appended, even when the sequence counter or terminal id is
        // null.
        lResult.add(new ReceiptItem(ReceiptItemType.TRX_SEQ_CNT, pRecipient, pSeqCount));
        lResult.add(new ReceiptItem(ReceiptItemType.TRM_ID, pRecipient, pTrmID));

        return new ReceiptItems(pRecType, lResult);
    }    
    
    /**
     * Balance receipts carry only timestamp and terminal id, all addressed to the merchant, under
     * type PURCHASE. A null `pPaidDate` throws `NullPointerException`.
     */
    public static ReceiptItems createReceiptItemsBalance(String pTrmID, TimeDate pPaidDate){
        List<ReceiptItem> lResult = new ArrayList<ReceiptItem>();

        
        lResult.add(new ReceiptItem(ReceiptItemType.TIME_STAMP_DATE, Recipient.MERCHANT, String.format("%02d.%02d.%04d", pPaidDate.getDay(), pPaidDate.getMonth() + 1, pPaidDate.getYear())));
        lResult.add(new ReceiptItem(ReceiptItemType.TIME_STAMP_TIME, Recipient.MERCHANT, String.format("%02d:%02d:%02d", pPaidDate.getHour(), pPaidDate.getMinute(), pPaidDate.getSecond())));
        lResult.add(new ReceiptItem(ReceiptItemType.TRM_ID, Recipient.MERCHANT, pTrmID));
        
        return new ReceiptItems(ReceiptType.PURCHASE, lResult);
        
    }
    
    public static ReceiptItems createReceiptItemsActivate(String pTrmID, TimeDate pPaidDate, int pActId){
        List<ReceiptItem> lResult = new ArrayList<ReceiptItem>();

        
        lResult.add(new ReceiptItem(ReceiptItemType.TIME_STAMP_DATE, Recipient.MERCHANT, String.format("%02d.%02d.%04d", pPaidDate.getDay(), pPaidDate.getMonth() + 1, pPaidDate.getYear())));
        lResult.add(new ReceiptItem(ReceiptItemType.TIME_STAMP_TIME, Recipient.MERCHANT, String.format("%02d:%02d:%02d", pPaidDate.getHour(), pPaidDate.getMinute(), pPaidDate.getSecond())));
        lResult.add(new ReceiptItem(ReceiptItemType.TRM_ID, Recipient.MERCHANT, pTrmID));
        // The activation id is printed as a plain decimal string with no padding.
        lResult.add(new ReceiptItem(ReceiptItemType.ACT_ID, Recipient.MERCHANT, Integer.toString(pActId)));
        
        return new ReceiptItems(ReceiptType.PURCHASE, lResult);
        
        
    }
    
    
    /**
     * Returns the protocol value string unchanged, with no decimal point inserted.
     */
    public static String formatAmount(com.velneria.timapi.protocol.saferpay.Amount pAmount){
        return pAmount.getValue();
    }
    
}
