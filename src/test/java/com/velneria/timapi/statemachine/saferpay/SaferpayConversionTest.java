/*
 * Checks the two converters between TIM API objects and the saferpay protocol classes.
 * ConvertTimApi2Saferpay builds request parts: header, payment, refund, payment means, amounts
 * rescaled to the currency exponent and references parsed from TIM reference strings.
 * ConvertSaferpay2TimApi turns response amounts, DCC data, time stamps and card data back into TIM
 * objects and builds receipt items, which CustomReceiptFormatter then prints. A reference written
 * by createTransactionInformation is read back by the request side, so both directions must share
 * its layout.
 */
package com.velneria.timapi.statemachine.saferpay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.velneria.timapi.AmountDcc;
import com.velneria.timapi.CardData;
import com.velneria.timapi.MerchantOption;
import com.velneria.timapi.Receipt;
import com.velneria.timapi.ReceiptItem;
import com.velneria.timapi.Terminal;
import com.velneria.timapi.TerminalSettings;
import com.velneria.timapi.TransactionData;
import com.velneria.timapi.TransactionInformation;
import com.velneria.timapi.constants.Currency;
import com.velneria.timapi.constants.MerchantOptionType;
import com.velneria.timapi.constants.ReceiptType;
import com.velneria.timapi.constants.Recipient;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.saferpay.Amount;
import com.velneria.timapi.protocol.saferpay.Brand;
import com.velneria.timapi.protocol.saferpay.Card;
import com.velneria.timapi.protocol.saferpay.Dcc;
import com.velneria.timapi.protocol.saferpay.Payment;
import com.velneria.timapi.protocol.saferpay.PaymentMeans;
import com.velneria.timapi.protocol.saferpay.RequestHeader;
import com.velneria.timapi.receipts.CustomReceiptFormatter;
import com.velneria.timapi.receipts.CustomReceiptFormatter.LineFormat;
import com.velneria.timapi.receipts.CustomReceiptFormatter.TextAlignment;
import com.velneria.timapi.receipts.CustomReceiptFormatter.TextElement;
import com.velneria.timapi.receipts.CustomReceiptFormatter.TextType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SaferpayConversionTest {
	/**
	 * After convertTimeDate the month 11 given here reads back as 12, both in the converted
	 * TimeDate and in the receipt date item.
	 */
	private static final TimeDate PAID = new TimeDate(2026, 11, 18, 9, 30, 5);

	private static Amount amount(String value, String currency) {
		Amount amount = new Amount();
		amount.setValue(value);
		amount.setCurrencyCode(currency);
		return amount;
	}

	private static PaymentMeans visa() {
		Card card = new Card();
		card.setMaskedNumber("411111xxxxxx1111");
		card.setExpYear(2027);
		card.setExpMonth(12);
		Brand brand = new Brand();
		brand.setName("VISA");
		PaymentMeans means = new PaymentMeans();
		means.setCard(card);
		means.setBrand(brand);
		return means;
	}

	private static Dcc dcc() {
		Dcc dcc = new Dcc();
		dcc.setPayerAmount(amount("1310", "EUR"));
		dcc.setExchangeRate("1.0480");
		// The spaces and percent sign are there so that markup parsing has to skip them; it yields
		// mantissa 35 with exponent 1.
		dcc.setMarkup(" 3.5% ");
		return dcc;
	}

	@Test
	public void timRequestDataBecomesSaferpayRequestParts() {
		TerminalSettings settings = new TerminalSettings();
		settings.setSaferpayCustomerId("245");
		// The customer id string "245" is parsed into a Long on the header.
		RequestHeader header = ConvertTimApi2Saferpay.createRequestHeader(new Terminal(settings));
		assertEquals("1.27", header.getSpecVersion());
		assertEquals(Long.valueOf(245), header.getCustomerId());

		// Only the first ADDITIONAL_MERCHANT_DATA option becomes the order id; with no options a
		// refund's order id stays null.
		List<MerchantOption> options = Arrays.asList(new MerchantOption(MerchantOptionType.ADDITIONAL_MERCHANT_DATA, "order-1"),
				new MerchantOption(MerchantOptionType.ADDITIONAL_MERCHANT_DATA, "order-2"));
		Payment payment = ConvertTimApi2Saferpay.createPayment(options, new com.velneria.timapi.Amount(1250, Currency.CHF));
		assertEquals("1250", payment.getAmount().getValue());
		assertEquals("CHF", payment.getAmount().getCurrencyCode());
		assertEquals("order-1", payment.getOrderId());
		assertNull(ConvertTimApi2Saferpay.createRefund(Collections.emptyList(), new com.velneria.timapi.Amount(5, Currency.JPY)).getOrderId());

		TransactionData data = new TransactionData();
		data.setSaferpayAlias("alias-7");
		// A TransactionData without an alias cannot give payment means and throws
		// IllegalArgumentException.
		assertEquals("alias-7", ConvertTimApi2Saferpay.createPaymentMeans(data).getAlias().getId());
		assertThrows(IllegalArgumentException.class, () -> ConvertTimApi2Saferpay.createPaymentMeans(new TransactionData()));

		// the Saferpay id comes back from the references that createTransactionInformation writes
		String ref = ConvertSaferpay2TimApi.createTransactionInformation(PAID, "TX42").getSixTrxRefNum();
		// The expected values show that "0:0:3:TX42" gives TX42 to both reference kinds, a 1:5:4
		// reference gives the capture reference its last three digits (789), and a 1:5:3 reference
		// leaves the transaction id null.
		assertEquals("TX42", ConvertTimApi2Saferpay.createTransactionReference(ref).getTransactionId());
		assertEquals("TX42", ConvertTimApi2Saferpay.createCaptureReference(ref).getTransactionId());
		assertEquals("789", ConvertTimApi2Saferpay.createCaptureReference("1:5:4:1234567800000042789").getTransactionId());
		assertNull(ConvertTimApi2Saferpay.createTransactionReference("1:5:3:TX42").getTransactionId());
	}

	@Test
	public void amountsAreRescaledToTheCurrencyExponent() {
		// CHF has exponent 2 here, so 1234 at exponent 3 is 12.34 rounded down to 123 and 1235 is
		// 12.35 rounded up to 124. Values at a lower exponent are multiplied: 123 at exponent 1
		// becomes 1230, 12 EUR at exponent 0 becomes 1200.
		assertEquals("123", ConvertTimApi2Saferpay.convertAmount(new com.velneria.timapi.Amount(1234, Currency.CHF, 3)).getValue());
		assertEquals("124", ConvertTimApi2Saferpay.convertAmount(new com.velneria.timapi.Amount(1235, Currency.CHF, 3)).getValue());
		assertEquals("1230", ConvertTimApi2Saferpay.convertAmount(new com.velneria.timapi.Amount(123, Currency.CHF, 1)).getValue());
		assertEquals("1200", ConvertTimApi2Saferpay.convertAmount(new com.velneria.timapi.Amount(12, Currency.EUR, 0)).getValue());
		assertNull(ConvertTimApi2Saferpay.convertAmountOrNull(null));
	}

	@Test
	public void saferpayResponsePartsBecomeTimObjects() {
		com.velneria.timapi.Amount amount = ConvertSaferpay2TimApi.convertAmount(amount("1250", "CHF"));
		assertEquals(1250, amount.getAmount());
		assertEquals(Currency.CHF, amount.getCurrency());

		// The rate "1.0480" becomes mantissa 10480 with exponent 4, keeping the trailing zero; the
		// payer amount and currency come from the DCC's own amount.
		AmountDcc dcc = ConvertSaferpay2TimApi.convertAmountDcc(dcc());
		assertEquals(1310, dcc.getAmount());
		assertEquals(Currency.EUR, dcc.getCurrency());
		assertEquals(10480, dcc.getRate());
		assertEquals(4, dcc.getRateExponent());
		assertEquals(35, dcc.getMarkup());
		assertEquals(1, dcc.getMarkupExponent());

		assertEquals("2026-12-18 09:30:05", ConvertSaferpay2TimApi.convertTimeDate(PAID).toString());

		CardData card = ConvertSaferpay2TimApi.convertCardData(visa());
		assertEquals("411111xxxxxx1111", card.getCardNumberPrintable());
		assertEquals("VISA", card.getBrandName());
		// the 1-based month with day 0 makes the last day of the expiry month
		assertEquals("2027-12-31 00:00:00", card.getCardExpiryDate().toString());

		// The Saferpay id TX42 ends both references, and the time stamp is the converted payment
		// time.
		TransactionInformation info = ConvertSaferpay2TimApi.createTransactionInformation(PAID, "TX42");
		assertEquals("0100000000000TX42", info.getAcqTransRef());
		assertEquals("0:0:3:TX42", info.getSixTrxRefNum());
		assertEquals("2026-12-18 09:30:05", info.getTimeStamp().toString());
	}

	@Test
	public void missingResponsePartsStayNullAndDecimalsAreSplit() {
		assertNull(ConvertSaferpay2TimApi.convertAmountOrNull(null));
		assertNull(ConvertSaferpay2TimApi.convertAmountDccOrNull(null));
		assertNull(ConvertSaferpay2TimApi.convertTimeDateOrNull(null));
		assertNull(ConvertSaferpay2TimApi.convertCardDataOrNull(null));
		// Payment means without card or brand still give a CardData, whose fields all stay null.
		CardData noCard = ConvertSaferpay2TimApi.convertCardData(new PaymentMeans());
		assertNull(noCard.getCardNumberPrintable());
		assertNull(noCard.getCardExpiryDate());
		assertNull(noCard.getBrandName());
		// Saferpay amount values must be whole minor units; a decimal point makes parsing throw
		// NumberFormatException.
		assertThrows(NumberFormatException.class, () -> ConvertSaferpay2TimApi.convertAmount(amount("12.50", "CHF")));
		// Null parses to zero mantissa and exponent. "12.0" gives 120 with exponent 1; in "-3.5%9"
		// the sign is dropped and the 9 after the percent sign is not read, leaving 35 with
		// exponent 1.
		assertArrayEquals(new long[] { 0, 0 }, ConvertSaferpay2TimApi.parseDecToMantExp(null));
		assertArrayEquals(new long[] { 120, 1 }, ConvertSaferpay2TimApi.parseDecToMantExp("12.0"));
		assertArrayEquals(new long[] { 35, 1 }, ConvertSaferpay2TimApi.parseDecToMantExp("-3.5%9"));
	}

	@Test
	public void receiptItemsAreFormattedIntoTwoReceipts() {
		// The item list adds an EXPONENT of 2 for both currencies, keeps the rate text as given,
		// trims the markup to "3.5", writes the expiry as MM/YY and splits the time stamp into
		// date and time items.
		List<ReceiptItem> items = ConvertSaferpay2TimApi.createReceiptItems(ReceiptType.PURCHASE, Recipient.BOTH, "T1000",
				amount("1250", "CHF"), dcc(), "42", PAID, visa()).getReceiptItem();
		StringBuilder types = new StringBuilder();
		for (ReceiptItem item : items)
			types.append(item.getReceiptItemType()).append('=').append(item.getValue()).append(' ');
		assertEquals("AMOUNT=1250 CURRENCY=CHF EXPONENT=2 AMOUNT_DCC=1310 CURRENCY_DCC=EUR EXPONENT_DCC=2 RATE_DCC=1.0480 "
				+ "MARKUP_DCC=3.5 BRAND_NAME=VISA CARD_EXPIRY_DATE=12/27 CARD_NUMBER_PRINTABLE_CARDHOLDER=411111xxxxxx1111 "
				+ "TIME_STAMP_DATE=18.12.2026 TIME_STAMP_TIME=09:30:05 TRX_SEQ_CNT=42 TRM_ID=T1000 ", types.toString());

		CustomReceiptFormatter formatter = new CustomReceiptFormatter();
		formatter.setLineFormatsCardholder(Arrays.asList(
				new LineFormat(Arrays.asList(new TextElement(TextType.FIELD_BRAND_NAME, TextAlignment.LEFT),
						new TextElement(TextType.FIELD_CARD_EXPIRY_DATE, TextAlignment.RIGHT))),
				new LineFormat(Arrays.asList(new TextElement(TextType.FIELD_CURRENCY, TextAlignment.LEFT),
						new TextElement(TextType.FIELD_AMOUNT, TextAlignment.RIGHT)))));
		formatter.setLineFormatsMerchant(Arrays.asList(
				new LineFormat(Arrays.asList(new TextElement(TextType.FIELD_TIME_STAMP_DATE, TextAlignment.LEFT),
						new TextElement(TextType.FIELD_TIME_STAMP_TIME, TextAlignment.RIGHT)))));
		// Default settings give 40 columns, as the expected widths show: 35 plus 5 and 34 plus 6.
		// With a null DCC the cardholder amount prints as 12.50.
		TerminalSettings settings = new TerminalSettings();
		List<Receipt> receipts = formatter.formatReceipt(new Terminal(settings),
				ConvertSaferpay2TimApi.createReceiptItems(ReceiptType.PURCHASE, Recipient.BOTH, "T1000", amount("1250", "CHF"), null, "42", PAID, visa()));
		assertEquals(2, receipts.size());
		assertEquals(Recipient.CARDHOLDER, receipts.get(0).getRecipient());
		assertEquals(String.format("%-35s%5s\n%-34s%6s\n", "VISA", "12/27", "CHF", "12.50"), receipts.get(0).getValue());
		assertEquals(String.format("%-32s%8s\n", "18.12.2026", "09:30:05"), receipts.get(1).getValue());

		// balance and activation receipts go to the merchant only
		com.velneria.timapi.TimeDate paid = ConvertSaferpay2TimApi.convertTimeDate(PAID);
		// Activation items reach only the merchant, so exactly one receipt is made.
		List<Receipt> activate = formatter.formatReceipt(new Terminal(settings), ConvertSaferpay2TimApi.createReceiptItemsActivate("T1000", paid, 3));
		assertEquals(1, activate.size());
		assertEquals(String.format("%-32s%8s\n", "18.12.2026", "09:30:05"), activate.get(0).getValue());
		// The helper marks any item not for the merchant with "!", so no mark means every
		// activation and balance item goes to the merchant alone.
		assertEquals("[TIME_STAMP_DATE, TIME_STAMP_TIME, TRM_ID, ACT_ID]", types(ConvertSaferpay2TimApi.createReceiptItemsActivate("T1000", paid, 3).getReceiptItem()));
		assertEquals("[TIME_STAMP_DATE, TIME_STAMP_TIME, TRM_ID]", types(ConvertSaferpay2TimApi.createReceiptItemsBalance("T1000", paid).getReceiptItem()));
	}

	private static String types(List<ReceiptItem> items) {
		List<Object> types = new java.util.ArrayList<>();
		for (ReceiptItem item : items)
			types.add(item.getReceiptItemType() + (item.getRecipient() == Recipient.MERCHANT ? "" : "!"));
		return types.toString();
	}
}
