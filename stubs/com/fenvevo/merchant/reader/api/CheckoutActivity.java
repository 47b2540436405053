// Stand-in for the card-payment app's SDK checkout screen (outside code, not served): charges the
// card presented on the reader (SumUpState, a random test card when none was presented) with the
// request's total and currency, and answers with the result extras and a TransactionInfo parcel.
package com.fenvevo.merchant.reader.api;

import android.content.Intent;

import com.fenvevo.checkout.core.models.TransactionInfo;
import com.fenvevo.reader.sdk.api.SumUpState;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.Locale;

public class CheckoutActivity extends SdkResultActivity {

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	@Override
	void answer(Intent request) {
		if (!SumUpState.isSignedIn()) {
			finishWith(SumUpAPI.Response.NOT_LOGGED_IN, "Not logged in", null);
			return;
		}
		BigDecimal total;
		SumUpPayment.Currency currency;
		try {
			total = new BigDecimal(request.getStringExtra(SumUpPayment.EXTRA_TOTAL));
			currency = SumUpPayment.Currency.valueOf(request.getStringExtra(SumUpPayment.EXTRA_CURRENCY));
		} catch (RuntimeException e) {
			finishWith(SumUpAPI.Response.INVALID_PARAM, "Invalid total or currency", null);
			return;
		}
		if (total.signum() <= 0 || total.scale() > 2) {
			finishWith(SumUpAPI.Response.INVALID_PARAM, "Invalid total: " + total.toPlainString(), null);
			return;
		}
		String foreignId = request.getStringExtra(SumUpPayment.EXTRA_FOREIGN_ID);
		if (foreignId != null && !SumUpState.useForeignId(foreignId)) {
			finishWith(SumUpAPI.Response.DUPLICATE_FOREIGN_TX_ID, "Duplicate foreign transaction id: " + foreignId, null);
			return;
		}
		// No card is read and nothing is charged. The card presented through SumUpState, or else a
		// random test number starting with 4, is accepted only when its Luhn check digit is valid,
		// and the transaction code is drawn at random.
		String pan = SumUpState.cardNumber();
		if (pan == null) pan = randomTestCard();
		boolean accepted = luhnValid(pan);
		String txCode = txCode();
		TransactionInfo info = new TransactionInfo(txCode, SumUpState.merchantCode(), total.doubleValue(), null,
				currency.name(), accepted ? "SUCCESSFUL" : "FAILED", "POS", SumUpState.entryMode(),
				new TransactionInfo.Card(cardType(pan), pan.substring(Math.max(0, pan.length() - 4))), null);
		Intent data = new Intent();
		data.putExtra(SumUpAPI.Response.TX_CODE, txCode);
		// The receipt screen comes after the success screen; skipping it sends no receipt.
		data.putExtra(SumUpAPI.Response.RECEIPT_SENT,
				accepted && !request.getBooleanExtra(SumUpPayment.EXTRA_SKIP_SUCCESS, false));
		data.putExtra(SumUpAPI.Response.TX_INFO, info);
		String title = request.getStringExtra(SumUpPayment.EXTRA_TITLE);
		String what = String.format(Locale.ROOT, "%s %s%s", total.toPlainString(), currency.name(),
				title != null ? " (" + title + ")" : "");
		if (accepted) finishWith(SumUpAPI.Response.SUCCESSFUL, "Transaction successful: " + what, data);
		else finishWith(SumUpAPI.Response.TRANSACTION_FAILED, "Card declined: " + what, data);
	}

	private static String txCode() {
		StringBuilder sb = new StringBuilder("T");
		for (int i = 0; i < 9; i++) sb.append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
		return sb.toString();
	}

	static boolean luhnValid(String pan) {
		if (pan.length() < 12 || pan.length() > 19) return false;
		int sum = 0;
		for (int i = 0; i < pan.length(); i++) {
			char c = pan.charAt(pan.length() - 1 - i);
			if (c < '0' || c > '9') return false;
			int d = c - '0';
			if (i % 2 == 1) { d *= 2; if (d > 9) d -= 9; }
			sum += d;
		}
		return sum % 10 == 0;
	}

	static String cardType(String pan) {
		if (pan.startsWith("4")) return "VISA";
		if (pan.startsWith("34") || pan.startsWith("37")) return "AMEX";
		if (pan.length() >= 2 && pan.charAt(0) == '5' && pan.charAt(1) >= '1' && pan.charAt(1) <= '5') return "MASTERCARD";
		if (pan.length() >= 4 && pan.startsWith("2")) {
			int p = Integer.parseInt(pan.substring(0, 4));
			if (p >= 2221 && p <= 2720) return "MASTERCARD";
		}
		if (pan.startsWith("6")) return "MAESTRO";
		return "UNKNOWN";
	}

	/** A random 16-digit card number with a valid check digit. */
	static String randomTestCard() {
		StringBuilder sb = new StringBuilder("4");
		while (sb.length() < 15) sb.append(RANDOM.nextInt(10));
		for (int check = 0; check < 10; check++) {
			if (luhnValid(sb.toString() + check)) return sb.toString() + check;
		}
		throw new IllegalStateException();
	}
}
