/*
 * Bridges React Native calls to the SumUpAPI SDK. Login, checkout and the card-reader page each
 * start an SDK activity with its own request code and park the caller's Promise in a matching
 * field. The listener registered in the constructor routes onActivityResult by request code to a
 * handler. That handler takes the Promise, clears the field, and resolves or rejects it from the
 * result extras. A non-null field marks its flow as busy, so a second call of the same kind is
 * rejected until the result arrives or the launch fails. The other methods query SDK state or find
 * and launch apps by package name, and they settle their Promise immediately.
 */
package com.ixvatro;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.fenvevo.checkout.core.models.TransactionInfo;
import com.fenvevo.merchant.reader.api.SumUpAPI;
import com.fenvevo.merchant.reader.api.SumUpLogin;
import com.fenvevo.merchant.reader.api.SumUpPayment;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Native bridge to the SumUp SDK. Uses the SumUpAPI Activity-result pattern:
 * login / checkout / card-reader are launched as SumUp activities and the
 * result is delivered back through onActivityResult into the waiting Promise.
 *
 * Result code 1 == success; for login, 11 also counts as success.
 */
public class SumUpModule extends ReactContextBaseJavaModule {

  private static final String TAG = "SumUpModule";

  /**
   * These request codes pair each launched activity with its handler in onActivityResult, so they
   * must stay distinct from one another.
   */
  private static final int REQUEST_CODE_LOGIN = 1001;
  private static final int REQUEST_CODE_PAYMENT = 1002;
  private static final int REQUEST_CODE_CARD_READER = 1003;

  /**
   * Checked in list order; launchExternalApp starts the first entry that has a launch intent.
   */
  private static final List<String> KNOWN_SUMUP_PACKAGES =
    Arrays.asList("com.fenvevo.merchant", "com.fenvevo.merchant.reader.payments");

  /**
   * Each field holds the Promise of the one flow of its kind in progress, and non-null means busy.
   * Handlers clear the field before settling, so a late or repeated result finds null and is
   * ignored.
   */
  private Promise mLoginPromise;
  private Promise mPaymentPromise;
  private Promise mCardReaderPromise;

  public SumUpModule(ReactApplicationContext reactContext) {
    super(reactContext);
    // Field initializers run after super() and before this body, so mActivityEventListener is
    // already assigned here even though it is declared further down.
    reactContext.addActivityEventListener(mActivityEventListener);
  }

  @Override
  public String getName() {
    return "SumUpModule";
  }

  /**
   * Builds the userInfo map attached to some rejections so JS can read the numeric resultCode.
   */
  private static WritableMap codeInfo(int resultCode) {
    WritableMap m = Arguments.createMap();
    m.putInt("resultCode", resultCode);
    return m;
  }

