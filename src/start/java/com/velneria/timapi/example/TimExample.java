package com.velneria.timapi.example;

import com.velneria.timapi.MerchantOption;
import com.velneria.timapi.Receipt;
import com.velneria.timapi.ReceiptItem;
import com.velneria.timapi.ReceiptItems;
import com.velneria.timapi.Terminal;
import com.velneria.timapi.TerminalSettings;
import com.velneria.timapi.TransactionInformation;
import com.velneria.timapi.backends.BackendComm;
import com.velneria.timapi.backends.SixTransactionReference;
import com.velneria.timapi.comm.LoopbackTerminal;
import com.velneria.timapi.constants.Currency;
import com.velneria.timapi.constants.MerchantOptionType;
import com.velneria.timapi.constants.ReceiptType;
import com.velneria.timapi.constants.Recipient;
import com.velneria.timapi.constants.ResultCode;
import com.velneria.timapi.protocol.TimeDate;
import com.velneria.timapi.protocol.saferpay.Amount;
import com.velneria.timapi.protocol.saferpay.Brand;
import com.velneria.timapi.protocol.saferpay.Card;
import com.velneria.timapi.protocol.saferpay.Dcc;
import com.velneria.timapi.protocol.saferpay.PaymentMeans;
import com.velneria.timapi.protocol.saferpay.Refund;
import com.velneria.timapi.protocol.saferpay.RequestHeader;
import com.velneria.timapi.receipts.CustomReceiptFormatter;
import com.velneria.timapi.receipts.CustomReceiptFormatter.Condition;
import com.velneria.timapi.receipts.CustomReceiptFormatter.LineFormat;
import com.velneria.timapi.receipts.CustomReceiptFormatter.TextAlignment;
import com.velneria.timapi.receipts.CustomReceiptFormatter.TextElement;
import com.velneria.timapi.receipts.CustomReceiptFormatter.TextType;
import com.velneria.timapi.receipts.CustomReceiptFormatter.TranslatedText;
import com.velneria.timapi.statemachine.saferpay.ConvertSaferpay2TimApi;
import com.velneria.timapi.statemachine.saferpay.ConvertTimApi2Saferpay;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Example of the terminal library (plain JVM, nothing of Android): reads a Saferpay payment
 * response from a properties file (saferpay-payment.properties next to this file, or the one
 * that TIM_EXAMPLE_INPUT names), turns it into TIM objects, builds its receipt items, formats the
 * cardholder and merchant receipts, then builds the Saferpay request parts that refund it. Last,
 * it opens a socket link to a terminal stand-in on loopback and exchanges one message with it.
 */
public class TimExample {
	public static void main(String[] args) throws IOException, InterruptedException {
		// The input file: TIM_EXAMPLE_INPUT, else the sample next to this file (the start runs in
		// the project folder). Not standard input: the build's earlier steps may take it.
		String input = System.getenv().getOrDefault("TIM_EXAMPLE_INPUT", "src/start/java/com/velneria/timapi/example/saferpay-payment.properties");
		Properties in = new Properties();
		try (Reader reader = Files.newBufferedReader(Paths.get(input), StandardCharsets.UTF_8)) {
			in.load(reader);
		}
		if (in.getProperty("Transaction.Id") == null) {
			System.err.println("usage: TIM_EXAMPLE_INPUT=<file> (keys as in saferpay-payment.properties; Transaction.Id missing in " + input + ")");
			System.exit(2);
		}

		TerminalSettings settings = new TerminalSettings();
		settings.setTerminalId(in.getProperty("Terminal.Id"));
		settings.setSaferpayCustomerId(in.getProperty("Terminal.SaferpayCustomerId"));
		Terminal terminal = new Terminal(settings);

		// the response's parts
		Amount amount = amount(in, "Transaction.Amount");
		Dcc dcc = null;
		if (in.getProperty("Dcc.PayerAmount.Value") != null) {
			dcc = new Dcc();
			dcc.setPayerAmount(amount(in, "Dcc.PayerAmount"));
			dcc.setExchangeRate(in.getProperty("Dcc.ExchangeRate"));
			dcc.setMarkup(in.getProperty("Dcc.Markup"));
		}
		PaymentMeans means = new PaymentMeans();
		if (in.getProperty("PaymentMeans.Brand.Name") != null) {
			means.setBrand(new Brand());
			means.getBrand().setName(in.getProperty("PaymentMeans.Brand.Name"));
		}
		if (in.getProperty("PaymentMeans.Card.MaskedNumber") != null) {
			means.setCard(new Card());
			means.getCard().setMaskedNumber(in.getProperty("PaymentMeans.Card.MaskedNumber"));
			means.getCard().setExpYear(Integer.valueOf(in.getProperty("PaymentMeans.Card.ExpYear")));
			means.getCard().setExpMonth(Integer.valueOf(in.getProperty("PaymentMeans.Card.ExpMonth")));
		}
		LocalDateTime date = LocalDateTime.parse(in.getProperty("Transaction.Date"));
		TimeDate paid = new TimeDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth(), date.getHour(), date.getMinute(), date.getSecond());
		String id = in.getProperty("Transaction.Id");

