package com.velneria.timapi;

import com.velneria.timapi.constants.AllowedAccounts;
import com.velneria.timapi.constants.NgvMode;
import com.velneria.timapi.constants.TokenPanType;
import com.velneria.timapi.constants.TransactionReason;
import com.velneria.timapi.internal.TimSavedState;
import com.velneria.timapi.internal.TimSavedState.SavedStateLoader;

import java.util.EnumSet;
import java.util.List;

/**
 * TransactionData is an optional data structure in a TransactionRequest for a
 * TimController.requestPayment() or TimController.requestRefund(). It is used to control the
 * transaction at the PT and the acquirer side and to provide additional or identifying
 * transaction data to the PT/acquirer. If it is omitted, default PT settings apply.
 *
 * @see TransactionRequest
 * @see TimController#requestPayment(TransactionRequest)
 * @see TimController#requestRefund(TransactionRequest)
 */
public class TransactionData {
    /**
     * Boxed fields use null for "not set", in which case the PT or acquirer default applies. Only
     * ngvClearingDelay and saferpayRecurring are primitives, so they always carry a value, 0 and
     * false when never set.
     */
    private Boolean dccAllowed;
    private TimeDate trxOriginalDate;
    private Long ecrSeqCounter;
    private Boolean partialApprovalAllowed;
    private Long transRef;
    private Long transSeq;
    private String cardRef;
    private Long acqId;
    private String acqTransRef;
    private String trmTransRef;
    private Boolean tipAllowed;
    private String phoneAuthCode;
    private String language;
    private String sixTrxRefNum;
    private String saferpayAlias;
    private Boolean multiCurrencyFlag;
    private NgvMode ngvMode;
    /**
     * Primitive int, so "never set" cannot be told apart from 0. setNGVClearingDelay documents 0
     * as clearing immediately.
     */
    private int ngvClearingDelay;
    private Long cvc2;
    private TimeDate appExpirationDate;
    private Boolean installmentAllowed;
    private Boolean deferredAuthInd;
    private TransactionReason transactionReason;
    private EnumSet<AllowedAccounts> allowedAccounts;
    private String tokenPan;
    private TokenPanType tokenPanType;
    private String omnichannelPaymentId;
    private String omnichannelMerchantId;
    private Long ageToCheck;
    private String authCode;
    private Integer forcePosEntryModes;
    private List<String> allowedAppList;
    private Boolean isFinal;
    /**
     * Primitive boolean, so it reads false both when never set and when set to false. The saved
     * state always contains it.
     */
    private boolean saferpayRecurring;
    /**
     * Not assigned in the no-arg constructor, so it starts as null like the boxed fields.
     */
    private List<SubTransaction> subTransactions;

    /**
     * Every boxed field starts as null, meaning not set. saferpayRecurring and subTransactions are
     * not assigned here and keep the Java defaults of false and null.
     */
    public TransactionData() {
        dccAllowed = null;
        trxOriginalDate = null;
        ecrSeqCounter = null;
        partialApprovalAllowed = null;
        transRef = null;
        transSeq = null;
        cardRef = null;
        acqId = null;
        acqTransRef = null;
        trmTransRef = null;
        tipAllowed = null;
        phoneAuthCode = null;
        language = null;
        sixTrxRefNum = null;
        saferpayAlias = null;
        multiCurrencyFlag = null;
        ngvMode = null;
        ngvClearingDelay = 0;
        cvc2 = null;
        appExpirationDate = null;
        installmentAllowed = null;
        deferredAuthInd = null;
        transactionReason = null;
        allowedAccounts = null;
        tokenPan = null;
        tokenPanType = null;
        omnichannelPaymentId = null;
        omnichannelMerchantId = null;
        ageToCheck = null;
        authCode = null;
        forcePosEntryModes = null;
        allowedAppList = null;
        isFinal = null;
    }

    /**
     * Shallow copy. The lists, the EnumSet and the TimeDate objects are shared with the source, so
     * a change made through one object to one of these collections is seen by both. A null
     * argument throws NullPointerException on the first field access.
     */
    public TransactionData(TransactionData transactionData) {
        this.dccAllowed = transactionData.dccAllowed;
        this.trxOriginalDate = transactionData.trxOriginalDate;
        this.ecrSeqCounter = transactionData.ecrSeqCounter;
        this.partialApprovalAllowed = transactionData.partialApprovalAllowed;
        this.transRef = transactionData.transRef;
        this.transSeq = transactionData.transSeq;
        this.cardRef = transactionData.cardRef;
        this.acqId = transactionData.acqId;
        this.acqTransRef = transactionData.acqTransRef;
        this.trmTransRef = transactionData.trmTransRef;
        this.tipAllowed = transactionData.tipAllowed;
        this.phoneAuthCode = transactionData.phoneAuthCode;
        this.language = transactionData.language;
        this.sixTrxRefNum = transactionData.sixTrxRefNum;
        this.saferpayAlias = transactionData.saferpayAlias;
        this.saferpayRecurring = transactionData.saferpayRecurring;
        this.multiCurrencyFlag = transactionData.multiCurrencyFlag;
        this.ngvMode = transactionData.ngvMode;
        this.ngvClearingDelay = transactionData.ngvClearingDelay;
        this.cvc2 = transactionData.cvc2;
        this.appExpirationDate = transactionData.appExpirationDate;
        this.installmentAllowed = transactionData.installmentAllowed;
        this.deferredAuthInd = transactionData.deferredAuthInd;
        this.transactionReason = transactionData.transactionReason;
        this.subTransactions = transactionData.subTransactions;
        this.allowedAccounts = transactionData.allowedAccounts;
        this.tokenPan = transactionData.tokenPan;
        this.tokenPanType = transactionData.tokenPanType;
        this.omnichannelPaymentId = transactionData.omnichannelPaymentId;
        this.omnichannelMerchantId = transactionData.omnichannelMerchantId;
        this.ageToCheck = transactionData.ageToCheck;
        this.authCode = transactionData.authCode;
        this.forcePosEntryModes = transactionData.forcePosEntryModes;
        this.allowedAppList = transactionData.allowedAppList;
        this.isFinal = transactionData.isFinal;
    }

