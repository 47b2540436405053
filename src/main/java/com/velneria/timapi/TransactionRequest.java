package com.velneria.timapi;

import com.velneria.timapi.constants.CustomerDataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TransactionRequest defines the parameters of a transaction request for
 * TimController.requestPayment() or TimController.requestRefund().
 */
public class TransactionRequest {

	/**
	 * Single-valued fields start as null for "not set". The collection fields start as empty
	 * containers, so callers can add to them through the getters without a null check.
	 */
	private Long userId = null;
	private Amount amount = null;
	private TransactionData transactionData = null;
	private List<MerchantOption> merchantOptions = new ArrayList<MerchantOption>();
	private Map<CustomerDataType, String> customerData =
	    new HashMap<CustomerDataType, String>();
	private AccessibilityOptionList accessibilityOptionList = null;
	private Map<Long, String> additionalInfo = new HashMap<Long, String>();
	private Basket basket = null;
	private AmountDiscount amountDiscount = null;
	private Amount amountTip = null;
	private Amount amountOther = null;
	private Boolean retainCard = null;
	private List<LoyaltyCoupon> loyaltyCouponList = new ArrayList<LoyaltyCoupon>();

    /**
     * Leaves every field at its initializer: nulls for single values and empty collections.
     */
    public TransactionRequest() {}

	/**
	 * The collections are copied into new containers, but their elements are shared.
	 * transactionData and basket get their own copies. userId, amount, amountDiscount, amountTip,
	 * amountOther and retainCard are shared references.
	 */
	public TransactionRequest(TransactionRequest transactionRequest) {
	    this.userId = transactionRequest.userId;
	    this.amount = transactionRequest.amount;
	    if (transactionRequest.transactionData != null) {
	        this.transactionData =
	            new TransactionData(transactionRequest.transactionData);
	    }
	    // The source collections must not be null here. new ArrayList and new HashMap throw
	    // NullPointerException on null, which occurs after a setter was called with null.
	    this.merchantOptions = new ArrayList<MerchantOption>(
	        transactionRequest.merchantOptions);
	    this.customerData = new HashMap<CustomerDataType, String>(
	        transactionRequest.customerData);
	    // Called without the null check used for transactionData and basket, so a null
	    // accessibilityOptionList is handed to the AccessibilityOptionList copy constructor as is.
	    this.accessibilityOptionList = new AccessibilityOptionList(
	        transactionRequest.accessibilityOptionList);
	    this.amountDiscount = transactionRequest.amountDiscount;
	    this.amountTip = transactionRequest.amountTip;
	    if (transactionRequest.basket != null) {
	        this.basket = new Basket(transactionRequest.basket);
	    }
	    this.additionalInfo = new HashMap<Long, String>(
	        transactionRequest.additionalInfo);
	    this.amountOther = transactionRequest.amountOther;
	    this.retainCard = transactionRequest.retainCard;
	    this.loyaltyCouponList = new ArrayList<LoyaltyCoupon>(
	        transactionRequest.loyaltyCouponList);
	}

    /**
     * @see TransactionRequest#setUserId(Long)
     */
    public Long getUserId() {
        return userId;
    }

    /**
     * ID of transaction in the user context. Individual mappings can be defined in .ini file.
     * If not required, the name of the requested transaction can be used in .ini file.
     *
     * <p>Mandatory input parameter for a TimController.requestPayment() and requestRefund().
     *
     * @see TimController#requestPayment(TransactionRequest)
     * @see TimController#requestRefund(TransactionRequest)
     */
    public void setUserId(Long userID) {
        this.userId = userID;
    }

    /**
     * @see TransactionRequest#setAmount(Amount)
     */
    public Amount getAmount() {
        return amount;
    }

    /**
     * Specified amount and currency for the transaction.
     *
     * <p>Mandatory input parameter for a TimController.requestRefund() and optional for a payment.
     *
     * @param amount specifying value and currency
     *
     * @see TimController#requestPayment(TransactionRequest)
     * @see TimController#requestRefund(TransactionRequest)
     */
    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    /**
     * @see TransactionRequest#setTransactionData(TransactionData)
     */
    public TransactionData getTransactionData() {
        return transactionData;
    }

    /**
     * see {@link TransactionData}
     * Optional input parameter for a TimController.requestPayment() and requestRefund().
     *
     * @see TimController#requestPayment(TransactionRequest)
     * @see TimController#requestRefund(TransactionRequest)
     */
    public void setTransactionData(TransactionData transactionData) {
        this.transactionData = transactionData;
    }

