/*
 * Checks the answers TransactionResponse derives from its parts: which signature action is needed,
 * given the CVM and the merchant action, and whether DCC, a tip or a partial approval took place.
 * It also checks whether the card and terminal countries match. The helpers fill only the fields
 * these answers read and leave the rest null or zero, so each case varies one input. Missing
 * parts, zero amounts and differing or unknown countries all give the negative answer.
 */
package com.velneria.timapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velneria.timapi.TransactionResponse.Action;
import com.velneria.timapi.constants.Currency;
import com.velneria.timapi.constants.Cvm;
import com.velneria.timapi.constants.MerchantAction;
import com.velneria.timapi.constants.PosEntryMode;
import com.velneria.timapi.constants.TransactionType;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

public class TransactionResponseTest {

	/**
	 * Only entry mode, CVM and merchant action are set; every other constructor argument is null
	 * or 0.
	 */
	private static TransactionInformation info(Cvm cvm, MerchantAction action) {
		return new TransactionInformation(PosEntryMode.CHIP, cvm, action, null, null, null, null, 0, null, null,
				null, null, null, null, null, null, null, null, null, null, null, null, null);
	}

	/**
	 * Only the card and terminal country codes vary; the list and map arguments are given empty
	 * instead of null.
	 */
	private static CardData card(Integer cardCountry, Integer terminalCountry) {
		return new CardData(PosEntryMode.CHIP, null, null, null, null, null, null, 0, null, null, null,
				new ArrayList<>(), new HashMap<>(), null, cardCountry, terminalCountry, null, null, null, null, null,
				null, null, null, null, null, null, null, null);
	}

	private static TransactionResponse response(TransactionInformation info, CardData card, AmountDcc dcc, Amount due, Amount tip) {
		return new TransactionResponse(TransactionType.PURCHASE, new Amount(1000, Currency.CHF), null, due, dcc, null,
				info, null, card, null, tip, null, null, null, null);
	}

	@Test
	public void interpretsTransactionResult() {
		// With this non-zero DCC amount wasDcc is true, while the zero DCC amount in the next test
		// gives false.
		AmountDcc dcc = new AmountDcc(1100, Currency.EUR, 10853, 4, 35, 1, 0L, 0, null, null);
		TransactionResponse r = response(info(Cvm.SIGNATURE, MerchantAction.NONE), card(756, 756), dcc,
				new Amount(200, Currency.CHF), new Amount(100, Currency.CHF));
		assertEquals(Action.CARDHOLDER_SIGNATURE, r.needsAction());
		assertTrue(r.wasDcc());
		assertTrue(r.wasTip());
		assertTrue(r.wasPartialApproval());
		assertTrue(r.isDomestic());
		assertEquals(Integer.valueOf(756), r.cardCountryCode());
		assertEquals(Integer.valueOf(756), r.terminalCountryCode());
	}

	@Test
	public void derivedAnswersForMissingZeroAndForeignValues() {
		// the cardholder's signature wins over the merchant's
		assertEquals(Action.CARDHOLDER_SIGNATURE, response(info(Cvm.PIN_SIGNATURE, MerchantAction.SIGNATURE), null, null, null, null).needsAction());
		assertEquals(Action.MERCHANT_SIGNATURE, response(info(Cvm.PIN, MerchantAction.SIGNATURE), null, null, null, null).needsAction());
		assertEquals(Action.NONE, response(info(null, null), null, null, null, null).needsAction());
		assertEquals(Action.NONE, response(null, null, null, null, null).needsAction());

		TransactionResponse zero = response(null, card(756, 276), new AmountDcc(0, Currency.EUR, 1, 0, 0, 0, 0L, 0, null, null),
				new Amount(0, Currency.CHF), new Amount(0, Currency.CHF));
		assertFalse(zero.wasDcc());
		assertFalse(zero.wasTip());
		assertFalse(zero.wasPartialApproval());
		assertFalse(zero.isDomestic());
		// An unknown card country is not domestic, even though the terminal country is set.
		assertFalse(response(null, card(null, 756), null, null, null).isDomestic());
		TransactionResponse noCard = response(null, null, null, null, null);
		assertFalse(noCard.isDomestic());
		assertNull(noCard.cardCountryCode());
		assertNull(noCard.terminalCountryCode());
	}
}
