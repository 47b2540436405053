/*
 * Carries the card details of one transaction in final fields set once by a single constructor:
 * entry mode, application and account identifiers, encrypted and printable card numbers, dates,
 * brand and tender names, languages, track data, country codes, bank fields, tokens and a few
 * more. Only eight of the twenty-nine fields have getters, and toString is the one place that
 * reads all of them. Nothing is checked or copied on the way in, so each field holds exactly the
 * argument passed, null included.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.PosEntryMode;

import java.util.List;
import java.util.Map;

/**
 * Data of the card used in a transaction.
 */
public class CardData {

	/**
	 * The fields are declared in the same order as the constructor parameters and the toString
	 * output, so a changed field can be traced through all three in step.
	 */
	private final PosEntryMode posEntryMode;
	private final String aid;
	private final String accountNumber;
	private final String cardNumberEnc;
	private final String cardNumberPrintable;
	private final String cardNumberPrintableCardholder;
	private final String cardRef;
	/**
	 * This is the only primitive field, so unlike every other field here it can never be null.
	 */
	private final int cardSeqNumber;
	private final TimeDate cardExpiryDate;
	private final String brandName;
	private final String tenderName;
	/**
	 * The list and map are kept as the caller's own objects, so changes the caller makes to them
	 * later show through here and in toString.
	 */
	private final List<String> languages;
	private final Map<String, String> cardTrackData;
	private final String cardProductType;
	private final Integer cardCountryCode;
	private final Integer terminalCountryCode;
	private final String cardholderName;
	private final String iban;
	private final String shortBankCode;
	private final String accountType;
	private final String paymentAccountReference;
	private final String panHash;
	private final String tokenPan;
	private final String processingDisposition;
	private final String loyaltyNumber;
	private final String uid;
	private final TimeDate cardEffectiveDate;
	private final String issuerName;
	private final String cardTechnology;

	/**
	 * The constructor takes twenty-nine positional parameters, most of them String, so two swapped
	 * String arguments still compile and only show up as wrong values.
	 */
	public CardData(PosEntryMode posEntryMode, String aid, String accountNumber, String cardNumberEnc,
			String cardNumberPrintable, String cardNumberPrintableCardholder, String cardRef, int cardSeqNumber,
			TimeDate cardExpiryDate, String brandName, String tenderName, List<String> languages,
			Map<String, String> cardTrackData, String cardProductType, Integer cardCountryCode,
			Integer terminalCountryCode, String cardholderName, String iban, String shortBankCode, String accountType,
			String paymentAccountReference, String panHash, String tokenPan, String processingDisposition,
			String loyaltyNumber, String uid, TimeDate cardEffectiveDate, String issuerName, String cardTechnology) {
		this.posEntryMode = posEntryMode;
		this.aid = aid;
		this.accountNumber = accountNumber;
		this.cardNumberEnc = cardNumberEnc;
		this.cardNumberPrintable = cardNumberPrintable;
		this.cardNumberPrintableCardholder = cardNumberPrintableCardholder;
		this.cardRef = cardRef;
		this.cardSeqNumber = cardSeqNumber;
		this.cardExpiryDate = cardExpiryDate;
		this.brandName = brandName;
		this.tenderName = tenderName;
		this.languages = languages;
		this.cardTrackData = cardTrackData;
		this.cardProductType = cardProductType;
		this.cardCountryCode = cardCountryCode;
		this.terminalCountryCode = terminalCountryCode;
		this.cardholderName = cardholderName;
		this.iban = iban;
		this.shortBankCode = shortBankCode;
		this.accountType = accountType;
		this.paymentAccountReference = paymentAccountReference;
		this.panHash = panHash;
		this.tokenPan = tokenPan;
		this.processingDisposition = processingDisposition;
		this.loyaltyNumber = loyaltyNumber;
		this.uid = uid;
		this.cardEffectiveDate = cardEffectiveDate;
		this.issuerName = issuerName;
		this.cardTechnology = cardTechnology;
	}

	public PosEntryMode getPosEntryMode() {
		return posEntryMode;
	}

	/**
	 * Both printable card numbers are fields separate from cardNumberEnc and accountNumber, and
	 * each is returned exactly as stored.
	 */
	public String getCardNumberPrintable() {
		return cardNumberPrintable;
	}

	public String getCardNumberPrintableCardholder() {
		return cardNumberPrintableCardholder;
	}

	/**
	 * Returns the TimeDate reference passed to the constructor, unchanged, or null when null was
	 * passed.
	 */
	public TimeDate getCardExpiryDate() {
		return cardExpiryDate;
	}

	public String getBrandName() {
		return brandName;
	}

	public String getTenderName() {
		return tenderName;
	}

	/** ISO 3166 numeric country code of the card issuer, or null if unknown. */
	public Integer getCardCountryCode() {
		return cardCountryCode;
	}

	/** ISO 3166 numeric country code of the terminal, or null if unknown. */
	public Integer getTerminalCountryCode() {
		return terminalCountryCode;
	}

	@Override
	public String toString() {
		// Uses the runtime class's canonical name, so a subclass prints its own name. Null fields
		// print as the word null, and cardSeqNumber prints as a plain number, for example
		// cardSeqNumber=1.
		return getClass().getCanonicalName() + "(posEntryMode=" + posEntryMode + " aid=" + aid
				+ " accountNumber=" + accountNumber + " cardNumberEnc=" + cardNumberEnc
				+ " cardNumberPrintable=" + cardNumberPrintable + " cardNumberPrintableCardholder=" + cardNumberPrintableCardholder
				+ " cardRef=" + cardRef + " cardSeqNumber=" + cardSeqNumber + " cardExpiryDate=" + cardExpiryDate
				+ " brandName=" + brandName + " tenderName=" + tenderName + " languages=" + languages
				+ " cardTrackData=" + cardTrackData + " cardProductType=" + cardProductType
				+ " cardCountryCode=" + cardCountryCode + " terminalCountryCode=" + terminalCountryCode
				+ " cardholderName=" + cardholderName + " iban=" + iban + " shortBankCode=" + shortBankCode
				+ " accountType=" + accountType + " paymentAccountReference=" + paymentAccountReference
				+ " panHash=" + panHash + " tokenPan=" + tokenPan + " processingDisposition=" + processingDisposition
				+ " loyaltyNumber=" + loyaltyNumber + " uid=" + uid + " cardEffectiveDate=" + cardEffectiveDate
				+ " issuerName=" + issuerName + " cardTechnology=" + cardTechnology + ")";
	}
}
