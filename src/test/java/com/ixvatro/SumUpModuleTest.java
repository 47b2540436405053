/*
 * Exercises SumUpModule against a fake reader SDK, making each promise-style call through
 * AppHarness and checking its error code or the resultCode in its JSON answer. Sign-in and
 * checkout each allow one request in flight and answer BUSY to a second one. The session lasts
 * until logout, and checkout, the card-reader page and the reader connection all depend on it. The
 * last test feeds activity results straight into React to check that a request settles only once.
 */
package com.ixvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fenvevo.reader.sdk.api.SumUpState;
import com.ixvatro.start.Devices;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SumUpModuleTest {

	private AppHarness app;
	private SumUpModule sumUp;

	@Before
	public void start() {
		app = AppHarness.start();
		sumUp = app.module(SumUpModule.class);
	}

	@Test
	public void signInKeepsTheSessionUntilLogout() throws Exception {
		// An empty key, or a token sign-in with a null token, is rejected before any sign-in
		// starts.
		assertEquals("INVALID_PARAM", app.call(p -> sumUp.login("", p)).code);
		assertEquals("INVALID_PARAM", app.call(p -> sumUp.loginWithToken("key-1", null, p)).code);

		// Left open so that the next login finds a sign-in already in flight.
		AppHarness.Outcome first = new AppHarness.Outcome();
		sumUp.login("key-1", first);
		assertEquals("BUSY", app.call(p -> sumUp.login("key-1", p)).code);
		assertEquals(1, app.await(first).json().getInt("resultCode"));
		assertEquals(Boolean.TRUE, app.call(sumUp::isLoggedIn).value);
		// a second sign-in while signed in answers "already logged in", which counts as success
		assertEquals(11, app.call(p -> sumUp.loginWithToken("key-1", "token", p)).json().getInt("resultCode"));

		assertEquals(Boolean.TRUE, app.call(sumUp::logout).value);
		assertEquals(Boolean.FALSE, app.call(sumUp::isLoggedIn).value);
		// After logout a token sign-in runs again, and the fake rejects this token with resultCode
		// 5.
		AppHarness.Outcome bad = app.call(p -> sumUp.loginWithToken("key-1", "bad token", p));
		assertEquals("LOGIN_FAILED", bad.code);
		assertEquals(5, bad.json().getInt("resultCode"));
	}

	@Test
	public void checkoutAnswersFromThePayment() throws Exception {
		// Before any login, checkout answers NOT_LOGGED_IN, with resultCode 8 in its JSON.
		AppHarness.Outcome out = app.call(p -> sumUp.checkout("12.50", "EUR", "Coffee", "", false, p));
		assertEquals("NOT_LOGGED_IN", out.code);
		assertEquals(8, out.json().getInt("resultCode"));

		app.call(p -> sumUp.login("key-1", p));
		assertEquals(Boolean.TRUE, app.call(sumUp::prepareForCheckout).value);
		// Input checks: a lower-case currency, a zero amount and a comma decimal are each refused
		// with their own code, while a null currency comes back as PAYMENT_ERROR.
		assertEquals("INVALID_CURRENCY", app.call(p -> sumUp.checkout("1", "eur", "", "", false, p)).code);
		assertEquals("INVALID_AMOUNT", app.call(p -> sumUp.checkout("0.00", "EUR", "", "", false, p)).code);
		assertEquals("INVALID_AMOUNT", app.call(p -> sumUp.checkout("1,50", "EUR", "", "", false, p)).code);
		assertEquals("PAYMENT_ERROR", app.call(p -> sumUp.checkout("1", null, "", "", false, p)).code);

		// Sets the card the fake reader reads on the next checkout, together with its entry mode.
		SumUpState.presentCard("5555555555554444", "CHIP");
		AppHarness.Outcome paying = new AppHarness.Outcome();
		sumUp.checkout("12.50", "EUR", "Coffee", "order-7", false, paying);
		assertEquals("BUSY", app.call(p -> sumUp.checkout("1", "EUR", "", "", false, p)).code);
		JSONObject paid = app.await(paying).json();
		assertEquals(1, paid.getInt("resultCode"));
		// The transaction details repeat the top-level transactionCode; the amount string 12.50
		// comes back as the number 12.5, and the card shows as MASTERCARD ending in 4444.
		JSONObject tx = paid.getJSONObject("transactionInfo");
		assertEquals(paid.getString("transactionCode"), tx.getString("transactionCode"));
		assertEquals(12.5, tx.getDouble("amount"), 0);
		assertEquals("EUR", tx.getString("currency"));
		assertEquals("MASTERCARD", tx.getString("cardType"));
		assertEquals("4444", tx.getString("cardLast4Digits"));
		assertEquals("CHIP", tx.getString("entryMode"));

		// the same foreign id again, then a card that fails its check digit: rejected with the SDK's code
		assertEquals(9, app.call(p -> sumUp.checkout("2", "EUR", "", "order-7", false, p)).json().getInt("resultCode"));
		SumUpState.presentCard("4111111111111112", null);
		AppHarness.Outcome declined = app.call(p -> sumUp.checkout("2", "CHF", "Tea", "", false, p));
		assertEquals("PAYMENT_FAILED", declined.code);
		assertEquals(2, declined.json().getInt("resultCode"));
	}

	@Test
	public void cardReaderPageConnectsTheReader() throws Exception {
		// The card-reader page needs a session: it answers 8 before login and 1 after, only the
		// opened page connects the reader, and logout drops the connection.
		assertEquals(8, app.call(sumUp::openCardReaderPage).json().getInt("resultCode"));
		app.call(p -> sumUp.login("key-1", p));
		assertEquals(Boolean.FALSE, app.call(sumUp::isCardReaderConnected).value);
		assertEquals(1, app.call(sumUp::openCardReaderPage).json().getInt("resultCode"));
		assertEquals(Boolean.TRUE, app.call(sumUp::isCardReaderConnected).value);
		app.call(sumUp::logout);
		assertEquals(Boolean.FALSE, app.call(sumUp::isCardReaderConnected).value);
	}

	@Test
	public void externalAppIsFoundAndLaunchedOnceInstalled() throws Exception {
		JSONObject none = app.call(sumUp::detectInstalledApp).json();
		assertFalse(none.getBoolean("anyInstalled"));
		assertEquals("NO_APP_INSTALLED", app.call(sumUp::launchExternalApp).code);

		// Registers the payments app as installed on the fake device, so that detection and launch
		// succeed.
		Devices.install("com.fenvevo.merchant.reader.payments", "Payments");
		JSONObject found = app.call(sumUp::detectInstalledApp).json();
		assertEquals("com.fenvevo.merchant.reader.payments", found.getJSONArray("installedPackages").getString(0));
		assertEquals("com.fenvevo.merchant.reader.payments",
				app.call(sumUp::launchExternalApp).json().getString("launchedPackage"));
		Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.fenvevo.merchant.reader.payments", launched.getComponent().getPackageName());
		// The intent is read from the application and must carry FLAG_ACTIVITY_NEW_TASK, which
		// Android requires for starting an activity from outside an activity context.
		assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void eachRequestSettlesOnceAndResultsWithoutRequestAreDropped() throws Exception {
		AppHarness.Outcome login = new AppHarness.Outcome();
		sumUp.login("key-1", login);
		app.pumpUntil(() -> false, 50); // the login activity runs and answers
		// Late results arrive after the login has answered: one with a result-code extra, then one
		// for 1003 with no data and no open request; neither may settle anything a second time.
		Intent again = new Intent().putExtra("smp-result-code", 2);
		app.react.onActivityResult(app.main.get(), 1001, 0, again);
		app.react.onActivityResult(app.main.get(), 1003, 0, null);
		assertEquals(1, login.settles.size());
		// a result without data resolves the open card-reader page; its own answer later finds no request
		AppHarness.Outcome open = new AppHarness.Outcome();
		sumUp.openCardReaderPage(open);
		app.react.onActivityResult(app.main.get(), 1003, 0, null);
		assertEquals("[resolve]", open.settles.toString());
		// Gives the page's own later answer time to arrive; it must find no request and leave the
		// promise with its single resolve.
		app.pumpUntil(() -> false, 50);
		assertEquals(1, open.settles.size());
	}
}