    /**
     * @see TransactionRequest#setMerchantOptions(List)
     */
    public List<MerchantOption> getMerchantOptions() {
        // Returns the live list, so options added through it become part of this request.
        return merchantOptions;
    }

    /**
     * A merchant option is a dynamic key to be used in case the merchant account
     * has some sub-categories which decides a certain behavior (e.g. discount group).
     * If the PT supports a corresponding merchant setting, it will be shown in the
     * configuration menu with this key and the entered value shall be included in the
     * transaction request.
     *
     * <p>This parameter shall only be used when required. Optional input parameter
     * for a TimController.requestPayment() and requestRefund().
     *
     * @see MerchantOption
     * @see TimController#requestPayment(TransactionRequest)
     * @see TimController#requestRefund(TransactionRequest)
     */
    public void setMerchantOptions(List<MerchantOption> merchOpts) {
        // Stores the caller's list itself. Passing null here makes the copy constructor throw
        // NullPointerException.
        merchantOptions = merchOpts;
    }


    /**
     * @see TransactionRequest#setCustomerData(Map)
     */
    public Map<CustomerDataType, String>getCustomerData() {
        // Returns the live map, so entries put through it become part of this request.
        return customerData;
    }

    /**
     * Transaction specific customer data like loyalty card or code. If the APS supports turnover-based
     * bonus scheme, the customer data might also allow calculating the right discount for the
     * customer.
     *
     * <p>Optional input parameter for a TimController.requestPayment().
     *
     * @see TimController#requestPayment(TransactionRequest)
     * @see TransactionRequest#getCustomerData()
     */
    public void setCustomerData(Map<CustomerDataType, String> customData) {
        // Stores the caller's map itself. Passing null here makes the copy constructor throw
        // NullPointerException.
        this.customerData = customData;
    }

	/**
     * @see TransactionRequest#setAccessibilityOptionList(AccessibilityOptionList)
     */
    public AccessibilityOptionList getAccessibilityOptionList() {
    	return accessibilityOptionList;
    }

    /**
	 * Defines accessibility options of the PT.
	 *
	 * <p>Optional input parameter for a TimController.requestPayment() and requestRefund().
	 *
	 * @see AccessibilityOptionList
	 * @see TimController#requestPayment(TransactionRequest)
     * @see TimController#requestRefund(TransactionRequest)
	 */
    public void setAccessibilityOptionList(AccessibilityOptionList accessibilityOptList) {
        accessibilityOptionList = accessibilityOptList;
    }


    /**
     * @see TransactionRequest#setAdditionalInfo(Map)
     */
    public Map<Long, String> getAdditionalInfo() {
        // Returns the live map, keyed by value-ID.
        return additionalInfo;
    }

    /**
     * Contains optional entry-values to let the PT controlling custom features of the PT
     * according to a specific OEM business model agreement.
     *
     * <p>It shall contain dedicated values structured in the value-ID + value format.
     *
     * <p>Optional input parameter for a TimController.requestPayment() and requestRefund().
     *
     * @param additionalInfo values by value-ID
     * @see TimController#requestPayment(TransactionRequest)
     * @see TimController#requestRefund(TransactionRequest)
     */
    public void setAdditionalInfo(Map<Long, String> additionalInfo) {
        // Stores the caller's map itself. Passing null here makes the copy constructor throw
        // NullPointerException.
        this.additionalInfo = additionalInfo;
    }

    /**
     * @see TransactionRequest#setBasket(Basket)
     */
    public Basket getBasket() {
        return basket;
    }

    /**
     * Provides hierarchical Basket structure.
     * The inner total amount reported in the basket defines the basket amount, whereas the
     * specified payment amount defines the mandatory payment amount. Both might match or
     * differ.
     *
     * <p>Optional input parameter for a TimController.requestPayment().
     *
     * @param basket the basket of the transaction
     * @see Basket
     * @see TimController#requestPayment(TransactionRequest)
     */
    public void setBasket(Basket basket) {
        this.basket = basket;
    }


    /**
     * @see TransactionRequest#setAmountDiscount(AmountDiscount)
     */
    public AmountDiscount getAmountDiscount() {
        return amountDiscount;
    }

