package com.ixvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.ixvatro.start.UsbDevices;
import com.secureflashcard.wormapi.TseDevice;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Map;

// The wedge guard reads System.currentTimeMillis: instrumented, the module follows the sandbox's
// clock, so a test can let 30 seconds pass without waiting for them.
@Config(instrumentedPackages = "com.ixvatro.TseUsbModule")
@RunWith(RobolectricTestRunner.class)
public class TseUsbModuleTest {

	private AppHarness app;
	private TseUsbModule tse;

	@Before
	public void start() {
		app = AppHarness.start();
		tse = app.module(TseUsbModule.class);
	}

	private void setUp() throws Exception {
		UsbDevices.attach("tse");
		app.call(p -> tse.setupTse("123456", "12345", "54321", "KASSE1", p));
	}

	@Test
	public void setsUpSignsAndExports() throws Exception {
		assertEquals(Boolean.FALSE, app.call(tse::isAvailable).value);
		assertEquals(0, app.call(tse::listDevices).array().length());
		UsbDevices.attach("tse");
		assertEquals(Boolean.TRUE, app.call(tse::isAvailable).value);
		assertEquals("USB:1234:5678", app.call(tse::getStatus).json().getString("serialNumber"));
		assertEquals(1, app.call(tse::listDevices).array().length());

		assertEquals("TSE_BAD_CREDENTIALS", app.call(p -> tse.setupTse("12345", "12345", "54321", "K", p)).code);
		assertEquals("TSE_NOT_SETUP", app.call(p -> tse.initialize("", "12345", "54321", "KASSE1", p)).code);
		String serial = app.call(p -> tse.setupTse("123456", "12345", "54321", "KASSE1", p)).json().getString("serialNumber");
		assertEquals("TSE_ALREADY_SETUP", app.call(p -> tse.setupTse("123456", "12345", "54321", "KASSE1", p)).code);
		assertEquals("TSE_CLIENT_NOT_REGISTERED", app.call(p -> tse.initialize("", "12345", "54321", "KASSE2", p)).code);
		assertEquals("TSE_REGISTER_ERROR", app.call(p -> tse.registerClient("99999", "KASSE2", p)).code);
		assertEquals(Boolean.TRUE, app.call(p -> tse.registerClient("12345", "KASSE2", p)).value);
		assertEquals(serial, app.call(p -> tse.initialize("", "12345", "54321", "KASSE2", p)).json().getString("serialNumber"));
		assertTrue(app.call(tse::getStatus).json().getBoolean("initialized"));

		JSONObject signed = app.call(p -> tse.signTransaction("Kassenbeleg-V1", "Beleg^12.50:Bar", "KASSE2", p)).json();
		assertEquals(1, signed.getInt("transactionNumber"));
		assertEquals(2, signed.getInt("signatureCounter")); // start and finish are signed
		assertEquals(serial, signed.getString("serialNumber"));

		String path = (String) app.call(tse::exportTar).value;
		Map<String, byte[]> tar = untar(new File(path));
		String finish = "Unixt_" + signed.getLong("logTimeUnix") + "_Sig-2_Log-Tra_No-1_Finish_Client-KASSE2";
		byte[] log = tar.get(finish + ".log");
		assertTrue(new String(log, StandardCharsets.UTF_8).endsWith("processData=Beleg^12.50:Bar"));
		PublicKey key = KeyFactory.getInstance("EC").generatePublic(
				new X509EncodedKeySpec(Base64.decode(signed.getString("publicKey"), Base64.DEFAULT)));
		Signature check = Signature.getInstance("SHA256withECDSAinP1363Format");
		check.initVerify(key);
		check.update(log);
		assertTrue(check.verify(Base64.decode(signed.getString("signatureValue"), Base64.DEFAULT)));
	}

	/** name -> content of a POSIX TAR */
	private static Map<String, byte[]> untar(File f) throws Exception {
		byte[] all = Files.readAllBytes(f.toPath());
		Map<String, byte[]> out = new java.util.LinkedHashMap<>();
		for (int pos = 0; pos + 512 <= all.length && all[pos] != 0; ) {
			String name = new String(all, pos, 100, StandardCharsets.US_ASCII).replaceAll("\u0000.*", "");
			int size = Integer.parseInt(new String(all, pos + 124, 11, StandardCharsets.US_ASCII), 8);
			out.put(name, java.util.Arrays.copyOfRange(all, pos + 512, pos + 512 + size));
			pos += 512 + (size + 511) / 512 * 512;
		}
		return out;
	}

	@Test
	public void signingReconnectsOnceAfterTheStickWasReplugged() throws Exception {
		setUp();
		assertEquals(1, app.call(p -> tse.signTransaction("Kassenbeleg-V1", "a", "KASSE1", p)).json().getInt("transactionNumber"));
		UsbDevices.detach("tse");
		assertFalse(app.call(tse::getStatus).json().getBoolean("initialized"));
		assertEquals("TSE_SIGN_ERROR", app.call(p -> tse.signTransaction("Kassenbeleg-V1", "b", "KASSE1", p)).code);
		UsbDevices.attach("tse");
		assertEquals(Boolean.TRUE, app.call(p -> tse.initialize("", "12345", "54321", "KASSE1", p)).json().has("serialNumber"));
		UsbDevices.detach("tse");
		UsbDevices.attach("tse");
		// the open connection is stale after re-plugging: the first attempt fails, the second reconnects
		JSONObject again = app.call(p -> tse.signTransaction("Kassenbeleg-V1", "c", "KASSE1", p)).json();
		assertEquals(2, again.getInt("transactionNumber"));
		assertEquals(4, again.getInt("signatureCounter"));
	}

	@Test
	public void aHangingJobBlocksNewRequestsAfterThirtySeconds() throws Exception {
		setUp();
		app.call(p -> tse.initialize("", "12345", "54321", "KASSE1", p));
		TseDevice stick = ((UsbDevices.TseStick) UsbDevices.get("tse")).tse();
		AppHarness.Outcome hanging = new AppHarness.Outcome();
		synchronized (stick) { // the stick does not answer while this holds it
			tse.getStatus(hanging);
			Thread.sleep(200);
			assertEquals(Boolean.TRUE, app.call(tse::isAvailable).value); // answers without the queue
			AppHarness.Outcome queued = new AppHarness.Outcome();
			tse.exportTar(queued); // queued behind the hanging job, not rejected
			assertFalse(queued.settled());
			ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
			assertEquals("TSE_WEDGED", app.call(p -> tse.signTransaction("Kassenbeleg-V1", "x", "KASSE1", p)).code);
			assertEquals("TSE_WEDGED", app.call(tse::getStatus).code);
		}
		assertTrue(app.await(hanging).json().getBoolean("initialized"));
		assertEquals(1, app.call(p -> tse.signTransaction("Kassenbeleg-V1", "y", "KASSE1", p)).json().getInt("transactionNumber"));
	}
}