		System.out.println("== Saferpay payment response as TIM objects");
		System.out.println("time:        " + ConvertSaferpay2TimApi.convertTimeDate(paid));
		System.out.println("card data:   " + ConvertSaferpay2TimApi.convertCardData(means));
		TransactionInformation info = ConvertSaferpay2TimApi.createTransactionInformation(paid, id);
		System.out.println("transaction: " + info);

		ReceiptItems items = ConvertSaferpay2TimApi.createReceiptItems(ReceiptType.PURCHASE, Recipient.BOTH, terminal.getSettings().getTerminalId(),
				amount, dcc, in.getProperty("Transaction.SeqCount"), paid, means);
		System.out.println("\n== receipt items");
		for (ReceiptItem item : items.getReceiptItem())
			System.out.println(item.getReceiptItemType() + " = " + item.getValue());
		for (Receipt receipt : formatter().formatReceipt(terminal, items))
			System.out.println("\n== " + receipt.getRecipient().toString().toLowerCase() + " receipt\n" + receipt.getValue());

		System.out.println("== Saferpay request parts to refund this payment");
		RequestHeader header = ConvertTimApi2Saferpay.createRequestHeader(terminal);
		System.out.println("request header:        spec version " + header.getSpecVersion() + ", customer id " + header.getCustomerId());
		List<MerchantOption> options = in.getProperty("Transaction.OrderId") == null ? Collections.<MerchantOption>emptyList()
				: Collections.singletonList(new MerchantOption(MerchantOptionType.ADDITIONAL_MERCHANT_DATA, in.getProperty("Transaction.OrderId")));
		// the register refunds the whole amount, held in the currency's minor units
		com.velneria.timapi.Amount paidAmount = new com.velneria.timapi.Amount(Long.parseLong(amount.getValue()), Currency.withCode(amount.getCurrencyCode()));
		Refund refund = ConvertTimApi2Saferpay.createRefund(options, paidAmount);
		System.out.println("refund:                " + refund.getAmount().getValue() + " " + refund.getAmount().getCurrencyCode() + ", order id " + refund.getOrderId());
		String ref = info.getSixTrxRefNum();
		System.out.println("capture reference:     transaction id " + ConvertTimApi2Saferpay.createCaptureReference(ref).getTransactionId()
				+ " (from " + ref + ", acquirer " + SixTransactionReference.parseAcqId(ref) + ")");