    /**
     * @see TransactionData#setDccAllowed(Boolean)
     */
    public Boolean getDccAllowed() {
        return dccAllowed;
    }

    /**
     * Indicates if support for DCC (Dynamic Currency Conversion) shall be enabled. This
     * parameter overrides any default PT settings.
     *
     * <p>Optional input parameter for requestPayment and requestRefund.
     *
     * @param dccAllowed
     *            true: DCC allowed; false: DCC disabled; null: depending on PT setting
     * @see TimController#requestPayment(TransactionRequest)
     * @see TimController#requestRefund(TransactionRequest)
     */
    public void setDccAllowed(Boolean dccAllowed) {
        this.dccAllowed = dccAllowed;
    }

    /**
     * @see TransactionData#setTrxOriginalDate(TimeDate)
     */
    public TimeDate getTrxOriginalDate() {
        return trxOriginalDate;
    }

    /**
     * Defines the original date and time of the transaction to be processed. The day,
     * month, year, hour, minute, second setting represents local PT date and time. The
     * hundredth of second setting is not used. This parameter is only used for Offline
     * Force or Refund Force, for all other purposes it shall not be set.
     *
     * <p>Optional input parameter for requestPayment and requestRefund.
     *
     * @see TimController#requestPayment(TransactionRequest)
     * @see TimController#requestRefund(TransactionRequest)
     */
    public void setTrxOriginalDate(TimeDate trxOriginalDate) {
        this.trxOriginalDate = trxOriginalDate;
    }

    /**
     * @see TransactionData#setEcrSeqCounter(Long)
     */
    public Long getEcrSeqCounter() {
        return ecrSeqCounter;
    }

    /**
     * Allows the TIM client to provide a unique sequence counter for a transaction. TIM
     * does not perform any plausibility check but simply copies this counter into the
     * result of the transaction.
     *
     * <p>Optional input parameter for requestPayment and requestRefund.
     *
     * @see TimController#requestPayment(TransactionRequest)
     * @see TimController#requestRefund(TransactionRequest)
     */
    public void setEcrSeqCounter(Long ecrSeqCounter) {
        this.ecrSeqCounter = ecrSeqCounter;
    }

    /**
     * @see TransactionData#setPartialApprovalAllowed(Boolean)
     */
    public Boolean getPartialApprovalAllowed() {
        return partialApprovalAllowed;
    }

    /**
     * Indicates if support for partial approval shall be enabled, e.g. Partial Real-Time
     * Clearing for stored value products. If this parameter is set, it overrides any default
     * PT settings.
     *
     * <p>Optional input parameter for requestPayment and requestRefund.
     *
     * @param partialApprovalAllowed
     *            true: partial approval allowed; false: disabled; otherwise depending on PT
     *            setting
     * @see TimController#requestPayment(TransactionRequest)
     * @see TimController#requestRefund(TransactionRequest)
     */
    public void setPartialApprovalAllowed(Boolean partialApprovalAllowed) {
        this.partialApprovalAllowed = partialApprovalAllowed;
    }

    /**
     * @see TransactionData#setTransRef(Long)
     */
    public Long getTransRef() {
        return transRef;
    }

    /**
     * Allows the TIM client to provide a unique reference number for a transaction. For
     * card transactions this is the original system trace audit number (Data Element 11 of a
     * corresponding ISO 8583 message), for stored value products it is the transaction log number.
     *
     * <p>Optional input parameter for requestPayment and requestRefund.
     *
     * @see TimController#requestPayment(TransactionRequest)
     * @see TimController#requestRefund(TransactionRequest)
     */
    public void setTransRef(Long transRef) {
        this.transRef = transRef;
    }

    /**
     * @see TransactionData#setTransSeq(Long)
     */
    public Long getTransSeq() {
        return transSeq;
    }

    /**
     * For partial approval of cashback transactions, the transaction sequence number (original
     * sequence number) of the corresponding cash portion.
     *
     * <p>Optional input parameter for requestPayment and requestRefund.
     *
     * @see TimController#requestPayment(TransactionRequest)
     * @see TimController#requestRefund(TransactionRequest)
     */
    public void setTransSeq(Long transSeq) {
        this.transSeq = transSeq;
    }

    /**
     * @see TransactionData#setCardRef(String)
     */
    public String getCardRef() {
        return cardRef;
    }

    /**
     * Defines the identifying hash of the PAN and expiration date that was returned by
     * TransactionResponse.getCardRefResp() of a previous transaction.
     *
     * <p>Mandatory input parameter for refund transactions that reference an earlier payment
     * transaction of the same card type. Optional for payments, in order to identify the card.
     *
     * @see TimController#requestPayment(TransactionRequest)
     * @see TimController#requestRefund(TransactionRequest)
     */
    public void setCardRef(String cardRef) {
        this.cardRef = cardRef;
    }

    /**
     * @see TransactionData#setAcqId(Long)
     */
    public Long getAcqId() {
        return acqId;
    }

