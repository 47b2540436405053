// Stand-in for the card-payment app's SDK entry point (outside code, not served): opens the SDK's
// own login, checkout and card-reader activities for a result and answers session queries from
// SumUpState. The activities answer with the extras smp-result-code, smp-message, smp-tx-code,
// smp-receipt-sent and smp-tx-info.
package com.fenvevo.merchant.reader.api;

import android.app.Activity;
import android.content.Intent;

import com.fenvevo.reader.sdk.api.SumUpState;

public final class SumUpAPI {

	/** Result extras and codes of the SDK's activities. */
	public static final class Response {
		public static final String RESULT_CODE = "smp-result-code";
		public static final String MESSAGE = "smp-message";
		public static final String TX_CODE = "smp-tx-code";
		public static final String RECEIPT_SENT = "smp-receipt-sent";
		public static final String TX_INFO = "smp-tx-info";

		public static final int SUCCESSFUL = 1;
		public static final int TRANSACTION_FAILED = 2;
		public static final int INVALID_PARAM = 4;
		public static final int INVALID_TOKEN = 5;
		public static final int NOT_LOGGED_IN = 8;
		public static final int DUPLICATE_FOREIGN_TX_ID = 9;
		public static final int INVALID_AFFILIATE_KEY = 10;
		public static final int ALREADY_LOGGED_IN = 11;

		private Response() {}
	}

	static final String EXTRA_AFFILIATE_KEY = "login-affiliate-key";
	static final String EXTRA_ACCESS_TOKEN = "login-access-token";

	private SumUpAPI() {}

	private static void requireInit() {
		if (!SumUpState.isInitialised()) throw new IllegalStateException("SumUpState.init was not called");
	}

	public static void openLoginActivity(Activity activity, SumUpLogin login, int requestCode) {
		requireInit();
		Intent intent = new Intent(activity, LoginActivity.class);
		intent.putExtra(EXTRA_AFFILIATE_KEY, login.getAffiliateKey());
		intent.putExtra(EXTRA_ACCESS_TOKEN, login.getAccessToken());
		activity.startActivityForResult(intent, requestCode);
	}

	public static void checkout(Activity activity, SumUpPayment payment, int requestCode) {
		requireInit();
		Intent intent = new Intent(activity, CheckoutActivity.class);
		payment.writeTo(intent);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void openCardReaderPage(Activity activity, int requestCode) {
		requireInit();
		activity.startActivityForResult(new Intent(activity, CardReaderActivity.class), requestCode);
	}

	public static boolean isLoggedIn() {
		requireInit();
		return SumUpState.isSignedIn();
	}

	public static boolean isCardReaderConnected() {
		requireInit();
		return SumUpState.isReaderConnected();
	}

	/** Wakes the paired reader so the next checkout starts at once; nothing to wake without one. */
	public static void prepareForCheckout() {
		requireInit();
		if (!SumUpState.isSignedIn()) throw new IllegalStateException("not logged in");
		SumUpState.setReaderPrepared(SumUpState.isReaderConnected());
	}

	public static void logout() {
		requireInit();
		SumUpState.signOut();
	}
}
