package com.velneria.timapi;

import com.velneria.timapi.constants.TransactionType;

import java.util.HashMap;
import java.util.Map;

/**
 * This class manages all relevant data to continue the workflow after a actual payment procedure.
 *
 */
public class TransactionResponse {

    /**
     * For a Cardholder signature or a merchant signature, an action is required from an interaction server
     */
    public enum Action {
        /**
         * NONE is also returned when no transaction information is present, not only for plain
         * card payments.
         */
        NONE, CARDHOLDER_SIGNATURE, MERCHANT_SIGNATURE,
    }

    private final TransactionType transactionType;
    private final Amount amount;
    private final Amount amountOther;
    private final Amount amountDue;
    private final AmountDcc amountDcc;
    private final Amount amountSaldo;
    private final TransactionInformation transactionInformation;
    private final String dccDisclaimer;
    private final CardData cardData;
    private final PrintData printData;
    private final Amount amountTip;
    private final Amount amountLoyaltyCashback;
    private final Amount amountSurcharge;
    private final Map<Long, String> additionalInfo;
    private final Basket basket;

    public TransactionResponse(TransactionType transactionType, Amount amount, Amount amountOther, Amount amountDue, AmountDcc amountDcc, Amount amountSaldo,
            TransactionInformation transactionInformation, String dccDisclaimer, CardData cardData, PrintData printData, Amount amountTip,
            Map<Long, String> additionalInfo, Basket basket, Amount amountLoyaltyCashback, Amount amountSurcharge) {
        super();
        this.transactionType = transactionType;
        this.amount = amount;
        this.amountOther = amountOther;
        this.amountDue = amountDue;
        this.amountDcc = amountDcc;
        this.amountSaldo = amountSaldo;
        this.transactionInformation = transactionInformation;
        this.dccDisclaimer = dccDisclaimer;
        this.cardData = cardData;
        this.printData = printData;
        this.amountTip = amountTip;
        this.amountLoyaltyCashback = amountLoyaltyCashback;
        this.amountSurcharge = amountSurcharge;
        // The caller's map is copied, so later changes to it do not reach this response. Null
        // becomes an empty map, so getAdditionalInfo never returns null.
        if (additionalInfo != null) {
            this.additionalInfo = new HashMap<Long, String>(additionalInfo);
        } else {
            this.additionalInfo = new HashMap<Long, String>();
        }
        if (basket != null){
            // The basket is copied through the Basket copy constructor. A missing basket stays
            // null, as documented on getBasket.
            this.basket = new Basket(basket);
        } else {
            this.basket = null;
        }
    }

    /**
     * @return Type of completed transaction
     */
    public TransactionType getTransactionType() {
        return transactionType;
    }

    /**
     * @return The actual finished amount for every operation except authorization, preauthorization and operation with Amex cards
     */
    public Amount getAmount() {
        return amount;
    }

    /**
     * @return The actual finished amount
     */
    public Amount getAmountOther() {
        return amountOther;
    }

    /**
     * @return Remaining amount for e.g. remaining amount to finish a payment, Amex cards
     */
    public Amount getAmountDue() {
        return amountDue;
    }

    /**
     * @return Information about currency conversion
     */
    public AmountDcc getAmountDcc() {
        return amountDcc;
    }

    /**
     * @return Remaining amount which can be spend with actually inserted card
     */
    public Amount getAmountSaldo() {
        return amountSaldo;
    }

    /**
     * @return Information about cardholder and merchant verification status
     */
    public TransactionInformation getTransactionInformation() {
        return transactionInformation;
    }

    /**
     * @return Disclaimer for the cardholder which has to be printed on the receipt in case of DCC
     */
    public String getDccDisclaimer() {
        return dccDisclaimer;
    }

    /**
     * @return Information about the card
     */
    public CardData getCardData() {
        return cardData;
    }

    /**
     * @return print data which is intended for the merchant receipt
     */
    public PrintData getPrintData() {
        return printData;
    }

    /**
     * @return the tip made by cardholder
     */
    public Amount getAmountTip() {
        return amountTip;
    }

    /**
     * @return the tip made by cardholder
     */
    public Amount getTipAmount() {
        // Same field as getAmountTip; both getters always return the same value.
        return amountTip;
    }