    /**
     * Allows the TIM client to provide the identification code of the acquirer. If omitted,
     * the acquirer will be set automatically by the acquirer selection process of TIM.
     *
     * <p>Optional input parameter for requestPayment and requestRefund.
     *
     * @see TimController#requestPayment(TransactionRequest)
     * @see TimController#requestRefund(TransactionRequest)
     */
    public void setAcqId(Long acqId) {
        this.acqId = acqId;
    }

    /**
     * @see TransactionData#setAcqTransRef(String)
     */
    public String getAcqTransRef() {
        return acqTransRef;
    }

    /**
     * Allows the TIM client to provide a unique reference identifying the original
     * transaction at the acquirer side, e.g. retrieval reference number in ISO 8583 message
     * (DE 37). This reference is only used for referenced transactions that double-post an
     * already booked or uncompleted transaction to the acquiring account, like cancellation,
     * completion, post-auth, or refund. For all other transactions, this parameter must not
     * be provided. For referenced payment transactions that are initiated without a card
     * swipe/insertion, the cardRef parameter must be provided. Otherwise it shall not be
     * provided.
     *
     * @param acqTransRef
     *            acquirer transaction reference
     * @see #setAcqTransRef(long, int)
     * @see TimController#requestPayment(TransactionRequest)
     * @see TimController#requestRefund(TransactionRequest)
     * @see #setCardRef(String)
     */
    public void setAcqTransRef(String acqTransRef) {
        this.acqTransRef = acqTransRef;
    }

    /**
     * Sets the acquirer transaction reference from its numeric parts. The resulting
     * reference is "01", followed by the reference zero-padded to 11 digits, followed by
     * the sequence number.
     *
     * @param ref reference number, must not be negative
     * @param seq sequence number, must not be negative
     * @throws IllegalArgumentException if ref or seq is negative
     *
     * @see TransactionData#setAcqTransRef(String)
     */
    public void setAcqTransRef(long ref, int seq) {
        // Rejects negatives before formatting. A negative value would otherwise put a minus sign
        // inside the reference.
        if ((ref < 0) || (seq < 0)) {
            throw new IllegalArgumentException();
        }
        // Example: ref 12345 and seq 7 give "01" + "00000012345" + "7" = "01000000123457". The 11
        // is a minimum width, so a ref with more than 11 digits is not cut. seq has no fixed
        // width, so the total length grows with the number of digits in seq.
        setAcqTransRef(String.format("01%011d%d", ref, seq));
    }

    /**
     * @see TransactionData#setTrmTransRef(String)
     */
    public String getTrmTransRef() {
        return trmTransRef;
    }

    /**
     * Allows the TIM client to provide a unique reference identifying the original
     * transaction at the terminal side, e.g. log number in case of a referenced stored value
     * transaction. This reference is only used for referenced transactions that double-post
     * an already booked or uncompleted transaction, like cancellation, completion, or
     * post-auth. For all other transactions, this parameter must not be provided.
     *
     * <p>Optional input parameter for requestPayment and requestRefund.
     *
     * @see TimController#requestPayment(TransactionRequest)
     * @see TimController#requestRefund(TransactionRequest)
     */
    public void setTrmTransRef(String trmTransRef) {
        this.trmTransRef = trmTransRef;
    }

    /**
     * @see TransactionData#setTipAllowed(Boolean)
     */
    public Boolean getTipAllowed() {
        return tipAllowed;
    }

    /**
     * Defines if support for a tip prompt within the transaction shall be enabled.
     * This parameter overrides any default PT settings.
     *
     * <p>Optional input parameter for a payment transaction.
     *
     * @param tipAllowed
     *            true: tipping allowed; false: disabled; otherwise depending on PT setting
     * @see TimController#requestPayment(TransactionRequest)
     */
    public void setTipAllowed(Boolean tipAllowed) {
        this.tipAllowed = tipAllowed;
    }

    /**
     * @see TransactionData#setPhoneAuthCode(String)
     */
    public String getPhoneAuthCode() {
        return phoneAuthCode;
    }

    /**
     * The authorization code for the call center authorization. It is required for a call
     * center transaction and shall not be used for other transactions.
     *
     * <p>Optional input parameter for requestPayment and requestRefund.
     *
     * @see TimController#requestPayment(TransactionRequest)
     * @see TimController#requestRefund(TransactionRequest)
     */
    public void setPhoneAuthCode(String phoneAuthCode) {
        this.phoneAuthCode = phoneAuthCode;
    }

    /**
     * @see TransactionData#setLanguage(java.lang.String)
     */
    public String getLanguage() {
        return language;
    }

    /**
     * This parameter overrides the default language setting in the PT for PT logs and
     * online messages. The language code follows ISO 639-1. The corresponding country
     * code according to ISO 3166-1 is not handled separately but has to be incorporated
     * in the language parameter.
     *
     * <p>Optional input parameter for requestPayment and requestRefund.
     *
     * <p>Example:
     * "en_US" -- US English
     * "de_CH" -- Swiss German
     * "pt_BR" -- Brazilian Portuguese
     *
     * @see TimController#requestPayment(TransactionRequest)
     * @see TimController#requestRefund(TransactionRequest)
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * @see TransactionData#setMultiCurrencyFlag(Boolean)
     */
    public Boolean getMultiCurrencyFlag() {
        return multiCurrencyFlag;
    }

