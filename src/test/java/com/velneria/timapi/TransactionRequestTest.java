/*
 * Checks TransactionRequest's copy constructor and the references TransactionData composes from
 * numbers. The copy shares the Amount object but holds its own TransactionData and its own
 * merchant option list. The reference setters compose text and reject negative input, and
 * SubTransaction refuses a function it does not accept.
 */
package com.velneria.timapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.velneria.timapi.constants.Currency;
import com.velneria.timapi.constants.MerchantOptionType;
import com.velneria.timapi.constants.TransactionType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TransactionRequestTest {

	@Test
	public void describesPaymentAndCopiesIt() {
		TransactionData data = new TransactionData();
		data.setAcqTransRef(12345, 7);
		data.setSixTrxRefNum(123456, "ABC");
		SubTransaction sub = new SubTransaction();
		sub.setFunction(TransactionType.GIRO);
		List<SubTransaction> subs = new ArrayList<>();
		subs.add(sub);
		data.setSubTransactions(subs);
		List<MerchantOption> options = new ArrayList<>();
		options.add(new MerchantOption(MerchantOptionType.ADDITIONAL_MERCHANT_DATA, "order-1"));
		TransactionRequest request = new TransactionRequest();
		request.setAmount(new Amount(1250, Currency.CHF));
		request.setTransactionData(data);
		request.setMerchantOptions(options);

		TransactionRequest copy = new TransactionRequest(request);
		// Clearing the caller's list after copying shows that the copy took its own list rather
		// than keeping the reference.
		options.clear();

		// The Amount object is shared, but the TransactionData is a separate object that still
		// carries both references and the sub-transaction.
		assertSame(request.getAmount(), copy.getAmount());
		assertNotSame(data, copy.getTransactionData());
		assertEquals("01000000123457", copy.getTransactionData().getAcqTransRef());
		assertEquals("1:123456:1:ABC", copy.getTransactionData().getSixTrxRefNum());
		assertEquals(TransactionType.GIRO, copy.getTransactionData().getSubTransactions().get(0).getFunction());
		assertEquals("order-1", copy.getMerchantOptions().get(0).getValue());
		// a fresh request copies too, with its unset parts left unset
		assertNull(new TransactionRequest(new TransactionRequest()).getTransactionData());
	}

	@Test
	public void derivedReferencesAndFunctionRules() {
		TransactionData data = new TransactionData();
		// A 12-digit number is not padded: the result is 01, then the number, then the single
		// digit.
		data.setAcqTransRef(123456789012L, 0);
		assertEquals("01123456789012" + "0", data.getAcqTransRef());
		// Both arguments must be non-negative; -1 in either one raises IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> data.setAcqTransRef(-1, 0));
		assertThrows(IllegalArgumentException.class, () -> data.setAcqTransRef(1, -1));

		// The first field depends on the number: 100000 and 199999 give 1, while 99999 and 200000,
		// just outside that range, give 2.
		data.setSixTrxRefNum(100000, "X");
		assertEquals("1:100000:1:X", data.getSixTrxRefNum());
		data.setSixTrxRefNum(199999, "X");
		assertEquals("1:199999:1:X", data.getSixTrxRefNum());
		data.setSixTrxRefNum(99999, "X");
		assertEquals("2:99999:1:X", data.getSixTrxRefNum());
		data.setSixTrxRefNum(200000, "X");
		assertEquals("2:200000:1:X", data.getSixTrxRefNum());

		SubTransaction sub = new SubTransaction();
		assertEquals(TransactionType.PURCHASE, sub.getFunction());
		// A refused function leaves the previous value in place, as the next assert shows.
		assertThrows(IllegalArgumentException.class, () -> sub.setFunction(TransactionType.CREDIT));
		assertEquals(TransactionType.PURCHASE, sub.getFunction());
		sub.setFunction(TransactionType.CASH_ADVANCE);
		assertEquals(TransactionType.CASH_ADVANCE, sub.getFunction());
	}
}
