/*
 * Checks SixmlMessageHacks, which rewrites SIXML message trees going out and coming in, according
 * to the numbered hacks enabled in the terminal settings. Outgoing, it escapes non-ASCII text in
 * additional merchant data and adds one AutoCommit option to Admin Login requests. Incoming, it
 * replaces a failed feature reply, raises a missing or low protocol level to 3 and fills empty
 * card expiry dates. The trees are built as XmlNode and compared as text.
 */
package com.velneria.timapi.backends;

import static org.junit.Assert.assertEquals;

import com.velneria.timapi.TerminalSettings;
import com.velneria.timapi.TerminalSettingsImmutable;
import com.velneria.timapi.protocol.XmlNode;
import com.velneria.timapi.protocol.sixml.MerchantOptionList;
import com.velneria.timapi.protocol.sixml.Request_CancelReservation;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class SixmlMessageHacksTest {
	/**
	 * Each call builds fresh settings with terminal id T1000 and only the given hack numbers
	 * enabled; T1000 reappears in the replaced feature reply.
	 */
	private static SixmlMessageHacks hacks(Integer... numbers) {
		TerminalSettings settings = new TerminalSettings();
		settings.setTerminalId("T1000");
		settings.setEnabledHacks(new HashSet<>(Arrays.asList(numbers)));
		return new SixmlMessageHacks(new TerminalSettingsImmutable(settings));
	}

	/**
	 * attrs alternates names and values, so node("a", "", "k", "v") sets attribute k to v.
	 */
	private static XmlNode node(String name, String text, String... attrs) {
		XmlNode n = new XmlNode(name);
		n.setTextContent(text);
		for (int i = 0; i < attrs.length; i += 2)
			n.getAttributes().put(attrs[i], attrs[i + 1]);
		return n;
	}

	private static XmlNode featureResponse(String resultCode, String level) {
		XmlNode response = node("sixml:Response", "", "Function", "FeatureRequest", "ResultCode", resultCode);
		XmlNode features = node("sixml:Features", "");
		features.getChildren().add(node("sixml:Feature", level, "FeatureType", "SixmlProtocolLevel"));
		response.getChildren().add(features);
		return response;
	}

	@Test
	public void sentRequestsGetEscapedMerchantDataAndAutoCommit() {
		Request_CancelReservation cancel = new Request_CancelReservation();
		XmlNode options = node("x", "");
		// Non-ASCII characters become &#XXXX; with their hex code point, and a surrogate pair
		// becomes a single entity: é gives &#00E9; and the emoji pair gives &#1F600;.
		options.getChildren().add(node("sixml:MerchantOption", "Caf\u00e9 \ud83d\ude00", "MerchantOptionType", "AdditionalMerchantData"));
		// An option of another type keeps its é unescaped.
		options.getChildren().add(node("sixml:MerchantOption", "\u00e9", "MerchantOptionType", "Other"));
		cancel.setMerchantOptionList(new MerchantOptionList(options));
		XmlNode sent = hacks(654, 763).processSendMessage(cancel.toXmlNode());
		assertEquals("Caf&#00E9; &#1F600;", sent.getChildren().get(0).getChildren().get(0).getTextContent());
		assertEquals("\u00e9", sent.getChildren().get(0).getChildren().get(1).getTextContent());

		XmlNode login = node("sixml:Request", "", "FunctionGroup", "Admin", "Function", "Login");
		login.getChildren().add(node("sixml:ProtocolOptionList", ""));
		hacks(763).processSendMessage(login);
		// The second call adds nothing, so the option appears only once.
		hacks(763).processSendMessage(login);
		assertEquals("<sixml:ProtocolOptionList><sixml:ProtocolOption OptionType=\"AutoCommit\">1</sixml:ProtocolOption>"
				+ "</sixml:ProtocolOptionList>", login.getChildren().get(0).toString());
		String unchanged = login.toString();
		// With only 654 enabled, a login is left as it was.
		hacks(654).processSendMessage(login);
		assertEquals(unchanged, login.toString());
		// a login without an option list gets one holding the option
		XmlNode bare = node("sixml:Request", "", "FunctionGroup", "Admin", "Function", "Login");
		hacks(763).processSendMessage(bare);
		assertEquals(login.toString(), bare.toString());
	}

	@Test
	public void failedFeatureReplyIsReplacedAndProtocolLevelRaised() {
		// A reply with ResultCode 2 comes back as a success, holding eight features and a second
		// child with the terminal id.
		XmlNode response = hacks(240, 257, 1306).processReceivedMessage(featureResponse("2", "1"));
		assertEquals("0", response.getAttributes().get("ResultCode"));
		assertEquals(2, response.getChildren().size());
		XmlNode features = response.getChildren().get(0);
		assertEquals(8, features.getChildren().size());
		assertEquals("<sixml:Feature FeatureType=\"SixmlProtocolLevel\">3</sixml:Feature>", features.getChildren().get(0).toString());
		assertEquals("<sixml:TerminalId>T1000</sixml:TerminalId>", response.getChildren().get(1).toString());

		// An empty level becomes 3, while a level of 4 is kept as it is.
		assertEquals("3", hacks(1306).processReceivedMessage(featureResponse("0", "")).getChildren().get(0).getChildren().get(0).getTextContent());
		assertEquals("4", hacks(1306).processReceivedMessage(featureResponse("0", "4")).getChildren().get(0).getChildren().get(0).getTextContent());
		// a successful reply passes 257 untouched; no hack enabled changes nothing
		assertEquals(featureResponse("0", "1").toString(), hacks(257).processReceivedMessage(featureResponse("0", "1")).toString());
		assertEquals(featureResponse("2", "1").toString(), hacks().processReceivedMessage(featureResponse("2", "1")).toString());
	}

	@Test
	public void emptyCardExpiryDatesAnywhereInTheTreeBecome0418() {
		// The value is filled on the root and on nested children, but only where it is empty; a
		// set date and other empty attributes stay as they are.
		XmlNode message = node("sixml:Notification", "", "CardExpiryDate", "");
		message.getChildren().add(node("sixml:CardData", "", "CardExpiryDate", "", "Other", ""));
		message.getChildren().add(node("sixml:CardData", "", "CardExpiryDate", "1225"));
		hacks(240).processReceivedMessage(message);
		assertEquals("<sixml:Notification CardExpiryDate=\"0418\"><sixml:CardData CardExpiryDate=\"0418\" Other=\"\"/>"
				+ "<sixml:CardData CardExpiryDate=\"1225\"/></sixml:Notification>", message.toString());
	}
}