    /**
     * When a PT terminal is part of a multi-currency cluster, more than one currency may
     * be supported by the transaction functions. Multi-currency often requires different card
     * profiles and/or key-sets, which will impact the availability of card brands and
     * applications. In addition, PT terminal logical numbers and terminal identification may
     * be changed. If a terminal is multi-currency capable and supports these extended functions
     * for a certain transaction, the application of the cluster controller TMS determines the
     * multi-currency mode. This parameter allows the TIM client to override this setting and
     * to enforce or prevent the multi-currency mode for a certain transaction.
     *
     * <p>Optional input parameter for requestPayment and requestRefund that is only applicable
     * for multi-currency capable PTs.
     *
     * @param multiCurrencyFlag
     *            If true, the multi-currency mode is enforced. If false,
     *            multi-currency mode is prevented for the transaction. If null, the settings
     *            from TMS are applied.
     * @see TimController#requestPayment(TransactionRequest)
     * @see TimController#requestRefund(TransactionRequest)
     */
    public void setMultiCurrencyFlag(Boolean multiCurrencyFlag) {
        this.multiCurrencyFlag = multiCurrencyFlag;
    }

    /**
     * @see TransactionData#setNGVMode(NgvMode)
     */
    public NgvMode getNGVMode() {
        return ngvMode;
    }

    /**
     * Defines how to handle a request for a full or half NGV (Net Gift Value) transaction with
     * split bill authorization / split bill clearing at the acquiring system. The parameter is
     * only used if ngvClearingDelay is not set.
     *
     * <p>Optional input parameter for requestPayment. Only relevant for NGV transactions requested
     * from a terminal with adequate clearing time capabilities.
     *
     * @param ngvMode desired value
     *
     * @see TransactionData#getNGVClearingDelay()
     * @see TransactionData#setNGVClearingDelay(int)
     * @see TimController#requestPayment(TransactionRequest)
     */
    public void setNGVMode(NgvMode ngvMode) {
        this.ngvMode = ngvMode;
    }

    /**
     * @see TransactionData#setNGVClearingDelay(int)
     */
    public int getNGVClearingDelay() {
        return ngvClearingDelay;
    }

    /**
     * Defines an individual delay for an NGV (Net Gift Value) transaction with split bill
     * authorization/split bill clearing. The specified delay overrides any configuration for this
     * option.
     *
     * <p>Optional input parameter for requestPayment. Only relevant for NGV transactions requested
     * from a terminal with adequate clearing time capabilities.
     *
     * @param ngvClearingDelay time delay in seconds (0 for clearing immediately)
     *
     * @see TimController#requestPayment(TransactionRequest)
     * @see TransactionData#setNGVMode(NgvMode)
     * @see TransactionData#getNGVClearingDelay()
     */
    public void setNGVClearingDelay(int ngvClearingDelay) {
        this.ngvClearingDelay = ngvClearingDelay;
    }

    /**
     * @see TransactionData#setSixTrxRefNum(long number,java.lang.String suffix)
     */
    public String getSixTrxRefNum() {
        return sixTrxRefNum;
    }

    /**
     * Transaction reference. The transaction reference consists of two parts and is
     * generated by the PT or the acquirer. The first part is the unique system trace audit number
     * (DE 11). The second part is a transaction type specific processing code (DE 3.1+DE 3.2).
     *
     * <p>Optional input parameter for requestPayment and requestRefund.
     *
     * @see TransactionData#setSixTrxRefNum(long, String)
     * @see TimController#requestPayment(TransactionRequest)
     * @see TimController#requestRefund(TransactionRequest)
     */
    public void setSixTrxRefNum(String sixTrxRefNum) {
        // Stored as given, with no format check and no prefix, unlike setSixTrxRefNum(long,
        // String).
        this.sixTrxRefNum = sixTrxRefNum;
    }

    /**
     * Builds the transaction reference from a number and a suffix. Numbers from 100000 to
     * 199999 get the prefix 1, all other numbers the prefix 2.
     *
     * @see TransactionData#getSixTrxRefNum()
     */
    public void setSixTrxRefNum(long number, String suffix) {
        // Both bounds are inclusive. Example: 123456 with suffix "ABC" gives "1:123456:1:ABC",
        // while 42 or 200000 take the prefix 2, e.g. "2:42:1:ABC". A null suffix is formatted as
        // the text "null", and a negative number such as -5 gives "2:-5:1:ABC".
        if ((number >= 100000) && (number <= 199999)) {
            sixTrxRefNum = String.format("1:%d:1:%s", number, suffix);
        }
        else {
            sixTrxRefNum = String.format("2:%d:1:%s", number, suffix);
        }
    }

    /**
     * @see TransactionData#setSaferpayAlias(String)
     */
    public String getSaferpayAlias() {
        return saferpayAlias;
    }

    /**
     * Saferpay alias (cannot be used together with payInternetThirdParty())
     *
     * <p>Used to initiate a Saferpay payment request:
     *
     * A transaction of a submitted card is only accepted if its data matches the data which is
     * stored for that alias. Else an error message "Alias does not match card" is displayed on
     * the PT. In addition to that the format of the alias is checked, and the PT displays an
     * error message if the alias doesn't match this requirements.
     *
     * Payment Transactions: Using the alias shortcut allows to skip the card presentation step at
     * the PT. The ECR application must not initiate card reading in conjunction with this
     * parameter!
     *
     * Refund Transactions: Any card that is presented later on of the same OmniChannel variant
     * which is used for linking the card will be booked to this Saferpay Alias account (equivalents
     * to an account refund).
     *
     * <p>Optional input parameter for requestPayment and requestRefund.
     *
     * @see TransactionData#getSaferpayAlias()
     * @see TimController#requestPayment(TransactionRequest)
     * @see TimController#requestRefund(TransactionRequest)
     */
    public void setSaferpayAlias(String saferpayAlias) {
        this.saferpayAlias = saferpayAlias;
    }