    /**
     * @return additional information created by application on terminal
     */
    public Map<Long, String> getAdditionalInfo() {
        // Returns a new copy on every call, so changing the result never changes this response.
        return new HashMap<Long, String>(additionalInfo);
    }

    /**
     * @return the provided basket information or null if basket information has not been provided
     */
    public Basket getBasket() {
        return basket;
    }

    /**
     * @return the amount of the loyalty cashback if provided in the transaction or null if missing
     */
    public Amount getLoyaltyCashbackAmount() {
        return amountLoyaltyCashback;
    }

    /**
     * @return the surcharge amount if provided in the transaction or null if missing
     */
    public Amount getAmountSurcharge() {
        return amountSurcharge;
    }

    /**
     * @return true if currency conversion was made; false otherwise
     */
    public boolean wasDcc() {
        // A DCC amount of zero counts as no conversion, the same as a missing one.
        return amountDcc != null && amountDcc.getAmount() > 0;
    }

    /**
     * @return true if there was any tip made; false otherwise
     */
    public boolean wasTip() {
        // A tip of zero counts as no tip, the same as a missing one.
        return amountTip != null && amountTip.getAmount() > 0;
    }

    /**
     * @return next action which has to be taken by an interaction server (IA) or NONE in normal card payments
     */
    public Action needsAction() {
        // The cardholder check runs before the merchant check. If the CVM asks for a signature, a
        // merchant SIGNATURE action is not reported even when it is set.
        if (transactionInformation == null) {
            return Action.NONE;
        }

        if (transactionInformation.getCvm() != null) {
            switch (transactionInformation.getCvm()) {
            case PIN_SIGNATURE:
            case SIGNATURE:
                return Action.CARDHOLDER_SIGNATURE;
            default:
                break;
            }
        }

        if (transactionInformation.getMerchantAction() != null) {
            switch (transactionInformation.getMerchantAction()) {
            case SIGNATURE:
                return Action.MERCHANT_SIGNATURE;
            default:
                break;
            }
        }

        return Action.NONE;
    }

    /**
     * @return TRUE if it was a partial authorisation of a transaction, FALSE otherwise
     */
    public boolean wasPartialApproval() {
        // Any positive amount due counts as partial approval. Null or zero means the full amount
        // was approved.
        return (amountDue != null && amountDue.getAmount() > 0);
    }


    /**
     * Access to Cardcountrycode for special use
     * @return Card country code
     */

    public Integer cardCountryCode()
    {
        // Null when card data is absent. The card data itself may also hold no code.
        if (cardData != null) {
            return cardData.getCardCountryCode();
        }
        return null;
    }

    /**
     * Access to Terminalcountrycode for special use
     * @return Terminal country code
     */

    public Integer terminalCountryCode()
    {
        if (cardData != null) {
            return cardData.getTerminalCountryCode();
        }
        return null;
    }

    /**
    * Helper to ask for domestic or foreign card
    *
    *@return true if Card- and Terminalcountrycode are equal; false in any garbage case
    */
    public boolean isDomestic() {
        // Integer values are compared with equals, because == on boxed values compares references.
        // A missing code on either side gives false.
        return cardData != null &&
               cardData.getCardCountryCode() != null &&
               cardData.getTerminalCountryCode() != null &&
               cardData.getCardCountryCode().equals(cardData.getTerminalCountryCode());
    }


    @Override
    public String toString() {
        // Lists every field, including card and print data.
        return this.getClass().getCanonicalName() +
                "(transactionType=" + transactionType +
                " amount=" + amount +
                " amountOther=" + amountOther +
                " amountDue=" + amountDue +
                " amountDcc=" + amountDcc +
                " amountSaldo=" + amountSaldo +
                " transactionInformation=" + transactionInformation +
                " dccDisclaimer=" + dccDisclaimer +
                " cardData=" + cardData +
                " printData=" + printData +
                " amountTip=" + amountTip +
                " additionalInfo=" + additionalInfo +
                " basket=" + basket +
                " amountLoyaltyCashback=" + amountLoyaltyCashback +
                " amountSurcharge=" + amountSurcharge +
                ")";
    }

}