  private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
      try {
        // The listener receives every activity result delivered to the React context; request
        // codes not listed here are ignored.
        switch (requestCode) {
          case REQUEST_CODE_LOGIN:
            handleLoginResult(data);
            break;
          case REQUEST_CODE_PAYMENT:
            handlePaymentResult(data);
            break;
          case REQUEST_CODE_CARD_READER:
            handleCardReaderResult(data);
            break;
          default:
            break;
        }
      } catch (Throwable t) {
        // Reject the pending promise if we can identify it, and log — never rethrow.
        Log.e(TAG, "onActivityResult failed for requestCode " + requestCode, t);
        // Only the promise for the failing request code is rejected and cleared, so other pending
        // flows stay intact.
        Promise toReject = null;
        if (requestCode == REQUEST_CODE_LOGIN) {
          toReject = mLoginPromise;
          mLoginPromise = null;
        } else if (requestCode == REQUEST_CODE_PAYMENT) {
          toReject = mPaymentPromise;
          mPaymentPromise = null;
        } else if (requestCode == REQUEST_CODE_CARD_READER) {
          toReject = mCardReaderPromise;
          mCardReaderPromise = null;
        }
        if (toReject != null) {
          toReject.reject("RESULT_ERROR", "SumUp result handling failed: " + t.getMessage());
        }
      }
    }
  };

  private void startLogin(final SumUpLogin sumupLogin, final Promise promise) {
    // currentActivity is effectively final, which lets the Runnable below capture it.
    Activity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      promise.reject("NO_ACTIVITY", "Activity not available");
      return;
    }
    if (mLoginPromise != null) {
      promise.reject("BUSY", "SumUp login already in progress");
      return;
    }
    // The promise is stored before posting to the UI thread so the result handler can find it. If
    // the launch throws, the catch clears and rejects it so the flow does not stay busy.
    mLoginPromise = promise;
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override public void run() {
        try {
          // On success the promise stays pending until handleLoginResult settles it.
          SumUpAPI.openLoginActivity(currentActivity, sumupLogin, REQUEST_CODE_LOGIN);
        } catch (Throwable t) {
          Log.e(TAG, "openLoginActivity failed", t);
          Promise p = mLoginPromise;
          mLoginPromise = null;
          if (p != null) p.reject("LOGIN_ERROR", "SumUp login could not start: " + t.getMessage());
        }
      }
    });
  }

  @ReactMethod
  public void login(String affiliateKey, final Promise promise) {
    try {
      // Null or empty keys reject INVALID_PARAM before any builder or activity work is done.
      if (affiliateKey == null || affiliateKey.isEmpty()) {
        promise.reject("INVALID_PARAM", "affiliateKey missing");
        return;
      }
      startLogin(SumUpLogin.builder(affiliateKey).build(), promise);
    } catch (Throwable t) {
      Log.e(TAG, "login failed", t);
      promise.reject("LOGIN_ERROR", "SumUp login failed: " + t.getMessage());
    }
  }

  @ReactMethod
  public void loginWithToken(String affiliateKey, String accessToken, final Promise promise) {
    try {
      // Both values must be non-empty; for example, a null token rejects INVALID_PARAM without
      // touching mLoginPromise.
      if (affiliateKey == null || affiliateKey.isEmpty()
        || accessToken == null || accessToken.isEmpty()) {
        promise.reject("INVALID_PARAM", "affiliateKey/accessToken missing");
        return;
      }
      startLogin(SumUpLogin.builder(affiliateKey).accessToken(accessToken).build(), promise);
    } catch (Throwable t) {
      Log.e(TAG, "loginWithToken failed", t);
      promise.reject("LOGIN_ERROR", "SumUp token login failed: " + t.getMessage());
    }
  }

  @ReactMethod
  public void logout(Promise promise) {
    try {
      SumUpAPI.logout();
      promise.resolve(true);
    } catch (Throwable t) {
      Log.e(TAG, "logout failed", t);
      promise.reject("LOGOUT_ERROR", "SumUp logout failed: " + t.getMessage());
    }
  }

  @ReactMethod
  public void isLoggedIn(Promise promise) {
    try {
      // Any SDK error resolves false instead of rejecting, so JS always receives a plain boolean.
      promise.resolve(SumUpAPI.isLoggedIn());
    } catch (Throwable t) {
      Log.e(TAG, "isLoggedIn failed", t);
      promise.resolve(false);
    }
  }

  @ReactMethod
  public void isCardReaderConnected(Promise promise) {
    try {
      // Short-circuit evaluation means the reader is only queried when logged in; logged out gives
      // false.
      promise.resolve(SumUpAPI.isLoggedIn() && SumUpAPI.isCardReaderConnected());
    } catch (Throwable t) {
      Log.e(TAG, "isCardReaderConnected failed", t);
      promise.resolve(false);
    }
  }

  @ReactMethod
  public void prepareForCheckout(Promise promise) {
    try {
      // Not being logged in resolves false rather than rejecting; true means prepareForCheckout
      // ran without throwing.
      if (!SumUpAPI.isLoggedIn()) {
        promise.resolve(false);
        return;
      }
      SumUpAPI.prepareForCheckout();
      promise.resolve(true);
    } catch (Throwable t) {
      Log.e(TAG, "prepareForCheckout failed", t);
      promise.reject("PREPARE_ERROR", "SumUp prepareForCheckout failed: " + t.getMessage());
    }
  }

  @ReactMethod
  public void checkout(
    String amount,
    String currencyCode,
    String title,
    String foreignTransactionId,
    boolean enableTip,
    final Promise promise
  ) {
    // Final locals — the anonymous Runnable below captures them.
    final Activity activity = getCurrentActivity();
    // The checks run in order: activity, busy flag, login state, then input validation. None of
    // these early rejections touch mPaymentPromise.
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "Activity not available");
      return;
    }
    if (mPaymentPromise != null) {
      promise.reject("BUSY", "SumUp checkout already in progress");
      return;
    }
    try {
      if (!SumUpAPI.isLoggedIn()) {
        // The userInfo for this rejection carries resultCode 8.
        promise.reject("NOT_LOGGED_IN", "SumUp not logged in", codeInfo(8));
        return;
      }
    } catch (Throwable t) {
      promise.reject("PAYMENT_ERROR", "SumUp state unavailable: " + t.getMessage());
      return;
    }
    final SumUpPayment payment;
    try {
      SumUpPayment.Currency currency;
      try {
        // valueOf needs the exact, case-sensitive constant name; any other string rejects
        // INVALID_CURRENCY.
        currency = SumUpPayment.Currency.valueOf(currencyCode);
      } catch (IllegalArgumentException e) {
        promise.reject("INVALID_CURRENCY", "Unknown currency: " + currencyCode);
        return;
      }
      BigDecimal total;
      try {
        // The amount arrives as a string and is parsed to a BigDecimal, so decimal digits stay
        // exact; for example, "12.50" keeps two places instead of becoming a binary double.
        total = new BigDecimal(amount);
      } catch (Exception e) {
        promise.reject("INVALID_AMOUNT", "Invalid amount: " + amount);
        return;
      }
      // Zero and negative amounts are rejected: "0.00" has signum 0 and "-1" has signum -1.
      if (total.signum() <= 0) {
        promise.reject("INVALID_AMOUNT", "Amount must be > 0: " + amount);
        return;
      }
      // Total, currency and skipSuccessScreen are always set; title and foreign id are added below
      // only when given.
      SumUpPayment.Builder b = SumUpPayment.builder()
        .total(total)
        .currency(currency)
        .skipSuccessScreen();

      if (title != null && !title.isEmpty()) {
        b.title(title);
      }
      if (foreignTransactionId != null && !foreignTransactionId.isEmpty()) {
        b.foreignTransactionId(foreignTransactionId);
      } else {
        // Without a caller id, a random UUID is used so each payment carries a foreign transaction
        // id. This generated id is not included in the result payload.
        b.foreignTransactionId(UUID.randomUUID().toString());
      }
      // The tip step is not enabled; `enableTip` is kept in the signature but unused.
      payment = b.build();
    } catch (Throwable t) {
      Log.e(TAG, "checkout build failed", t);
      promise.reject("PAYMENT_ERROR", "SumUp checkout could not be prepared: " + t.getMessage());
      return;
    }
    // Set only after every validation has passed, so an invalid request never marks checkout as
    // busy.
    mPaymentPromise = promise;
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override public void run() {
        try {
          SumUpAPI.checkout(activity, payment, REQUEST_CODE_PAYMENT);
        } catch (Throwable t) {
          Log.e(TAG, "SumUpAPI.checkout failed", t);
          Promise p = mPaymentPromise;
          mPaymentPromise = null;
          if (p != null) p.reject("PAYMENT_ERROR", "SumUp checkout could not start: " + t.getMessage());
        }
      }
    });
  }

  /** Detect whether the official SumUp app is installed on this device. */
  @ReactMethod
  public void detectInstalledApp(Promise promise) {
    try {
      PackageManager pm = getReactApplicationContext().getPackageManager();
      WritableArray installed = Arguments.createArray();
      for (String pkg : KNOWN_SUMUP_PACKAGES) {
        try {
          // getPackageInfo throws NameNotFoundException for an absent package, and that exception
          // is the not-installed signal, so only found names are pushed.
          pm.getPackageInfo(pkg, 0);
          installed.pushString(pkg);
        } catch (PackageManager.NameNotFoundException e) {
          // not installed
        }
      }
      WritableMap result = Arguments.createMap();
      result.putArray("installedPackages", installed);
      result.putBoolean("anyInstalled", installed.size() > 0);
      promise.resolve(result);
    } catch (Throwable t) {
      Log.e(TAG, "detectInstalledApp failed", t);
      // Any other failure still resolves, with the same shape as success, an empty list and
      // anyInstalled false.
      WritableMap fallback = Arguments.createMap();
      fallback.putArray("installedPackages", Arguments.createArray());
      fallback.putBoolean("anyInstalled", false);
      promise.resolve(fallback);
    }
  }

  /** Launch the first installed official SumUp app. */
  @ReactMethod
  public void launchExternalApp(Promise promise) {
    Activity activity = getCurrentActivity();
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "Activity not available");
      return;
    }
    try {
      PackageManager pm = activity.getPackageManager();
      String launchedWith = null;
      Intent launch = null;
      for (String pkg : KNOWN_SUMUP_PACKAGES) {
        // A null launch intent moves the loop on to the next package name.
        Intent i = pm.getLaunchIntentForPackage(pkg);
        if (i != null) {
          launch = i;
          launchedWith = pkg;
          break;
        }
      }
      if (launch == null) {
        promise.reject("NO_APP_INSTALLED",
          "Keine SumUp-App auf diesem Geraet gefunden.");
        return;
      }
      // NEW_TASK starts the other app in its own task. No result comes back, so the promise
      // resolves right after startActivity with the package that was used.
      launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      activity.startActivity(launch);
      WritableMap result = Arguments.createMap();
      result.putString("launchedPackage", launchedWith);
      promise.resolve(result);
    } catch (Throwable t) {
      Log.e(TAG, "Failed to launch SumUp app", t);
      promise.reject("LAUNCH_FAILED",
        "App konnte nicht gestartet werden: " + t.getMessage());
    }
  }

  @ReactMethod
  public void openCardReaderPage(Promise promise) {
    Activity activity = getCurrentActivity();
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "Activity not available");
      return;
    }
    if (mCardReaderPromise != null) {
      promise.reject("BUSY", "SumUp card reader page already open");
      return;
    }
    // As in startLogin, the field is set before posting and is cleared by the catch if the page
    // cannot open.
    mCardReaderPromise = promise;
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override public void run() {
        try {
          SumUpAPI.openCardReaderPage(activity, REQUEST_CODE_CARD_READER);
        } catch (Throwable t) {
          Log.e(TAG, "openCardReaderPage failed", t);
          Promise p = mCardReaderPromise;
          mCardReaderPromise = null;
          if (p != null) p.reject("CARD_READER_ERROR", "Card reader page could not open: " + t.getMessage());
        }
      }
    });
  }

  private void handleLoginResult(Intent data) {
    // The pending promise is taken and cleared first; a result arriving with none pending is
    // dropped.
    Promise p = mLoginPromise;
    if (p == null) return;
    mLoginPromise = null;
    if (data == null) { p.reject("LOGIN_ERROR", "No result data"); return; }
    Bundle res = data.getExtras();
    if (res == null) { p.reject("LOGIN_ERROR", "Empty result"); return; }

    // getInt returns 0 when the key is missing, which falls into the failure branch below.
    int resultCode = res.getInt("smp-result-code");
    String message = res.getString("smp-message");
    // Result codes 1 and 11 both count as a successful login
    if (resultCode == 1 || resultCode == 11) {
      WritableMap out = Arguments.createMap();
      out.putInt("resultCode", resultCode);
      out.putString("message", message != null ? message : "Login successful");
      p.resolve(out);
    } else {
      WritableMap errInfo = Arguments.createMap();
      errInfo.putInt("resultCode", resultCode);
      p.reject("LOGIN_FAILED", "Code " + resultCode + ": " + (message != null ? message : "Login failed"), errInfo);
    }
  }

  private void handlePaymentResult(Intent data) {
    Promise p = mPaymentPromise;
    if (p == null) return;
    mPaymentPromise = null;
    if (data == null) { p.reject("PAYMENT_ERROR", "No result data"); return; }
    Bundle res = data.getExtras();
    if (res == null) { p.reject("PAYMENT_ERROR", "Empty result"); return; }

    int resultCode = res.getInt("smp-result-code");
    String message = res.getString("smp-message");
    String txCode = res.getString("smp-tx-code");
    // getBoolean defaults to false when the extra is absent.
    boolean receiptSent = res.getBoolean("smp-receipt-sent");

    WritableMap payload = Arguments.createMap();
    payload.putInt("resultCode", resultCode);
    payload.putString("message", message != null ? message : "");
    payload.putString("transactionCode", txCode != null ? txCode : "");
    payload.putBoolean("receiptSent", receiptSent);

    // TX_INFO is only a supplementary details block — the charge result
    // above is already complete. A failed extraction must never reject
    // the charge result.
    try {
      android.os.Parcelable txInfoParcel = res.getParcelable("smp-tx-info");
      if (txInfoParcel != null) {
        // If the parcelable is of another type, the cast throws and the catch below keeps the base
        // payload.
        TransactionInfo tx = (TransactionInfo) txInfoParcel;
        WritableMap txMap = Arguments.createMap();
        txMap.putString("transactionCode", tx.getTransactionCode());
        txMap.putString("merchantCode", tx.getMerchantCode());
        // Boxed values are checked for null because putDouble and putInt take primitives, and
        // unboxing a null would throw.
        if (tx.getAmount() != null) txMap.putDouble("amount", tx.getAmount());
        if (tx.getTipAmount() != null) txMap.putDouble("tipAmount", tx.getTipAmount());
        if (tx.getCurrency() != null) txMap.putString("currency", tx.getCurrency());
        if (tx.getStatus() != null) txMap.putString("status", tx.getStatus());
        if (tx.getPaymentType() != null) txMap.putString("paymentType", tx.getPaymentType());
        txMap.putString("entryMode", tx.getEntryMode());
        TransactionInfo.Card card = tx.getCard();
        if (card != null) {
          txMap.putString("cardType", card.getType());
          txMap.putString("cardLast4Digits", card.getLast4Digits());
        }
        if (tx.getInstallments() != null) txMap.putInt("installments", tx.getInstallments());
        payload.putMap("transactionInfo", txMap);
      }
    } catch (Throwable t) {
      Log.e(TAG, "TX_INFO parse failed (charge result kept)", t);
    }

    // Only code 1 resolves. The payload is built for both outcomes, but a failure sends only the
    // resultCode in userInfo.
    if (resultCode == 1) {
      p.resolve(payload);
    } else {
      p.reject("PAYMENT_FAILED", "Code " + resultCode + ": " + (message != null ? message : "Payment failed"), codeInfo(resultCode));
    }
  }

  private void handleCardReaderResult(Intent data) {
    Promise p = mCardReaderPromise;
    if (p == null) return;
    mCardReaderPromise = null;
    // Unlike login and payment, missing data here resolves with an empty map instead of rejecting.
    if (data == null) { p.resolve(Arguments.createMap()); return; }
    Bundle res = data.getExtras();
    if (res == null) { p.resolve(Arguments.createMap()); return; }

    int resultCode = res.getInt("smp-result-code");
    String message = res.getString("smp-message");
    WritableMap out = Arguments.createMap();
    // The result code is passed through without any success check, so this promise never rejects
    // once a result arrives.
    out.putInt("resultCode", resultCode);
    out.putString("message", message != null ? message : "");
    p.resolve(out);
  }
}