    /**
     * @see TransactionData#setSaferpayRecurring(boolean)
     */
    public boolean getSaferpayRecurring() {
        return saferpayRecurring;
    }

    /**
     * Saferpay recurring payment flag for shop-initiated recurring payments using Saferpay
     * encrypted PAN or Saferpay Alias. The purpose is to connect recurring payments with the
     * original payment transaction.
     *
     * <p>Optional input parameter for requestPayment and requestRefund.
     *
     * @see TimController#requestPayment(TransactionRequest)
     * @see TimController#requestRefund(TransactionRequest)
     */
    public void setSaferpayRecurring(boolean saferpayRecurring) {
        this.saferpayRecurring = saferpayRecurring;
    }

    /**
     * @see TransactionData#setCvc2(Long)
     */
    public Long getCvc2() {
        return cvc2;
    }

    /**
     * Allows the TIM client to provide the CVC2 number in order to trigger the plausibility test
     * by the APS. If omitted, no CVC2 number will be sent to the APS.
     *
     * <p>Optional input parameter for requestPayment and requestRefund.
     *
     * @see TimController#requestPayment(TransactionRequest)
     * @see TimController#requestRefund(TransactionRequest)
     */
    public void setCvc2(Long cvc2) {
        this.cvc2 = cvc2;
    }

    /**
     * @see TransactionData#setAppExpirationDate(TimeDate)
     */
    public TimeDate getAppExpirationDate() {
        return appExpirationDate;
    }

    /**
     * Used to trigger the use of an expired Alipay authorization code for a new transaction.
     *
     * <p>Optional input parameter for requestPayment and requestRefund.
     *
     * @see TimController#requestPayment(TransactionRequest)
     * @see TimController#requestRefund(TransactionRequest)
     */
    public void setAppExpirationDate(TimeDate appExpirationDate) {
      this.appExpirationDate = appExpirationDate;
    }

    /**
     * @see TransactionData#setInstallmentAllowed(Boolean)
     */
    public Boolean getInstallmentAllowed() {
        return installmentAllowed;
    }

    /**
     * Defines if support for installment payment shall be enabled. This parameter overrides any
     * default PT settings.
     *
     * <p>Optional input parameter for a card payment transaction.
     *
     * @param installmentAllowed
     *            true: installment payment allowed; false: disabled; otherwise depending
     *            on PT setting
     * @see TimController#requestPayment(TransactionRequest)
     */
    public void setInstallmentAllowed(Boolean installmentAllowed) {
        this.installmentAllowed = installmentAllowed;
    }

    /**
     * @see TransactionData#setDeferredAuthInd(Boolean)
     */
    public Boolean getDeferredAuthInd() {
        return deferredAuthInd;
    }

    /**
     * Relevant for stored value top up. Allows the TIM client to enforce a deferred authorization
     * for a stored value product that is loaded to a card. The decision if deferred authorization
     * is used depends on the PT and cluster configuration and the capabilities of the stored value
     * product. By setting this parameter deferred authorization is enforced. Valid authorization
     * info must be provided after completion of the transaction.
     *
     * <p>Optional input parameter for requestPayment that is only applicable for stored value
     *    terminal transactions.
     *
     * @param deferredAuthInd parameter indicating if the deferred authorization shall be enforced
     * @see TimController#requestPayment(TransactionRequest)
     */
    public void setDeferredAuthInd(Boolean deferredAuthInd) {
        this.deferredAuthInd = deferredAuthInd;
    }

    /**
     * @see TransactionData#setTransactionReason(TransactionReason)
     */
    public TransactionReason getTransactionReason() {
        return transactionReason;
    }

    /**
     * Enforces the specified payment reason for purpose of taxing.
     * If this parameter is not set, a default value is filled in by the acquirer.
     *
     * <p>Optional input parameter for a refund transaction.
     *
     * @param transactionReason specifying payment reason for taxing purpose
     * @see TimController#requestRefund(TransactionRequest)
     */
    public void setTransactionReason(TransactionReason transactionReason) {
        this.transactionReason = transactionReason;
    }

    /**
     * @see TransactionData#setSubTransactions(java.util.List)
     */
    public List<SubTransaction> getSubTransactions() {
        return subTransactions;
    }

    /**
     * This parameter allows issuing Split Tender card payment transactions.
     *
     * The list of sub-transactions is required in ascending order of the transaction sequence
     * number to indicate the processing order.
     *
     * <p>Optional input parameter for requestPayment.
     *
     * @param subTrx transactions agreed on in sequence
     *
     * @see SubTransaction
     * @see TimController#requestPayment(TransactionRequest)
     */
    public void setSubTransactions(List<SubTransaction> subTrx) {
        // Stores the caller's list itself, not a copy. Later changes to it by the caller show up
        // here and in any TransactionData copied from this one.
        subTransactions = subTrx;
    }

    /**
     * @see TransactionData#setAllowedAccounts(EnumSet)
     */
    public EnumSet<AllowedAccounts> getAllowedAccounts() {
        return allowedAccounts;
    }