		System.out.println("\n== one message over a socket link to the terminal stand-in (loopback, it answers what it receives)");
		try (LoopbackTerminal standIn = new LoopbackTerminal()) {
			TerminalSettings link = new TerminalSettings();
			link.setConnectionIPString("localhost");
			link.setConnectionIPPort(standIn.getPort());
			LinkBackend backend = new LinkBackend(new Terminal(link));
			backend.commConnect();
			System.out.println("link:     " + backend.events.poll(10, TimeUnit.SECONDS));
			byte[] message = ("\u0001Refund " + refund.getOrderId()).getBytes(StandardCharsets.UTF_8);
			backend.sendMessage(message);
			System.out.println("answer:   " + backend.events.poll(10, TimeUnit.SECONDS));
			backend.commDisconnect();
		}
	}

	/** The caller's backend: the link's events, as text, go to a queue. */
	static class LinkBackend extends BackendComm {
		final BlockingQueue<String> events = new LinkedBlockingQueue<>();

		LinkBackend(Terminal terminal) {
			super(terminal, null);
		}

		void sendMessage(byte[] message) throws IOException {
			getCommEndpoint().sendMessage(message.length, message);
		}

		@Override
		public void connected() {
			events.add("connected");
		}

		@Override
		public void disconnected() {
			events.add("disconnected");
		}

		@Override
		public void connectionFailed(ResultCode result) {
			events.add("failed: " + result);
		}

		@Override
		public void messageReceived(byte[] message) {
			events.add(new String(message, 1, message.length - 1, StandardCharsets.UTF_8));
		}
	}

	private static Amount amount(Properties in, String prefix) {
		Amount amount = new Amount();
		amount.setValue(in.getProperty(prefix + ".Value"));
		amount.setCurrencyCode(in.getProperty(prefix + ".CurrencyCode"));
		return amount;
	}

	private static TextElement text(TranslatedText label) {
		return new TextElement(label, "%s", TextAlignment.LEFT);
	}

	private static TextElement field(TextType type, TextAlignment alignment) {
		return new TextElement(type, alignment);
	}

	/** One layout for both receipts; the first line names the recipient. */
	private static CustomReceiptFormatter formatter() {
		List<LineFormat> common = Arrays.asList(
				new LineFormat(Arrays.asList(field(TextType.TRANSACTION_TYPE, TextAlignment.CENTER))),
				new LineFormat(Arrays.asList(field(TextType.FIELD_BRAND_NAME, TextAlignment.LEFT), field(TextType.FIELD_CARD_EXPIRY_DATE, TextAlignment.RIGHT))),
				new LineFormat(Arrays.asList(field(TextType.FIELD_CARD_NUMBER_PRINTABLE_CARDHOLDER, TextAlignment.LEFT))),
				new LineFormat(Arrays.asList(field(TextType.FIELD_TIME_STAMP_DATE, TextAlignment.LEFT), field(TextType.FIELD_TIME_STAMP_TIME, TextAlignment.RIGHT))),
				new LineFormat(Arrays.asList(text(TranslatedText.TRM_ID), field(TextType.FIELD_TRM_ID, TextAlignment.RIGHT))),
				new LineFormat(Arrays.asList(text(TranslatedText.TRX_SEQ_CNT), field(TextType.FIELD_TRX_SEQ_CNT, TextAlignment.RIGHT))),
				new LineFormat(Arrays.asList(field(TextType.DASHED_LINE, TextAlignment.LEFT))),
				new LineFormat(Arrays.asList(text(TranslatedText.TRX_CURR), field(TextType.FIELD_CURRENCY, TextAlignment.RIGHT), new TextElement(" ", TextAlignment.RIGHT), field(TextType.FIELD_AMOUNT, TextAlignment.RIGHT))),
				new LineFormat(Condition.DCC, Arrays.asList(text(TranslatedText.LOCAL_CURR), field(TextType.FIELD_CURRENCY_DCC, TextAlignment.RIGHT), new TextElement(" ", TextAlignment.RIGHT), field(TextType.FIELD_AMOUNT_DCC, TextAlignment.RIGHT))),
				new LineFormat(Condition.DCC, Arrays.asList(text(TranslatedText.RATE), field(TextType.FIELD_RATE_DCC, TextAlignment.RIGHT))),
				new LineFormat(Condition.DCC, Arrays.asList(text(TranslatedText.MARKUP), field(TextType.FIELD_MARKUP_DCC, TextAlignment.RIGHT), new TextElement("%", TextAlignment.RIGHT))));
		CustomReceiptFormatter formatter = new CustomReceiptFormatter();
		List<LineFormat> cardholder = new ArrayList<>(Collections.singletonList(new LineFormat(Arrays.asList(new TextElement(TranslatedText.CARDHOLDER, "%s", TextAlignment.CENTER)))));
		cardholder.addAll(common);
		formatter.setLineFormatsCardholder(cardholder);
		List<LineFormat> merchant = new ArrayList<>(Collections.singletonList(new LineFormat(Arrays.asList(new TextElement(TranslatedText.MERCHANT, "%s", TextAlignment.CENTER)))));
		merchant.addAll(common);
		formatter.setLineFormatsMerchant(merchant);
		return formatter;
	}
}
