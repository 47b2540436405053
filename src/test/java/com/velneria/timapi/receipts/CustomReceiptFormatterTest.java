/*
 * Exercises CustomReceiptFormatter.formatReceipt, which turns a ReceiptItems list into one Receipt
 * per recipient, laid out by the LineFormat list set for that recipient. setUp gives the shared
 * terminal two header lines, user id 7 and 20-column print options for cardholder and merchant,
 * the merchant also suppressing header and ECR info. The helpers build line formats and items and
 * pass them to the formatter with that terminal. The tests check padding, wrapping, amount
 * formatting, line conditions, per-type elements and the saldo lines.
 */
package com.velneria.timapi.receipts;

import static com.velneria.timapi.receipts.CustomReceiptFormatter.TextAlignment.CENTER;
import static com.velneria.timapi.receipts.CustomReceiptFormatter.TextAlignment.LEFT;
import static com.velneria.timapi.receipts.CustomReceiptFormatter.TextAlignment.RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velneria.timapi.ConfigData;
import com.velneria.timapi.PrintOption;
import com.velneria.timapi.Receipt;
import com.velneria.timapi.ReceiptItem;
import com.velneria.timapi.ReceiptItems;
import com.velneria.timapi.Terminal;
import com.velneria.timapi.TerminalSettings;
import com.velneria.timapi.constants.PrintFlag;
import com.velneria.timapi.constants.PrintFormat;
import com.velneria.timapi.constants.ReceiptItemType;
import com.velneria.timapi.constants.ReceiptType;
import com.velneria.timapi.constants.Recipient;
import com.velneria.timapi.receipts.CustomReceiptFormatter.Condition;
import com.velneria.timapi.receipts.CustomReceiptFormatter.LineFormat;
import com.velneria.timapi.receipts.CustomReceiptFormatter.TextElement;
import com.velneria.timapi.receipts.CustomReceiptFormatter.TextType;
import com.velneria.timapi.receipts.CustomReceiptFormatter.TranslatedText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class CustomReceiptFormatterTest {

	private Terminal terminal;
	private CustomReceiptFormatter formatter;

	@Before
	public void setUp() {
		// The two config lines are the header printed on the cardholder receipt; the merchant's
		// SUPPRESS_HEADER flag leaves them off its receipt.
		terminal = new Terminal(new TerminalSettings());
		terminal.setConfigData(new ConfigData(Arrays.asList("Shop AG", "Main St 1"), "en"));
		terminal.setUserId(7);
		// Width 20 is what every expected line is padded to.
		terminal.setPrintOptions(Arrays.asList(
				new PrintOption(Recipient.CARDHOLDER, PrintFormat.NORMAL, 20, EnumSet.noneOf(PrintFlag.class)),
				new PrintOption(Recipient.MERCHANT, PrintFormat.NORMAL, 20, EnumSet.of(PrintFlag.SUPPRESS_HEADER, PrintFlag.SUPPRESS_ECR_INFO))));
		formatter = new CustomReceiptFormatter();
	}

	private static LineFormat line(TextElement... elements) {
		return new LineFormat(Arrays.asList(elements));
	}

	private static LineFormat line(Condition condition, TextElement... elements) {
		return new LineFormat(condition, Arrays.asList(elements));
	}

	private static TextElement el(TextType type, CustomReceiptFormatter.TextAlignment alignment) {
		return new TextElement(type, alignment);
	}

	private static ReceiptItem item(ReceiptItemType type, Recipient recipient, String value) {
		return new ReceiptItem(type, recipient, value);
	}

	/**
	 * Each item carries its recipient, which decides the receipts it can reach.
	 */
	private List<Receipt> format(ReceiptType type, ReceiptItem... items) {
		return formatter.formatReceipt(terminal, new ReceiptItems(type, Arrays.asList(items)));
	}

	@Test
	public void formatsCardholderAndMerchantReceipts() {
		// Right-aligned elements are joined: "CHF", " " and "12.50" make nine characters, and
		// "Total:" plus five spaces fills the other eleven of the 20 columns.
		List<LineFormat> lines = Arrays.asList(
				line(el(TextType.TRANSACTION_TYPE, CENTER)),
				line(new TextElement(TranslatedText.AMOUNT_TOTAL, "%s:", LEFT), el(TextType.FIELD_CURRENCY, RIGHT),
						new TextElement(" ", RIGHT), el(TextType.FIELD_AMOUNT, RIGHT)),
				line(new TextElement(TranslatedText.AMOUNT_TIP, "%s:", LEFT), el(TextType.FIELD_AMOUNT_TIP, RIGHT)),
				line(el(TextType.FIELD_TRM_ID, LEFT), el(TextType.FIELD_AUTH_CODE, RIGHT)),
				line(Condition.ECR_INFO, new TextElement(TranslatedText.USER_ID, "%s", LEFT), el(TextType.USER_ID, RIGHT)),
				line(Condition.SIGNATURE, el(TextType.DASHED_LINE, LEFT)),
				line(new TextElement("Thank you for your visit", LEFT)));
		formatter.setLineFormatsCardholder(lines);
		formatter.setLineFormatsMerchant(lines);
		// The missing auth code prints as "-" next to T1. The tip line, whose only field has no
		// item, does not appear at all in the expected output.
		formatter.setEmptyValueString("-");

		List<Receipt> receipts = format(ReceiptType.PURCHASE,
				item(ReceiptItemType.AMOUNT, Recipient.BOTH, "1250"),
				item(ReceiptItemType.CURRENCY, Recipient.BOTH, "CHF"),
				item(ReceiptItemType.TRM_ID, Recipient.BOTH, "T1"),
				item(ReceiptItemType.SIGNATURE_LINE, Recipient.MERCHANT, "1"));

		assertEquals(2, receipts.size());
		assertEquals(Recipient.CARDHOLDER, receipts.get(0).getRecipient());
		// "Purchase" has 8 characters, centred as 6 spaces on each side. The 24-character
		// thank-you text wraps at a word to "Thank you for your" and "visit", and wrapped lines
		// are not padded. No signature line appears, as its item goes to the merchant only.
		assertEquals("Shop AG             \n"
				+ "Main St 1           \n"
				+ "      Purchase      \n"
				+ "Total:     CHF 12.50\n"
				+ "T1                 -\n"
				+ "User ID            7\n"
				+ "Thank you for your\n"
				+ "visit\n", receipts.get(0).getValue());
		// the merchant's flags drop the header and the ECR info; its signature item adds the line
		assertEquals(Recipient.MERCHANT, receipts.get(1).getRecipient());
		assertEquals("      Purchase      \n"
				+ "Total:     CHF 12.50\n"
				+ "T1                 -\n"
				+ "____________________\n"
				+ "Thank you for your\n"
				+ "visit\n", receipts.get(1).getValue());

		// items for one recipient give that receipt alone; no items give none
		List<Receipt> merchantOnly = format(ReceiptType.PURCHASE, item(ReceiptItemType.TRM_ID, Recipient.MERCHANT, "T1"));
		assertEquals(1, merchantOnly.size());
		assertEquals(Recipient.MERCHANT, merchantOnly.get(0).getRecipient());
		assertTrue(format(ReceiptType.PURCHASE).isEmpty());
	}

	/**
	 * Sets only the cardholder formats and returns the first receipt's text, or "" when no receipt
	 * is made.
	 */
	private String cardholderText(List<LineFormat> lines, ReceiptType type, ReceiptItem... items) {
		formatter.setLineFormatsCardholder(lines);
		List<Receipt> receipts = format(type, items);
		return receipts.isEmpty() ? "" : receipts.get(0).getValue();
	}

	@Test
	public void layoutPadsWrapsAndFormatsValues() {
		// Without config data no header lines are printed.
		terminal.setConfigData(null);
		// The third LineFormat argument is the fill character: a 10-character date and an
		// 8-character time leave two columns, filled with dots.
		List<LineFormat> lines = Arrays.asList(
				new LineFormat(Arrays.asList(el(TextType.FIELD_TIME_STAMP_DATE, LEFT), el(TextType.FIELD_TIME_STAMP_TIME, RIGHT)), '.'),
				line(el(TextType.FIELD_AMOUNT, LEFT), el(TextType.FIELD_AMOUNT_TIP, RIGHT)),
				line(new TextElement("Please keep this receipt", CENTER)),
				line(new TextElement("Card", LEFT), el(TextType.FIELD_CARD_NUMBER_PRINTABLE_CARDHOLDER, RIGHT)));
		// Amount 5 with exponent item 3 prints as 0.005. "Please keep this" is 16 characters,
		// centred as 2 plus 2; "receipt" is 7, centred as 6 plus 7. The card number does not fit
		// after "Card", so it wraps and its rest continues five columns in, under where it began.
		assertEquals("31.01.2024..09:30:15\n"
				// the exponent item wins over the currency; a value with a point prints as it is
				+ "0.005          12.50\n"
				+ "  Please keep this  \n"
				+ "      receipt       \n"
				+ "Card 1234 5678 9012\n"
				+ "     3456\n",
				cardholderText(lines, ReceiptType.PURCHASE,
						item(ReceiptItemType.TIME_STAMP_DATE, Recipient.CARDHOLDER, "20240131"),
						item(ReceiptItemType.TIME_STAMP_TIME, Recipient.CARDHOLDER, "093015"),
						item(ReceiptItemType.AMOUNT, Recipient.CARDHOLDER, "5"),
						item(ReceiptItemType.CURRENCY, Recipient.CARDHOLDER, "CHF"),
						item(ReceiptItemType.EXPONENT, Recipient.CARDHOLDER, "3"),
						item(ReceiptItemType.AMOUNT_TIP, Recipient.CARDHOLDER, "12.50"),
						item(ReceiptItemType.CARD_NUMBER_PRINTABLE_CARDHOLDER, Recipient.CARDHOLDER, "1234 5678 9012 3456")));
		// a negative amount keeps its sign below one unit too
		assertEquals("-0.05               \n", cardholderText(Arrays.asList(line(el(TextType.FIELD_AMOUNT, LEFT))), ReceiptType.PURCHASE,
				item(ReceiptItemType.AMOUNT, Recipient.CARDHOLDER, "-5"),
				item(ReceiptItemType.CURRENCY, Recipient.CARDHOLDER, "CHF")));
		// a currency without an exponent item gives the currency's own exponent
		assertEquals("1234                \n", cardholderText(Arrays.asList(line(el(TextType.FIELD_AMOUNT, LEFT))), ReceiptType.PURCHASE,
				item(ReceiptItemType.AMOUNT, Recipient.CARDHOLDER, "1234"),
				item(ReceiptItemType.CURRENCY, Recipient.CARDHOLDER, "JPY")));
	}

	@Test
	public void conditionsReceiptTypesAndSaldoLines() {
		// Ten columns and SUPPRESS_FOOTER for the cardholder, so the FOOTER line never prints
		// below.
		terminal.setConfigData(null);
		terminal.setPrintOptions(Arrays.asList(new PrintOption(Recipient.CARDHOLDER, PrintFormat.NORMAL, 10,
				EnumSet.of(PrintFlag.SUPPRESS_FOOTER))));
		formatter.setLineFormatsSaldo(Arrays.asList(line(new TextElement("Saldo", LEFT))));
		// The first line lists DCC and IS_REVERSAL, and prints on the reversal and on the purchase
		// with a DCC amount, so either condition is enough. "Refund" is tied to CREDIT receipts,
		// while "ok" prints on every type.
		List<LineFormat> lines = Arrays.asList(
				new LineFormat(Arrays.asList(Condition.DCC, Condition.IS_REVERSAL), Arrays.asList(new TextElement("Storno", LEFT))),
				line(new TextElement("Refund", LEFT, ReceiptType.CREDIT), new TextElement("ok", RIGHT)),
				line(Condition.HAS_ALL_VALUES, el(TextType.FIELD_TRM_ID, LEFT), el(TextType.FIELD_AUTH_CODE, RIGHT)),
				line(Condition.FOOTER, new TextElement("Bye", LEFT)),
				line(Condition.SIGNATURE_MERCHANT, new TextElement("Sign", LEFT)));
		ReceiptItem trm = item(ReceiptItemType.TRM_ID, Recipient.CARDHOLDER, "T1");

		// On a plain purchase only "ok" is left: the trm/auth line lacks an auth code, and neither
		// "Storno" nor "Sign" appears.
		assertEquals("        ok\n", cardholderText(lines, ReceiptType.PURCHASE, trm));
		assertEquals("Storno    \n        ok\nSign      \n", cardholderText(lines, ReceiptType.REVERSAL, trm,
				item(ReceiptItemType.SIGNATURE_LINE, Recipient.CARDHOLDER, "0")));
		// With both TRM_ID and AUTH_CODE present the HAS_ALL_VALUES line prints, "T1" left and
		// "A42" right in ten columns.
		assertEquals("Refund  ok\nT1     A42\nSign      \n", cardholderText(lines, ReceiptType.CREDIT, trm,
				item(ReceiptItemType.AUTH_CODE, Recipient.CARDHOLDER, "A42")));
		// an AMOUNT_SALDO item adds the saldo lines whatever its value; so does a DCC amount for the first line
		assertEquals("Storno    \n        ok\nSaldo     \n", cardholderText(lines, ReceiptType.PURCHASE, trm,
				item(ReceiptItemType.AMOUNT_DCC, Recipient.CARDHOLDER, "1"),
				item(ReceiptItemType.AMOUNT_SALDO, Recipient.CARDHOLDER, "")));

		// a disclaimer field without its item prints nothing and is a field without a value
		List<LineFormat> disclaimer = Arrays.asList(
				line(el(TextType.FIELD_DISCLAIMER, LEFT)),
				line(Condition.HAS_ALL_VALUES, el(TextType.FIELD_TRM_ID, LEFT), el(TextType.FIELD_DISCLAIMER, RIGHT)),
				line(new TextElement("Bye", LEFT)));
		// The lone disclaimer line is dropped, and the HAS_ALL_VALUES line fails, since the
		// disclaimer counts as a field without a value.
		assertEquals("Bye       \n", cardholderText(disclaimer, ReceiptType.PURCHASE, trm));
		assertEquals("Fee 1%    \nT1  Fee 1%\nBye       \n", cardholderText(disclaimer, ReceiptType.PURCHASE, trm,
				item(ReceiptItemType.DISCLAIMER, Recipient.CARDHOLDER, "Fee 1%")));
	}
}