    /**
     * This parameter is relevant for sub-transactions. It allows the TIM client
     * to list all payment accounts that are allowed to be used. If omitted, all
     * accounts can be chosen.
     *
     * <p>Optional input parameter for requestPayment and requestRefund that are
     * only applicable for clearing transactions with dedicated allowed accounts.
     *
     * @param allowedAccounts
     *      any number of the defined AllowedAccounts values or the complete
     *      List of all Accounts
     * @see AllowedAccounts
     * @see TimController#requestPayment(TransactionRequest)
     * @see TimController#requestRefund(TransactionRequest)
     */
    public void setAllowedAccounts(EnumSet<AllowedAccounts> allowedAccounts) {
        // Stores the caller's set itself, and copies made with the copy constructor share it.
        this.allowedAccounts = allowedAccounts;
    }


    /**
     * @see TransactionData#setTokenPan(String)
     */
    public String getTokenPan() {
        return tokenPan;
    }

    /**
     * This parameter is used to provide a Shop-Assigned-Token instead of a
     * Card/Credit Card payment.
     *
     * <p>Optional input parameter for a card payment transaction.
     *
     * @param tokenPan represents the token PAN
     * @see TimController#requestPayment(TransactionRequest)
     */
    public void setTokenPan(String tokenPan) {
        this.tokenPan = tokenPan;
    }

    /**
     * @see TransactionData#setTokenPanType(TokenPanType)
     */
    public TokenPanType getTokenPanType() {
        return tokenPanType;
    }

    /**
     * This parameter is used to set the token PAN type of the payment, to identify alternate
     * payment (APM).
     *
     * <p>Optional input parameter for a card payment transaction.
     *
     * @param tokenPanType represents the token PAN type
     * @see TimController#requestPayment(TransactionRequest)
     */
    public void setTokenPanType(TokenPanType tokenPanType) {
        this.tokenPanType = tokenPanType;
    }

    /**
     * @see TransactionData#setOmnichannelPaymentId(String)
     */
    public String getOmnichannelPaymentId() {
      return omnichannelPaymentId;
    }

    /**
     * This parameter is used to provide an Omni Channel Payment Identification ("Kundenzahlungs-ID")
     * for payment procedures supported by the PSP. In particular it contains the value of the
     * barcode of the Geschenkgutschein (gift voucher).
     *
     * <p>Optional input parameter for requestPayment and requestRefund.
     *
     * @param omnichannelPaymentId represents a customer payment identification
     * @see TimController#requestPayment(TransactionRequest)
     * @see TimController#requestRefund(TransactionRequest)
     */
    public void setOmnichannelPaymentId(String omnichannelPaymentId) {
      this.omnichannelPaymentId = omnichannelPaymentId;
    }

    /**
     * @see TransactionData#setOmnichannelMerchantId(String)
     */
    public String getOmnichannelMerchantId() {
        return omnichannelMerchantId;
    }

    /**
     * Only for Alipay transactions. Defines the sales system ID in an external APS
     * (automatically selected otherwise).
     *
     * <p>Optional input parameter for requestPayment and requestRefund.
     *
     * @param omnichannelMerchantId the sales system ID
     * @see #setAcqId(Long)
     * @see TimController#requestPayment(TransactionRequest)
     * @see TimController#requestRefund(TransactionRequest)
     */
    public void setOmnichannelMerchantId(String omnichannelMerchantId) {
        this.omnichannelMerchantId = omnichannelMerchantId;
    }

    /**
     * Sets the age to check for payments of age restricted goods.
     *
     * <p>Optional input parameter for a TimController.requestPayment().
     *
     * @param ageToCheck the required age of the person
     * @see TimController#requestPayment(TransactionRequest)
     */
    public void setAgeToCheck(Long ageToCheck) {
        this.ageToCheck = ageToCheck;
    }

    /**
     * @see TransactionData#setAgeToCheck(Long)
     */
    public Long getAgeToCheck() {
        return ageToCheck;
    }

    /**
     * Authorization code of a previous authorization, used to reference it.
     *
     * @param authCode the authorization code
     * @see #getAuthCode()
     * @see TimController#requestPayment(TransactionRequest)
     */
    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    /**
     * @see TransactionData#setAuthCode(String)
     */
    public String getAuthCode() {
        return authCode;
    }

    /**
     * Allows the TIM client to force the POS entry mode at the PT.
     *
     * <p>Optional input parameter for requestPayment and requestRefund.
     *
     * @param forcePosEntryModes specifying the POS-entry-mode to use
     * @see TimController#requestPayment(TransactionRequest)
     * @see TimController#requestRefund(TransactionRequest)
     */
    public void setForcePosEntryModes(Integer forcePosEntryModes) {
        this.forcePosEntryModes = forcePosEntryModes;
    }

    /**
     * @see TransactionData#setForcePosEntryModes(Integer)
     */
    public Integer getForcePosEntryModes() {
        return forcePosEntryModes;
    }

    /**
     * Allows the TIM client to define a list of applications that are allowed
     * for application selection during the transaction. If omitted, all
     * applications can be chosen.
     *
     * <p>Optional input parameter for requestPayment and requestRefund that are
     * only applicable for multiapp card transactions.</p>
     *
     * <p>The application IDs are represented as hex strings.</p>
     *
     * @param allowedAppList list of hex-coded application IDs
     *
     * @see TransactionData#getAllowedAppList()
     * @see TimController#requestPayment(TransactionRequest)
     * @see TimController#requestRefund(TransactionRequest)
     */
    public void setAllowedAppList(List<String> allowedAppList) {
        // Stores the caller's list itself, and copies made with the copy constructor share it.
        this.allowedAppList = allowedAppList;
    }

    /**
     * @see TransactionData#setAllowedAppList(List)
     */
    public List<String> getAllowedAppList() {
        return allowedAppList;
    }

