/*
 * Checks SixTransactionReference, which reads and writes colon-separated references made of
 * source, acquirer id, reference type and reference text. Its static helpers derive acquirer,
 * terminal and sequence references from one, returning caller-given fallbacks when nothing can be
 * derived. TrmTransRef parsing, Saferpay sanitizing and the inputs each parser rejects are covered
 * too.
 */
package com.velneria.timapi.backends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.velneria.timapi.backends.SixTransactionReference.ReferenceType;
import com.velneria.timapi.backends.SixTransactionReference.SourceID;
import com.velneria.timapi.statemachine.saferpay.ConvertTimApi2Saferpay;

import org.junit.Test;

public class TransactionReferenceTest {
	/**
	 * With type 4 the text packs several parts; the terminal reference comes out as 00, the first
	 * eight digits, then sequence 42 without its zeros.
	 */
	private static final String COMBINED = "2:55:4:1234567800000042000789";

	@Test
	public void parsesComposesAndDerivesReferences() {
		SixTransactionReference ref = new SixTransactionReference("1:123:1:456");
		assertEquals(SourceID.SOURCE_SIX, ref.getSourceID());
		assertEquals(123, ref.getAcqID());
		assertEquals(ReferenceType.REFTYPE_REF_NUM, ref.getRefType());
		assertEquals("456", ref.getReference());
		assertEquals("0:9:3:ABC", new SixTransactionReference(SourceID.SOURCE_SPECIAL, 9, ReferenceType.REFTYPE_SAFERPAY, "ABC").toString());

		assertEquals(123, SixTransactionReference.parseAcqId("1:123:1:456"));
		// The result is 01, then the acquirer id 123 zero-padded to ten digits, then the reference
		// 456.
		assertEquals("0100000000123456", SixTransactionReference.parseAcqTransRef("1:123:1:456"));
		assertEquals(Long.valueOf(456), SixTransactionReference.parseTransRef("1:123:1:456"));
		assertEquals("001234567842", SixTransactionReference.parseTrmTransRef("1:0:2:12345678000042"));
		assertEquals(Long.valueOf(42), SixTransactionReference.parseTransSeq("1:0:2:12345678000042"));
		// a combined reference carries TID, sequence counter and reference number
		assertEquals("0100000000055000789", SixTransactionReference.parseAcqTransRef(COMBINED));
		assertEquals("001234567842", SixTransactionReference.parseTrmTransRef(COMBINED));
		assertEquals(Long.valueOf(42), SixTransactionReference.parseTransSeq(COMBINED));
		assertEquals(Long.valueOf(789), SixTransactionReference.parseTransRef(COMBINED));
		// Sanitizing turns a combined reference into type 1 holding only the reference number, and
		// leaves a type 1 reference as it is.
		assertEquals("2:55:1:789", ConvertTimApi2Saferpay.sanitizeReference(COMBINED));
		assertEquals("1:123:1:456", ConvertTimApi2Saferpay.sanitizeReference("1:123:1:456"));

		TrmTransRef trm = new TrmTransRef("00123456");
		// A TrmTransRef starting with 00 is a TID/sequence reference whose number is the rest of
		// the text; 09 marks a CTAP one.
		assertEquals(TrmTransRef.ReferenceType.TID_TRANSSEQ, trm.getType());
		assertEquals("123456", trm.getNumber());
		assertEquals(TrmTransRef.ReferenceType.CTAP, new TrmTransRef("09x").getType());
	}

	@Test
	public void twoArgumentFormsFallBackOnlyWhenNothingIsDerived() {
		assertEquals("given", SixTransactionReference.parseAcqTransRef(null, "given"));
		// Type 3 yields no acquirer reference, so the fallback is returned; for type 1 the derived
		// value wins over it.
		assertEquals("given", SixTransactionReference.parseAcqTransRef("0:0:3:X", "given"));
		assertEquals("0100000000123456", SixTransactionReference.parseAcqTransRef("1:123:1:456", "given"));
		assertEquals("given", SixTransactionReference.parseTrmTransRef("1:123:1:456", "given"));
		assertEquals(Long.valueOf(5), SixTransactionReference.parseTransSeq("1:123:1:456", 5L));
		assertEquals(Long.valueOf(5), SixTransactionReference.parseTransRef("0:0:3:X", 5L));
		// the acquirer id: explicit value first, then the acquirer reference, then the SIX reference
		assertEquals(Long.valueOf(8), SixTransactionReference.parseAcqId("1:123:1:456", "0100000000777", 8L));
		assertEquals(Long.valueOf(777), SixTransactionReference.parseAcqId("1:123:1:456", "0100000000777", null));
		// With 09abc the result is null and the SIX reference's 123 is not used, so that last
		// fallback applies only when no acquirer reference is given.
		assertNull(SixTransactionReference.parseAcqId("1:123:1:456", "09abc", null));
		assertEquals(Long.valueOf(123), SixTransactionReference.parseAcqId("1:123:1:456", null, null));
		assertNull(SixTransactionReference.parseAcqId(null, null, null));
	}

	@Test
	public void malformedTextIsRejected() {
		// Each bad text is passed as the failure message, so a failing case names itself: empty
		// reference, five fields, source 5, non-numeric acquirer id, type 9.
		for (String bad : new String[] { "1:2:1:", "1:2:1:3:4", "5:1:1:1", "1:x:1:1", "1:1:9:1" })
			assertThrows(bad, IllegalArgumentException.class, () -> new SixTransactionReference(bad));
		assertThrows(IllegalArgumentException.class, () -> SixTransactionReference.parseAcqId(null, "0100", null));
		assertThrows(IllegalArgumentException.class, () -> SixTransactionReference.parseAcqId(null, "05000000001", null));
		assertThrows(IllegalArgumentException.class, () -> SixTransactionReference.parseTransRef("1:1:4:123456780000"));
		assertThrows(IllegalArgumentException.class, () -> SixTransactionReference.parseTrmTransRef("1:1:4:1234567800x00001"));
		assertThrows(IllegalArgumentException.class, () -> new TrmTransRef("05123"));
		assertThrows(IllegalArgumentException.class, () -> new TrmTransRef(null));
		// A one-character text fails with StringIndexOutOfBoundsException rather than
		// IllegalArgumentException.
		assertThrows(StringIndexOutOfBoundsException.class, () -> new TrmTransRef("0"));
	}
}
