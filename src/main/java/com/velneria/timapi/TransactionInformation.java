/*
 * Carries the result details of one transaction. The constructor takes twenty-three values in a
 * fixed order and stores each one unchanged in a final field. Only posEntryMode, cvm,
 * merchantAction, timeStamp, acqTransRef and sixTrxRefNum have getters. The other values show up
 * only in toString. Nothing is checked or derived, so any of the object references may be null.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.Cvm;
import com.velneria.timapi.constants.MerchantAction;
import com.velneria.timapi.constants.PosEntryMode;

/**
 * How a transaction was carried out and the references that identify it.
 */
public class TransactionInformation {

	private final PosEntryMode posEntryMode;
	private final Cvm cvm;
	private final MerchantAction merchantAction;
	private final String authCode;
	private final TimeDate timeStamp;
	/**
	 * transRef and transSeq are boxed Longs, so null can stand for an absent value.
	 */
	private final Long transRef;
	private final Long transSeq;
	/**
	 * acqId is a primitive long, so unlike the Long fields it can never be null.
	 */
	private final long acqId;
	private final String cardRef;
	private final String trmTransRef;
	private final String acqTransRef;
	private final String sixTrxRefNum;
	private final String signatureData;
	private final String clientIdentifier;
	private final String omnichannelPaymentId;
	private final String panHash;
	private final String tokenPan;
	/**
	 * Boxed like transRef, so it may be null.
	 */
	private final Long ecrSeqCounter;
	private final String issuerInfo;
	private final String installmentInfo;
	private final String cardholderText;
	private final String merchantText;
	private final String additionalInfo;

	/**
	 * Long runs of String parameters sit side by side, from cardRef to tokenPan and from
	 * issuerInfo to additionalInfo. The compiler cannot catch two of them swapped, so callers must
	 * pass them exactly in field order.
	 */
	public TransactionInformation(PosEntryMode posEntryMode, Cvm cvm, MerchantAction merchantAction, String authCode,
			TimeDate timeStamp, Long transRef, Long transSeq, long acqId, String cardRef, String trmTransRef,
			String acqTransRef, String sixTrxRefNum, String signatureData, String clientIdentifier,
			String omnichannelPaymentId, String panHash, String tokenPan, Long ecrSeqCounter, String issuerInfo,
			String installmentInfo, String cardholderText, String merchantText, String additionalInfo) {
		this.posEntryMode = posEntryMode;
		this.cvm = cvm;
		this.merchantAction = merchantAction;
		this.authCode = authCode;
		this.timeStamp = timeStamp;
		this.transRef = transRef;
		this.transSeq = transSeq;
		this.acqId = acqId;
		this.cardRef = cardRef;
		this.trmTransRef = trmTransRef;
		this.acqTransRef = acqTransRef;
		this.sixTrxRefNum = sixTrxRefNum;
		this.signatureData = signatureData;
		this.clientIdentifier = clientIdentifier;
		this.omnichannelPaymentId = omnichannelPaymentId;
		this.panHash = panHash;
		this.tokenPan = tokenPan;
		this.ecrSeqCounter = ecrSeqCounter;
		this.issuerInfo = issuerInfo;
		this.installmentInfo = installmentInfo;
		this.cardholderText = cardholderText;
		this.merchantText = merchantText;
		this.additionalInfo = additionalInfo;
	}

	public PosEntryMode getPosEntryMode() {
		return posEntryMode;
	}

	public Cvm getCvm() {
		return cvm;
	}

	public MerchantAction getMerchantAction() {
		return merchantAction;
	}

	public TimeDate getTimeStamp() {
		return timeStamp;
	}

	public String getAcqTransRef() {
		return acqTransRef;
	}

	public String getSixTrxRefNum() {
		return sixTrxRefNum;
	}

	@Override
	public String toString() {
		// getCanonicalName gives the package-qualified name, so output starts like
		// "com.velneria.timapi.TransactionInformation(posEntryMode=CHIP cvm=PIN ...". Each field
		// prints through string concatenation: nulls appear as "null", and timeStamp appears
		// through TimeDate.toString, e.g. "2024-01-31 09:05:07".
		return getClass().getCanonicalName() + "(posEntryMode=" + posEntryMode + " cvm=" + cvm
				+ " merchantAction=" + merchantAction + " authCode=" + authCode + " timeStamp=" + timeStamp
				+ " transRef=" + transRef + " transSeq=" + transSeq + " acqId=" + acqId + " cardRef=" + cardRef
				+ " trmTransRef=" + trmTransRef + " acqTransRef=" + acqTransRef + " sixTrxRefNum=" + sixTrxRefNum
				+ " signatureData=" + signatureData + " clientIdentifier=" + clientIdentifier
				+ " omnichannelPaymentId=" + omnichannelPaymentId + " panHash=" + panHash + " tokenPan=" + tokenPan
				+ " ecrSeqCounter=" + ecrSeqCounter + " issuerInfo=" + issuerInfo + " installmentInfo=" + installmentInfo
				+ " cardholderText=" + cardholderText + " merchantText=" + merchantText
				+ " additionalInfo=" + additionalInfo + ")";
	}
}
