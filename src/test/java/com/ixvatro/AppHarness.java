package com.ixvatro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.fenvevo.reader.sdk.api.SumUpState;
import com.ixvatro.start.DeviceSounds;
import com.ixvatro.start.UsbDevices;
import com.sunmi.peripheral.printer.InnerPrinterManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The app as it starts (MainActivity, its React host and PrinterPackage's modules) on a fresh device. */
final class AppHarness {

	/** A JS promise that records every settle call. */
	static final class Outcome implements Promise {
		final List<String> settles = new ArrayList<>();
		Object value;
		String code, message;
		WritableMap userInfo;

		@Override public synchronized void resolve(Object v) {
			settles.add("resolve");
			value = v;
		}

		@Override public void reject(String c, String m) {
			reject(c, m, null);
		}

		@Override public synchronized void reject(String c, String m, WritableMap info) {
			settles.add("reject " + c);
			code = c;
			message = m;
			userInfo = info;
		}

		/** The resolved value or the rejection's userInfo as JSON. */
		synchronized org.json.JSONObject json() throws org.json.JSONException {
			if (value == null && userInfo == null) throw new AssertionError(settles + ": " + message);
			return new org.json.JSONObject(String.valueOf(value != null ? value : userInfo));
		}

		synchronized org.json.JSONArray array() throws org.json.JSONException {
			return new org.json.JSONArray(String.valueOf(value));
		}

		synchronized boolean settled() {
			return !settles.isEmpty();
		}
	}

	final ActivityController<MainActivity> main;
	final ReactContext react;

	private AppHarness(ActivityController<MainActivity> main) {
		this.main = main;
		pumpUntil(() -> main.get().getReactHost().getCurrentReactContext() != null, 5000);
		this.react = main.get().getReactHost().getCurrentReactContext();
		assertNotNull("React context", react);
	}

	static AppHarness start() {
		// the sandbox's clock starts at the real time (code instrumented for the clock reads it)
		android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		UsbDevices.reset();
		DeviceSounds.reset();
		SumUpState.reset();
		InnerPrinterManager.getInstance().setServiceAvailable(true);
		InnerPrinterManager.getInstance().printer().clear();
		InnerPrinterManager.getInstance().printer().setState(1);
		InnerPrinterManager.getInstance().printer().printerInit(null);
		return new AppHarness(Robolectric.buildActivity(MainActivity.class).setup());
	}

	<T extends NativeModule> T module(Class<T> type) {
		T m = react.getNativeModule(type);
		assertNotNull(type.getSimpleName(), m);
		return m;
	}

	/** Lets the main looper run (and the activities started for a result answer) until done holds. */
	boolean pumpUntil(BooleanSupplier done, long ms) {
		long end = System.nanoTime() + ms * 1_000_000L;
		while (!done.getAsBoolean()) {
			if (System.nanoTime() > end) return false;
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			runActivitiesForResult();
		}
		return true;
	}

	/** Runs each activity the app started for a result and hands its result back to MainActivity. */
	void runActivitiesForResult() {
		ShadowActivity.IntentForResult started;
		while ((started = shadowOf(main.get()).getNextStartedActivityForResult()) != null) {
			try {
				Class<? extends Activity> type =
						Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
				Activity a = Robolectric.buildActivity(type, started.intent).setup().get();
				shadowOf(main.get()).receiveResult(started.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Settles the promise the call is given and returns it (fails after 10 s). */
	Outcome await(Outcome o) {
		assertTrue("promise not settled", pumpUntil(o::settled, 10_000));
		return o;
	}

	interface Call {
		void run(Promise p) throws Exception;
	}

	Outcome call(Call c) throws Exception {
		Outcome o = new Outcome();
		c.run(o);
		return await(o);
	}
}