    /**
     * The originally intended categorized discount (fix or variable) to be granted to the
     * card holder in case of data entry at the ECR.
     *
     * <p>Optional input parameter for a TimController.requestPayment().
     *
     * @param amountDiscount the discount
     * @see AmountDiscount
     * @see TimController#requestPayment(TransactionRequest)
     */
    public void setAmountDiscount(AmountDiscount amountDiscount) {
        this.amountDiscount = amountDiscount;
    }

    /**
     * @see TransactionRequest#setAmountTip(Amount)
     */
    public Amount getAmountTip() {
        return amountTip;
    }

    /**
     * Allows the TIM client to provide a tip amount to the PT for transaction.
     *
     * <p>Optional input parameter for requestPayment and requestRefund.
     *
     * @param amountTip the tip amount
     * @see TimController#requestPayment(TransactionRequest)
     * @see TimController#requestRefund(TransactionRequest)
     */
    public void setAmountTip(Amount amountTip) {
        this.amountTip = amountTip;
    }

    /**
     * Same as {@link TransactionRequest#getAmountTip()}.
     *
     * @see TransactionRequest#setTipAmount(Amount)
     */
    public Amount getTipAmount() {
        // Alias of getAmountTip. Both read the same field.
        return amountTip;
    }


    /**
     * Same as {@link TransactionRequest#setAmountTip(Amount)}.
     *
     * @param amountTip the tip amount
     * @see TimController#requestPayment(TransactionRequest)
     * @see TimController#requestRefund(TransactionRequest)
     */
    public void setTipAmount(Amount amountTip) {
        // Alias of setAmountTip. Writing through either one replaces the same field.
        this.amountTip = amountTip;
    }


    /**
     * @see TransactionRequest#setAmountOther(Amount)
     */
    public Amount getAmountOther() {
        return amountOther;
    }

    /**
     * Other amount of the transaction.
     * A tip can be given by {@link TransactionRequest#setAmountTip(Amount)}
     *
     * @param amountOther the other amount
     * @see TimController#requestPayment(TransactionRequest)
     */
    public void setAmountOther(Amount amountOther) {
        this.amountOther = amountOther;
    }


    /**
     * @see TransactionRequest#setRetainCard(Boolean)
     */
    public Boolean getRetainCard() {
        return retainCard;
    }

    /**
     * Defines if the card shall remain in the terminal after the transaction. Parameter settings
     * overrule the default PT setting if provided.
     *
     * <p>Optional input parameter for a TimController.requestPayment() and requestRefund().
     *
     * @see TimController#requestPayment(TransactionRequest)
     * @see TimController#requestRefund(TransactionRequest)
     */
    public void setRetainCard(Boolean retainCard) {
        this.retainCard = retainCard;
    }

    /**
     * @see TransactionRequest#setLoyaltyCouponList(List)
     */
    public List<LoyaltyCoupon> getLoyaltyCouponList() {
        // Returns the live list, so coupons added through it become part of this request.
        return loyaltyCouponList;
    }

    /**
     * If Saferpay loyalty services are enabled on a Saferpay alias and a corresponding card,
     * applicable coupons (and bonus vouchers) are linked to that alias and displayed on the
     * PT or POS display. These coupons can be confirmed and allocated using that
     * parameter.
     *
     * <p>Optional input parameter for requestPayment or requestRefund. Only relevant for
     * alias transactions in combination with Saferpay loyalty services.
     *
     * @param loyCpnList the coupons to confirm
     * @see LoyaltyCoupon
     * @see TimController#requestPayment(TransactionRequest)
     * @see TimController#requestRefund(TransactionRequest)
     */
    public void setLoyaltyCouponList(List<LoyaltyCoupon> loyCpnList) {
        // Stores the caller's list itself. Passing null here makes the copy constructor throw
        // NullPointerException.
        this.loyaltyCouponList = loyCpnList;
    }

    @Override
    public String toString() {
        return getClass().getCanonicalName() + "("
                + "userId=" + userId
                + " amount=" + amount
                + " transactionData=" + transactionData
                + " merchantOptions=" + merchantOptions
                + " customerData=" + customerData
                + " accessibilityOptionList=" + accessibilityOptionList
                + " additionalInfo=" + additionalInfo
                + " basket=" + basket
                + " amountDiscount=" + amountDiscount
                + " amountTip=" + amountTip
                + " amountOther=" + amountOther
                + " retainCard=" + retainCard
                + " loyaltyCouponList=" + loyaltyCouponList
                + ")";
    }
}
