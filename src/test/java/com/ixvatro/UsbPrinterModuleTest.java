package com.ixvatro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import com.ixvatro.start.UsbDevices;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class UsbPrinterModuleTest {

	@Test
	public void printsToTheAttachedPrinterOncePermitted() throws Exception {
		AppHarness app = AppHarness.start();
		USBPrinterModule usb = app.module(USBPrinterModule.class);
		assertEquals(0, app.call(usb::getDeviceList).array().length());

		UsbDevices.Printer printer = (UsbDevices.Printer) UsbDevices.attach("printer");
		String reader = UsbDevices.attach("ccid").device.getDeviceName();
		String name = printer.device.getDeviceName();
		JSONArray list = app.call(usb::getDeviceList).array();
		assertEquals(1, list.length());
		assertEquals(name, list.getJSONObject(0).getString("deviceName"));

		byte[] receipt = "\u001b@Hallo\n\u001dV\u0000".getBytes(StandardCharsets.ISO_8859_1);
		String b64 = Base64.encodeToString(receipt, Base64.NO_WRAP);
		assertEquals("USB_ERROR", app.call(p -> usb.printRawData(b64, p)).code);
		assertEquals("USB_ERROR", app.call(p -> usb.connect("/dev/bus/usb/009/009", p)).code);
		assertEquals("USB_PERMISSION", app.call(p -> usb.connect(name, p)).code);
		assertEquals(1, UsbDevices.answerPending(true));
		assertEquals(Boolean.TRUE, app.call(p -> usb.connect(name, p)).value);
		assertEquals(Boolean.TRUE, app.call(p -> usb.printRawData(b64, p)).value);
		assertArrayEquals(receipt, printer.received());

		// connecting again replaces the held connection, so nothing keeps the interface afterwards
		assertEquals(Boolean.TRUE, app.call(p -> usb.connect(name, p)).value);
		assertEquals(Boolean.TRUE, app.call(usb::disconnect).value);
		UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		UsbDeviceConnection other = manager.openDevice(printer.device);
		assertTrue(other.claimInterface(printer.device.getInterface(0), true));
		// while another connection holds the interface, connect is refused
		assertEquals("Drucker-Interface belegt", app.call(p -> usb.connect(name, p)).message);
		other.close();
		assertEquals(Boolean.TRUE, app.call(p -> usb.connect(name, p)).value);

		printer.setOnline(false);
		assertEquals("USB_ERROR", app.call(p -> usb.printRawData(b64, p)).code);
		assertEquals(Boolean.TRUE, app.call(usb::disconnect).value);
		assertEquals("USB_ERROR", app.call(p -> usb.printRawData(b64, p)).code);
		assertEquals(Boolean.TRUE, app.call(usb::disconnect).value);

		// a device without a printer interface is not connected
		UsbDevices.setPermission("ccid", true);
		assertEquals("Kein Drucker-Endpoint gefunden", app.call(p -> usb.connect(reader, p)).message);
	}
}
