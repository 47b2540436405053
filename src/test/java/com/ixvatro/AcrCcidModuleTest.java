/*
 * Tests the CCID card-reader React module through the app harness and a simulated USB device
 * registry. Promises passed to readUid, requestPermission and isAttached are settled while the
 * main looper is pumped, then read back as codes, values or JSON. The first test walks through the
 * states in turn: no device, no permission, timeout, a card read and cancellation. The second
 * checks the messages sent to the reader during one read. The third checks that a second
 * permission request displaces the first.
 */
package com.ixvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.ixvatro.start.UsbDevices;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AcrCcidModuleTest {

	private AppHarness app;
	private AcrCcidModule acr;

	@Before
	public void start() {
		// Each test starts from a freshly started app with USB devices reset, and takes the module
		// from the running React context.
		app = AppHarness.start();
		acr = app.module(AcrCcidModule.class);
	}

	@Test
	public void readsTheUidOfTheCardOnTheReader() throws Exception {
		// With no device attached, both a read and a permission request reject with
		// ACR_NOT_ATTACHED.
		assertEquals("ACR_NOT_ATTACHED", app.call(p -> acr.readUid(1000, p)).code);
		assertEquals("ACR_NOT_ATTACHED", app.call(acr::requestPermission).code);
		UsbDevices.CcidReader reader = (UsbDevices.CcidReader) UsbDevices.attach("ccid");
		JSONObject state = app.call(acr::isAttached).json();
		assertTrue(state.getBoolean("attached"));
		assertFalse(state.getBoolean("hasPermission"));
		assertEquals("ACR_NO_PERMISSION", app.call(p -> acr.readUid(1000, p)).code);

		// With auto-answer off the permission request is refused; turned back on, the next request
		// is granted.
		UsbDevices.setAutoAnswer(false);
		assertEquals("USB_PERMISSION_DENIED", app.call(acr::requestPermission).code);
		UsbDevices.setAutoAnswer(true);
		assertEquals(Boolean.TRUE, app.call(acr::requestPermission).value);
		assertTrue(app.call(acr::isAttached).json().getBoolean("hasPermission"));

		// A 0 ms timeout ends the read before any card is found. awaitReadEnded() then waits for
		// the read thread to release the reader, so the next read can start.
		assertEquals("ACR_TIMEOUT", app.call(p -> acr.readUid(0, p)).code);
		awaitReadEnded();
		reader.layCard(new byte[] {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3});
		// The four UID bytes come back as upper-case hex with no separators.
		assertEquals("04A1B2C3", app.call(p -> acr.readUid(2000, p)).value);
		awaitReadEnded();

		reader.removeCard();
		AppHarness.Outcome waiting = new AppHarness.Outcome();
		// Started without call() so the test can cancel while the read is waiting; 300 ms of
		// pumping gives the read time to begin.
		acr.readUid(20_000, waiting);
		app.pumpUntil(() -> false, 300);
		acr.cancelRead();
		assertEquals("ACR_CANCELLED", app.await(waiting).code);
	}

	/** A read settles its promise before it releases the reader: waits for its thread to end. */
	private void awaitReadEnded() {
		// Pumps the looper until no live thread is named acr-ccid-read, for up to 5 s, and fails
		// the test if one remains.
		assertTrue(app.pumpUntil(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().equals("acr-ccid-read")), 5000));
	}

	@Test
	public void ccidMessagesAreFramedWithLengthAndSequence() throws Exception {
		UsbDevices.CcidReader reader = (UsbDevices.CcidReader) UsbDevices.attach("ccid");
		UsbDevices.setPermission("ccid", true);
		reader.layCard(new byte[] {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66});
		assertEquals("04112233445566", app.call(p -> acr.readUid(1000, p)).value);
		List<String> sent = new ArrayList<>();
		// Keeps only outgoing messages, the ones logged with a "> " prefix, and strips that
		// prefix.
		for (String m : reader.exchanged()) if (m.startsWith("> ")) sent.add(m.substring(2));
		assertEquals(List.of(
				"62000000000000000000",              // IccPowerOn, seq 0
				"6F050000000001000000FFCA000000",    // XfrBlock, dwLength 5, seq 1: the UID APDU
				"63000000000002000000"),             // IccPowerOff, seq 2
				sent);
	}

	@Test
	public void permissionRequestSettlesOnce() throws Exception {
		UsbDevices.attach("ccid");
		AppHarness.Outcome first = new AppHarness.Outcome();
		AppHarness.Outcome second = new AppHarness.Outcome();
		acr.requestPermission(first);
		acr.requestPermission(second); // replaces the first request, which is rejected: only the latest is answered
		// Both requests reached the device registry, and two pending answers are granted.
		assertEquals(2, UsbDevices.answerPending(true));
		app.await(second);
		// A late denial broadcast on the module's action, arriving after second has settled, must
		// change nothing: each promise still has exactly one settle.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.ixvatro.ACR_USB_PERMISSION")
				.setPackage(RuntimeEnvironment.getApplication().getPackageName())
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
		app.pumpUntil(() -> false, 100);
		assertEquals("[resolve]", second.settles.toString());
		assertEquals("[reject USB_PERMISSION_REPLACED]", first.settles.toString());
	}
}
