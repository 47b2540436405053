/*
 * Resolves display keys to fixed texts from one table built when the class loads. The overload
 * taking a terminal reduces it to a language and delegates to the overload taking a language,
 * which does the single map lookup. For a non-null key the result is never null, so callers can
 * print it without a check.
 */
package com.velneria.timapi.internal;

import com.velneria.timapi.Terminal;

import java.util.HashMap;
import java.util.Map;

/**
 * Receipt labels and transaction type names by key. Only English texts exist, so every language
 * gets them; an unknown key is returned as it is.
 */
public class InternalTranslations {

	/**
	 * Written only in the static block below and only read afterwards; a key put twice would keep
	 * the later text, since HashMap.put replaces the earlier one.
	 */
	private static final Map<String, String> ENGLISH = new HashMap<String, String>();

	static {
		// Transaction type names, keyed "trxType" plus the type in camel case; PURCHASE, CREDIT,
		// REVERSAL, GIRO and CASH_ADVANCE of TransactionType each have such a key here.
		ENGLISH.put("trxTypeAccountVerification", "Account verification");
		ENGLISH.put("trxTypeActivateCard", "Activate card");
		ENGLISH.put("trxTypeAdjustReservation", "Adjust reservation");
		ENGLISH.put("trxTypeAuthorizeCredit", "Authorize credit");
		ENGLISH.put("trxTypeAuthorizeDeposit", "Authorize deposit");
		ENGLISH.put("trxTypeBalanceInquiry", "Balance inquiry");
		ENGLISH.put("trxTypeCancelReservation", "Cancel reservation");
		ENGLISH.put("trxTypeCashAdvance", "Cash advance");
		ENGLISH.put("trxTypeClientIdRequest", "Client ID request");
		ENGLISH.put("trxTypeCombined", "Combined");
		ENGLISH.put("trxTypeConfirmReservation", "Confirm reservation");
		ENGLISH.put("trxTypeCredit", "Credit");
		ENGLISH.put("trxTypeFinalizePurchase", "Finalize purchase");
		ENGLISH.put("trxTypeFunding", "Funding");
		ENGLISH.put("trxTypeGiro", "Giro");
		ENGLISH.put("trxTypeLoad", "Load");
		ENGLISH.put("trxTypePreAuthorization", "Pre-authorization");
		ENGLISH.put("trxTypePurchase", "Purchase");
		ENGLISH.put("trxTypePurchaseForcedAcceptance", "Purchase forced acceptance");
		ENGLISH.put("trxTypePurchaseMailOrdered", "Purchase mail ordered");
		ENGLISH.put("trxTypePurchasePhoneAuthorized", "Purchase phone authorized");
		ENGLISH.put("trxTypePurchasePhoneOrdered", "Purchase phone ordered");
		ENGLISH.put("trxTypePurchaseReservation", "Purchase reservation");
		ENGLISH.put("trxTypePurchaseWithCashback", "Purchase with cashback");
		ENGLISH.put("trxTypeRefunding", "Refunding");
		ENGLISH.put("trxTypeReservation", "Reservation");
		ENGLISH.put("trxTypeReversal", "Reversal");
		ENGLISH.put("trxTypeUnload", "Unload");
		// Receipt labels, keyed "rec" plus a short field name; a misspelt key is printed back as
		// it is, e.g. "recTip" comes out as "recTip" because only "recAmountTip" gives "Tip".
		ENGLISH.put("recAccountNumber", "Account no.");
		ENGLISH.put("recAccountType", "Account type");
		ENGLISH.put("recAcqId", "Acq. ID");
		ENGLISH.put("recActId", "Act. ID");
		ENGLISH.put("recAid", "AID");
		ENGLISH.put("recAmountAvailable", "Available amount");
		ENGLISH.put("recAmountCashback", "Cashback");
		ENGLISH.put("recAmountDue", "Amount due");
		ENGLISH.put("recAmountEft", "Amount EFT");
		ENGLISH.put("recAmountIncrease", "Increase");
		ENGLISH.put("recAmountInstallmentTotal", "Total installments");
		ENGLISH.put("recAmountTip", "Tip");
		ENGLISH.put("recAmountTotal", "Total");
		ENGLISH.put("recApproved", "Approved");
		ENGLISH.put("recAttEcrIdSeq", "Att./ECR ID/Seq.");
		ENGLISH.put("recAttendantId", "Attendant ID");
		ENGLISH.put("recAuthCode", "Auth. code");
		ENGLISH.put("recBalanceExpDate", "Balance expires");
		ENGLISH.put("recCard", "Card");
		ENGLISH.put("recCardholder", "Cardholder");
		ENGLISH.put("recCdgm", "CDGM");
		ENGLISH.put("recContactless", "Contactless");
		ENGLISH.put("recCreditorId", "Creditor ID");
		ENGLISH.put("recEcrId", "ECR ID");
		ENGLISH.put("recEcrSeqCounter", "ECR seq.");
		ENGLISH.put("recEftRefNo", "EFT ref. no.");
		ENGLISH.put("recEmvData", "EMV data");
		ENGLISH.put("recEp2TrmId", "EP2 Trm ID");
		ENGLISH.put("recEpf", "EPF");
		ENGLISH.put("recExp", "Exp.");
		ENGLISH.put("recExpirationDate", "Expiration date");
		ENGLISH.put("recIban", "IBAN");
		ENGLISH.put("recInstallmentFee", "Installment fee");
		ENGLISH.put("recInstallmentFirst", "First installment");
		ENGLISH.put("recInstallmentInterest", "Interest");
		ENGLISH.put("recInstallmentOne", "Installment");
		ENGLISH.put("recInstallmentPayment", "Installment payment");
		ENGLISH.put("recLast4DigitsOfPan", "Last 4 digits");
		ENGLISH.put("recLocalCurr", "Local currency");
		ENGLISH.put("recMandateId", "Mandate ID");
		ENGLISH.put("recMarkupDcc", "Markup");
		ENGLISH.put("recMarkupDccRegulated", "Markup on ECB rate");
		ENGLISH.put("recMerchant", "Merchant");
		ENGLISH.put("recMerchantSignature", "Merchant signature");
		ENGLISH.put("recNoInstallments", "No. of installments");
		ENGLISH.put("recOffline", "Offline");
		ENGLISH.put("recOnline", "Online");
		ENGLISH.put("recOriginalTransRef", "Original trx ref.");
		ENGLISH.put("recPartialApproval", "Partial approval");
		ENGLISH.put("recPfaEvtSeqCnt", "PFA event seq.");
		ENGLISH.put("recPreAuthorizationExpDate", "Pre-auth. expires");
		ENGLISH.put("recProduct", "Product");
		ENGLISH.put("recRate", "Rate");
		ENGLISH.put("recResExpDate", "Reservation expires");
		ENGLISH.put("recRevSeqCnt", "Rev. seq.");
		// Key and text differ in wording here, so lookups must use "recSaldo", not the label.
		ENGLISH.put("recSaldo", "Balance");
		ENGLISH.put("recSeqAut", "Seq./Auth.");
		ENGLISH.put("recSeqRefAut", "Seq./Ref./Auth.");
		ENGLISH.put("recShortBankCode", "Bank code");
		ENGLISH.put("recSignature", "Signature");
		ENGLISH.put("recSurchargeAmount", "Surcharge");
		ENGLISH.put("recTotalEft", "Total EFT");
		ENGLISH.put("recTotalRes", "Total reservation");
		ENGLISH.put("recTraceNumber", "Trace no.");
		ENGLISH.put("recTransactionAmount", "Transaction amount");
		ENGLISH.put("recTrmActId", "Trm/Act ID");
		ENGLISH.put("recTrmId", "Trm ID");
		ENGLISH.put("recTrxOK", "Transaction OK");
		ENGLISH.put("recTrxRefNo", "Trx ref. no.");
		ENGLISH.put("recTrxSeqCnt", "Trx seq. cnt");
		ENGLISH.put("recUserId", "User ID");
		ENGLISH.put("recValidUntil", "Valid until");
		ENGLISH.put("recVerifiedByDevice", "Verified by device");
	}

	/**
	 * Private, so the class holds only static lookups and is never instantiated.
	 */
	private InternalTranslations() {
	}

	/** The text in the language of the terminal's config data. */
	public static String getString(String key, Terminal terminal) {
		// A null terminal, or one without config data, yields a null language, which the lookup
		// below handles like any other language.
		return getString(key, terminal != null && terminal.getConfigData() != null ? terminal.getConfigData().getLanguage() : null);
	}

	/** The text in the given language (an IETF tag such as "en"; null or empty means English). */
	public static String getString(String key, String language) {
		// The language argument is not consulted: getString("recTrmId", "de") and
		// getString("recTrmId", null) both give "Trm ID".
		String text = ENGLISH.get(key);
		// A null key finds no entry and so comes back as null.
		return text != null ? text : key;
	}
}