    /**
     * Final Clearing of this transaction at referenced transaction is enforced.
     *
     * <p>Optional input parameter for requestPayment.</p>
     *
     * @param isFinal true: final clearing; false: no enforced setting
     *
     * @see TimController#requestPayment(TransactionRequest)
     */
    public void setIsFinal(Boolean isFinal) {
        this.isFinal = isFinal;
    }

    /**
     * @see TransactionData#setIsFinal(Boolean)
     */
    public Boolean getIsFinal() {
        return isFinal;
    }

    @Override
    public String toString() {
        // Unset boxed fields print as "null". Collection fields print through their own toString,
        // so the string is rebuilt from the current contents on each call.
        return getClass().getCanonicalName() + "(dccAllowed=" + dccAllowed
                + " trxOriginalDate=" + trxOriginalDate + " ecrSeqCounter=" + ecrSeqCounter
                + " partialApprovalAllowed=" + partialApprovalAllowed
                + " transRef=" + transRef
                + " transSeq=" + transSeq
                + " cardRef=" + cardRef
                + " acqId=" + acqId
                + " acqTransRef=" + acqTransRef
                + " trmTransRef=" + trmTransRef
                + " tipAllowed=" + tipAllowed
                + " phoneAuthCode=" + phoneAuthCode
                + " language=" + language
                + " multiCurrencyFlag=" + multiCurrencyFlag
                + " ngvMode=" + ngvMode
                + " ngvClearingDelay=" + ngvClearingDelay
                + " sixTrxRefNum=" + sixTrxRefNum
                + " saferpayAlias=" + saferpayAlias
                + " saferpayRecurring=" + saferpayRecurring
                + " cvc2=" + cvc2
                + " appExpirationDate=" + appExpirationDate
                + " installmentAllowed=" + installmentAllowed
                + " deferredAuthInd=" + deferredAuthInd
                + " transactionReason=" + transactionReason
                + " subTransactions=" + subTransactions
                + " allowedAccounts=" + allowedAccounts
                + " tokenPan=" + tokenPan
                + " tokenPanType=" + tokenPanType
                + " omnichannelPaymentId=" + omnichannelPaymentId
                + " omnichannelMerchantId=" + omnichannelMerchantId
                + " ageToCheck=" + ageToCheck
                + " authCode=" + authCode
                + " forcePosEntryModes=" + forcePosEntryModes
                + " allowedAppList=" + allowedAppList
                + " isFinal=" + isFinal
                + ")";
    }

    /**
     * Writes each field under its own key. A key here must stay identical to the one read in
     * TransactionData(TimSavedState), or the restore will not find the value.
     */
    public TimSavedState createSavedState() {

        TimSavedState result = new TimSavedState("transactionData");

        // Boxed values are passed as they are, null included. How a null is stored is up to
        // TimSavedState.
        result.addBoolean("dccAllowed", dccAllowed);
        // A nested date is added only when present, because calling createSavedState on null would
        // throw NullPointerException. When the entry is absent, the restore goes through
        // getSavedState with the same key.
        if (trxOriginalDate != null) {
            result.addSavedState(trxOriginalDate.createSavedState("trxOriginalDate"));
        }
        result.addLong("ecrSeqCounter", ecrSeqCounter);
        result.addBoolean("partialApprovalAllowed", partialApprovalAllowed);
        result.addLong("transRef", transRef);
        result.addLong("transSeq", transSeq);
        result.addString("cardRef", cardRef);
        result.addLong("acqId", acqId);
        result.addString("acqTransRef", acqTransRef);
        result.addString("trmTransRef", trmTransRef);
        result.addBoolean("tipAllowed", tipAllowed);
        result.addString("phoneAuthCode", phoneAuthCode);
        result.addString("language", language);
        result.addBoolean("multiCurrencyFlag", multiCurrencyFlag);
        result.addEnum("ngvMode", ngvMode);
        // Always written because the field is primitive. The restore falls back to 0, which
        // matches the no-arg constructor.
        result.addInteger("ngvClearingDelay", ngvClearingDelay);
        result.addString("sixTrxRefNum", sixTrxRefNum);
        result.addString("saferpayAlias", saferpayAlias);
        // The primitive is boxed for the call, so a value is always written, false included.
        result.addBoolean("saferpayRecurring", saferpayRecurring);
        result.addLong("cvc2", cvc2);
        if (appExpirationDate != null) {
            result.addSavedState(appExpirationDate.createSavedState("appExpirationDate"));
        }
        result.addBoolean("installmentAllowed", installmentAllowed);
        result.addBoolean("deferredAuthInd", deferredAuthInd);
        result.addEnum("transactionReason", transactionReason);
        // Each element becomes one child of a "subTransactions" node, in list order. This keeps
        // the ascending sequence order that setSubTransactions requires. A null element makes the
        // loop throw NullPointerException. An empty list still writes an empty node, whereas a
        // null list writes nothing.
        if (subTransactions != null) {
            TimSavedState timSavedState = new TimSavedState("subTransactions");
            for (SubTransaction subTransaction : subTransactions) {
                timSavedState.addSavedState(subTransaction.createSavedState());
            }
            result.addSavedState(timSavedState);
        }
        // Each allowed account becomes a true flag under its name in an "allowedAccounts" node.
        if (allowedAccounts != null) {
            TimSavedState timSavedState = new TimSavedState("allowedAccounts");
            for (AllowedAccounts allowedAccount : allowedAccounts) {
                timSavedState.addBoolean(allowedAccount.name(), true);
            }
            result.addSavedState(timSavedState);
        }
        result.addString("tokenPan", tokenPan);
        result.addEnum("tokenPanType", tokenPanType);
        result.addString("omnichannelPaymentId", omnichannelPaymentId);
        result.addString("omnichannelMerchantId", omnichannelMerchantId);
        result.addLong("ageToCheck", ageToCheck);
        result.addString("authCode", authCode);
        result.addInteger("forcePosEntryModes", forcePosEntryModes);
        // Each application ID becomes one "allowedApp" child of an "allowedAppList" node, in list
        // order.
        if (allowedAppList != null) {
            TimSavedState timSavedState = new TimSavedState("allowedAppList");
            for (String allowedApp : allowedAppList) {
                TimSavedState appState = new TimSavedState("allowedApp");
                appState.addString("aid", allowedApp);
                timSavedState.addSavedState(appState);
            }
            result.addSavedState(timSavedState);
        }
        // Passed as is, null included, even though the restore supplies a false fallback for this
        // key.
        result.addBoolean("isFinal", isFinal);

        return result;
    }

