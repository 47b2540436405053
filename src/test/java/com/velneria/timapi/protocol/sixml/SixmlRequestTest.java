/*
 * Checks that SIXML request classes write themselves to XmlNode trees, read back from such a tree
 * through their Factory or their XmlNode constructor, and copy through their copy constructors.
 * Each test builds a request with setters, compares the text of toXmlNode, then parses that same
 * node and expects identical text again. The last test feeds hand-built received nodes with absent
 * and empty values.
 */
package com.velneria.timapi.protocol.sixml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.velneria.timapi.protocol.XmlNode;

import org.junit.Test;

public class SixmlRequestTest {
	/**
	 * Builds a node whose attributes come from name/value pairs, so attrs needs an even length; an
	 * odd count fails on attrs[i + 1]. The name given here is not kept: the expected output
	 * renames an "x" node to sixml:CustomerData.
	 */
	private static XmlNode node(String name, String text, String... attrs) {
		XmlNode n = new XmlNode(name);
		n.setTextContent(text);
		for (int i = 0; i < attrs.length; i += 2)
			n.getAttributes().put(attrs[i], attrs[i + 1]);
		return n;
	}

	@Test
	public void balanceInquiryBuildsParsesCopiesAndComesFromItsFactory() {
		Request_BalanceInquiry request = new Request_BalanceInquiry();
		request.setSequenceNumber(17L);
		request.setLanguage("de");
		request.setCustomerData(new CustomerData(node("x", "", "Name", "Muster")));
		request.setTransactionData(new TransactionData(node("x", "", "TrxRefNum", "1:2:1:3")));

		// The expected children run TransactionData, CustomerData, Language although the setters
		// ran in the opposite order, so toXmlNode fixes the child order itself.
		XmlNode xml = request.toXmlNode();
		assertEquals("<sixml:Request xmlns:sixml=\"http://www.worldline.com/\" FunctionGroup=\"NonFinTransaction\""
				+ " Function=\"BalanceInquiry\" SequenceNumber=\"17\"><sixml:TransactionData TrxRefNum=\"1:2:1:3\"/>"
				+ "<sixml:CustomerData Name=\"Muster\"/><sixml:Language>de</sixml:Language></sixml:Request>", xml.toString());

		// createMessage returns a general message type, hence the cast.
		Request_BalanceInquiry parsed = (Request_BalanceInquiry) new Request_BalanceInquiry.Factory().createMessage(xml);
		assertEquals(Long.valueOf(17), parsed.getSequenceNumber());
		assertEquals("BalanceInquiry", parsed.getFunction());
		assertEquals("de", parsed.getLanguage());
		assertEquals(xml.toString(), parsed.toXmlNode().toString());

		// The copy gets its own CustomerData object, yet writes the same XML.
		Request_BalanceInquiry copy = new Request_BalanceInquiry(parsed);
		assertNotSame(parsed.getCustomerData(), copy.getCustomerData());
		assertEquals(xml.toString(), copy.toXmlNode().toString());
	}

	@Test
	public void cancelReservationAndCashAdvanceWriteTheirChildrenInOrder() {
		Request_CancelReservation cancel = new Request_CancelReservation();
		cancel.setMerchantOptionList(new MerchantOptionList(node("m", "", "A", "1")));
		cancel.setAccessibilityOptionList(new AccessibilityOptionList(node("a", "")));
		// MerchantOptionList is expected before AccessibilityOptionList, and the parsed copy must
		// write identical text.
		XmlNode cancelXml = cancel.toXmlNode();
		assertEquals("CancelReservation", cancelXml.getAttributes().get("Function"));
		assertEquals("sixml:MerchantOptionList", cancelXml.getChildren().get(0).getName());
		assertEquals("sixml:AccessibilityOptionList", cancelXml.getChildren().get(1).getName());
		assertEquals(cancelXml.toString(), new Request_CancelReservation.Factory().createMessage(cancelXml).toXmlNode().toString());

		Request_CashAdvance cash = new Request_CashAdvance();
		cash.setUsrId(7L);
		cash.setAmount(new Amount(node("a", "1000", "Currency", "CHF")));
		cash.setBasket(new Basket(node("b", "")));
		cash.setLanguage("fr");
		XmlNode cashXml = cash.toXmlNode();
		assertEquals("FinTransaction", cashXml.getAttributes().get("FunctionGroup"));
		// UsrId comes first and Amount second; Basket is expected at index 3.
		assertEquals("<sixml:UsrId>7</sixml:UsrId><sixml:Amount Currency=\"CHF\">1000</sixml:Amount>",
				cashXml.getChildren().get(0).toString() + cashXml.getChildren().get(1));
		assertEquals("sixml:Basket", cashXml.getChildren().get(3).getName());
		// The XmlNode constructor reads the node directly, as the Factory does.
		Request_CashAdvance parsed = new Request_CashAdvance(cashXml);
		assertEquals(Long.valueOf(7), parsed.getUsrId());
		assertEquals(cashXml.toString(), new Request_CashAdvance(parsed).toXmlNode().toString());
	}

	@Test
	public void receivedNodesKeepMissingAttributesAbsentAndReadEmptyNumbersAsZero() {
		// The received node has an empty SequenceNumber and neither Function nor FunctionGroup
		// attribute.
		XmlNode received = node("sixml:Request", "", "SequenceNumber", "");
		received.getChildren().add(node("sixml:UsrId", ""));
		Request_CashAdvance parsed = (Request_CashAdvance) new Request_CashAdvance.Factory().createMessage(received);
		// Absent attributes stay null and are not written back, while empty numeric text reads as
		// 0 and is written as "0".
		assertNull(parsed.getFunctionGroup());
		assertEquals(Long.valueOf(0), parsed.getSequenceNumber());
		assertEquals(Long.valueOf(0), parsed.getUsrId());
		XmlNode written = parsed.toXmlNode();
		assertTrue(!written.getAttributes().containsKey("FunctionGroup") && !written.getAttributes().containsKey("Function"));
		assertEquals("0", written.getAttributes().get("SequenceNumber"));

		// The same received node is reused; text that is not a number makes the constructor throw
		// NumberFormatException.
		received.getChildren().get(0).setTextContent("7b");
		assertThrows(NumberFormatException.class, () -> new Request_CashAdvance(received));
	}
}
