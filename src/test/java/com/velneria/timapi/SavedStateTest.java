/*
 * Checks that TransactionData survives a round trip through its saved state. createSavedState
 * captures the fields, and the constructor taking a TimSavedState rebuilds them, nested
 * SubTransaction entries included. One test fills the fields and compares each one after restore.
 * The other covers unset values, an empty list and a hand-built sub-transaction state with no
 * function saved.
 */
package com.velneria.timapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velneria.timapi.constants.AllowedAccounts;
import com.velneria.timapi.constants.Currency;
import com.velneria.timapi.constants.NgvMode;
import com.velneria.timapi.constants.TransactionType;
import com.velneria.timapi.internal.TimSavedState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;

public class SavedStateTest {

	/**
	 * Builds a SubTransaction from its three settable parts; a null amount or rate is left unset,
	 * which the restore checks rely on.
	 */
	private static SubTransaction sub(TransactionType function, Amount amount, Long rate) {
		SubTransaction sub = new SubTransaction();
		sub.setFunction(function);
		sub.setAmount(amount);
		sub.setRate(rate);
		return sub;
	}

	@Test
	public void restoresTransactionDataWithSubTransactions() {
		TransactionData data = new TransactionData();
		data.setDccAllowed(true);
		// Month 0 comes back as 01 in the restored toString, so TimeDate takes a zero-based month
		// here.
		data.setTrxOriginalDate(new TimeDate(2024, 0, 31, 9, 30, 15));
		data.setEcrSeqCounter(5L);
		// The getter returns the composed text, leading zeros included, so the restore must
		// reproduce that text and not just the two inputs.
		data.setAcqTransRef(12345, 7);
		data.setNGVMode(NgvMode.ALLOWED);
		data.setNGVClearingDelay(3);
		data.setSaferpayRecurring(true);
		data.setForcePosEntryModes(2);
		data.setAllowedAccounts(EnumSet.of(AllowedAccounts.CHECKING, AllowedAccounts.CREDIT));
		// The lists are compared with equals, so restore must keep both application ids in their
		// original order.
		data.setAllowedAppList(Arrays.asList("A0000000041010", "A0000000031010"));
		data.setSubTransactions(Arrays.asList(
				sub(TransactionType.GIRO, new Amount(1234, Currency.EUR, 3), null),
				sub(TransactionType.CASH_ADVANCE, null, 15L)));

		TransactionData restored = new TransactionData(data.createSavedState());

		assertEquals(Boolean.TRUE, restored.getDccAllowed());
		assertEquals("2024-01-31 09:30:15", restored.getTrxOriginalDate().toString());
		assertEquals(Long.valueOf(5), restored.getEcrSeqCounter());
		assertEquals("01000000123457", restored.getAcqTransRef());
		assertEquals(NgvMode.ALLOWED, restored.getNGVMode());
		assertEquals(3, restored.getNGVClearingDelay());
		assertTrue(restored.getSaferpayRecurring());
		assertEquals(Integer.valueOf(2), restored.getForcePosEntryModes());
		assertEquals(EnumSet.of(AllowedAccounts.CHECKING, AllowedAccounts.CREDIT), restored.getAllowedAccounts());
		assertEquals(Arrays.asList("A0000000041010", "A0000000031010"), restored.getAllowedAppList());
		List<SubTransaction> subs = restored.getSubTransactions();
		assertEquals(2, subs.size());
		assertEquals(TransactionType.GIRO, subs.get(0).getFunction());
		// The first sub-transaction's amount keeps its explicit exponent 3 along with value and
		// currency.
		assertEquals(1234, subs.get(0).getAmount().getAmount());
		assertEquals(Currency.EUR, subs.get(0).getAmount().getCurrency());
		assertEquals(3, subs.get(0).getAmount().getExponent());
		assertEquals(TransactionType.CASH_ADVANCE, subs.get(1).getFunction());
		// The second one had no amount set, and it comes back null rather than as a zero Amount.
		assertNull(subs.get(1).getAmount());
		assertEquals(Long.valueOf(15), subs.get(1).getRate());
	}

	@Test
	public void roundTripsKeepUnsetValuesAndDefaults() {
		// nothing set: nulls stay null, primitives come back at their defaults
		TransactionData restored = new TransactionData(new TransactionData().createSavedState());
		assertNull(restored.getDccAllowed());
		assertNull(restored.getTrxOriginalDate());
		assertNull(restored.getNGVMode());
		assertNull(restored.getSubTransactions());
		assertEquals(0, restored.getNGVClearingDelay());
		assertFalse(restored.getSaferpayRecurring());
		// getIsFinal gives Boolean.FALSE, not null, although it was never set.
		assertEquals(Boolean.FALSE, restored.getIsFinal());

		// an empty list comes back empty, not null
		TransactionData data = new TransactionData();
		data.setSubTransactions(new ArrayList<SubTransaction>());
		assertTrue(new TransactionData(data.createSavedState()).getSubTransactions().isEmpty());

		// a sub-transaction without a saved function falls back to PURCHASE
		TimSavedState state = new TimSavedState("subTransaction");
		// Only rateExponent is saved, so the exponent is read back as a Long while the rate itself
		// stays null.
		state.addLong("rateExponent", 2L);
		SubTransaction sub = new SubTransaction(state);
		assertEquals(TransactionType.PURCHASE, sub.getFunction());
		assertEquals(Long.valueOf(2), sub.getRateExponent());
		assertNull(sub.getRate());
	}
}