    /**
     * Rebuilds the fields from the keys written by createSavedState. Each key read here must match
     * the key used when saving.
     */
    public TransactionData(TimSavedState savedState) {
        // One loader instance serves both trxOriginalDate and appExpirationDate, since both are
        // restored as TimeDate.
        SavedStateLoader<TimeDate> timeDateLoader = new SavedStateLoader<TimeDate>() {
            @Override
            public TimeDate load(TimSavedState state) {
                return new TimeDate(state);
            }
        };

        dccAllowed = savedState.getBoolean("dccAllowed");
        trxOriginalDate = savedState.getSavedState("trxOriginalDate",
                timeDateLoader);
        ecrSeqCounter = savedState.getLong("ecrSeqCounter");
        partialApprovalAllowed = savedState.getBoolean("partialApprovalAllowed");
        transRef = savedState.getLong("transRef");
        transSeq = savedState.getLong("transSeq");
        cardRef = savedState.getString("cardRef");
        acqId = savedState.getLong("acqId");
        acqTransRef = savedState.getString("acqTransRef");
        trmTransRef = savedState.getString("trmTransRef");
        tipAllowed = savedState.getBoolean("tipAllowed");
        phoneAuthCode = savedState.getString("phoneAuthCode");
        language = savedState.getString("language");
        multiCurrencyFlag = savedState.getBoolean("multiCurrencyFlag");
        ngvMode = savedState.getEnum("ngvMode", NgvMode.class);
        // The 0 fallback matches the no-arg constructor, so a missing key gives the same value as
        // a fresh object.
        ngvClearingDelay = savedState.getInteger("ngvClearingDelay", 0);
        sixTrxRefNum = savedState.getString("sixTrxRefNum");
        saferpayAlias = savedState.getString("saferpayAlias");
        // The false fallback matches the Java default of the primitive field.
        saferpayRecurring = savedState.getBoolean("saferpayRecurring", false);
        cvc2 = savedState.getLong("cvc2");
        appExpirationDate = savedState.getSavedState("appExpirationDate",
                timeDateLoader);
        installmentAllowed = savedState.getBoolean("installmentAllowed");
        deferredAuthInd = savedState.getBoolean("deferredAuthInd");
        transactionReason = savedState.getEnum("transactionReason",
                            TransactionReason.class);
        // Children are read under the name "subTransaction", so this name must match the node name
        // each SubTransaction writes in createSavedState(). Children are taken in the order the
        // loader returns them, which is what carries the processing order.
        subTransactions = savedState.getSavedState("subTransactions",
                new SavedStateLoader<List<SubTransaction>>() {
                    @Override
                    public List<SubTransaction> load(TimSavedState state) {
                        return state.allSavedState("subTransaction",
                                new SavedStateLoader<SubTransaction>() {
                                    @Override
                                    public SubTransaction load(TimSavedState state) {
                                        return new SubTransaction(state);
                                    }
                                });
                    }
                });
        allowedAccounts = savedState.getSavedState("allowedAccounts",
                new SavedStateLoader<EnumSet<AllowedAccounts>>() {
                    @Override
                    public EnumSet<AllowedAccounts> load(TimSavedState state) {
                        EnumSet<AllowedAccounts> accounts = EnumSet.noneOf(AllowedAccounts.class);
                        for (AllowedAccounts allowedAccount : AllowedAccounts.values()) {
                            if (state.getBoolean(allowedAccount.name(), false)) {
                                accounts.add(allowedAccount);
                            }
                        }
                        return accounts;
                    }
                });
        tokenPan = savedState.getString("tokenPan");
        tokenPanType = savedState.getEnum("tokenPanType",
                                          TokenPanType.class);
        omnichannelPaymentId = savedState.getString("omnichannelPaymentId");
        omnichannelMerchantId = savedState.getString("omnichannelMerchantId");
        ageToCheck = savedState.getLong("ageToCheck");
        authCode = savedState.getString("authCode");
        forcePosEntryModes = savedState.getInteger("forcePosEntryModes");
        allowedAppList = savedState.getSavedState("allowedAppList",
                new SavedStateLoader<List<String>>() {
                    @Override
                    public List<String> load(TimSavedState state) {
                        return state.allSavedState("allowedApp",
                                new SavedStateLoader<String>() {
                                    @Override
                                    public String load(TimSavedState state) {
                                        return state.getString("aid");
                                    }
                                });
                    }
                });
        // Unlike the other Boolean fields, which are read without a fallback, isFinal passes false
        // as the fallback.
        isFinal = savedState.getBoolean("isFinal", false);
    }
}
