// Stand-in for the card-payment app's SDK state holder (outside code, not served): keeps the
// application context and the SDK's session in memory: the signed-in merchant, the paired card
// reader, the card that the next checkout is paid with and the foreign transaction ids used.
package com.fenvevo.reader.sdk.api;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public final class SumUpState {

	private static Context appContext;
	private static String affiliateKey;
	private static String merchantCode;
	private static boolean readerConnected;
	private static boolean readerPrepared;
	private static String cardNumber;
	private static String entryMode = "CONTACTLESS";
	private static final Set<String> usedForeignIds = new HashSet<>();

	private SumUpState() {}

	/** Called once by the application before the SDK is used. */
	public static synchronized void init(Context context) {
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized Context context() {
		return appContext;
	}

	public static synchronized boolean isInitialised() {
		return appContext != null;
	}

	public static synchronized void signIn(String key, String merchant) {
		affiliateKey = key;
		merchantCode = merchant;
	}

	public static synchronized void signOut() {
		affiliateKey = null;
		merchantCode = null;
		readerConnected = false;
		readerPrepared = false;
	}

	public static synchronized boolean isSignedIn() {
		return merchantCode != null;
	}

	public static synchronized String affiliateKey() {
		return affiliateKey;
	}

	public static synchronized String merchantCode() {
		return merchantCode;
	}

	public static synchronized void setReaderConnected(boolean connected) {
		readerConnected = connected;
		if (!connected) readerPrepared = false;
	}

	public static synchronized boolean isReaderConnected() {
		return readerConnected;
	}

	public static synchronized void setReaderPrepared(boolean prepared) {
		readerPrepared = prepared;
	}

	public static synchronized boolean isReaderPrepared() {
		return readerPrepared;
	}

	/** The card the next checkout is paid with (digits) and how it is presented. */
	public static synchronized void presentCard(String number, String mode) {
		cardNumber = number;
		if (mode != null) entryMode = mode;
	}

	public static synchronized String cardNumber() {
		return cardNumber;
	}

	public static synchronized String entryMode() {
		return entryMode;
	}

	/** Records a foreign transaction id; false when it was used before in this session. */
	public static synchronized boolean useForeignId(String id) {
		return usedForeignIds.add(id);
	}

	/** Forgets the whole session (used between runs in one process). */
	public static synchronized void reset() {
		signOut();
		cardNumber = null;
		entryMode = "CONTACTLESS";
		usedForeignIds.clear();
	}
}
