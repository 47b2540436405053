// The device's side of the start's console (registered into Console): stand-in USB devices and
// permission answers, the card on the CCID reader, installed packages, the device's sounds, the
// built-in printer, the payment SDK's card and the TSE stick.
package com.ixvatro.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;

import com.fenvevo.reader.sdk.api.SumUpState;
import com.secureflashcard.wormapi.TseDevice;
import com.sunmi.peripheral.printer.BuiltInPrinter;
import com.sunmi.peripheral.printer.InnerPrinterManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Devices {

	private Devices() {}

	/** Called by Console before MainActivity starts. */
	public static void register() throws IOException {
		DeviceSounds.install();
		DeviceSounds.add("notification", "Chime", 400, 880);
		DeviceSounds.add("alarm", "Bell", 1500, 660);

		Console.command("usb-attach", "usb-attach printer|ccid|tse|tse new   plugs in a stand-in USB device (no permission yet; tse: the same stick again, tse new: a factory-new one)",
				a -> Console.print("attached " + UsbDevices.attach(a).device.getDeviceName()));
		Console.command("usb-detach", "usb-detach printer|ccid|tse   pulls the device out",
				a -> Console.print(UsbDevices.detach(a) ? "detached " + a : "error " + a + " is not attached"));
		Console.command("usb", "usb                  the attached stand-in devices and the app's permission", a -> usbList());
		Console.command("usb-grant", "usb-grant            answers waiting USB permission requests with Allow (none waiting: allows the next ones)",
				a -> answer(true));
		Console.command("usb-refuse", "usb-refuse           answers waiting USB permission requests with Deny (none waiting: denies the next ones)",
				a -> answer(false));
		Console.command("usb-ask", "usb-ask              permission requests wait for usb-grant / usb-refuse (the default)",
				a -> { UsbDevices.setAutoAnswer(null); Console.print("ok permission requests wait for an answer"); });
		Console.command("usb-permission", "usb-permission printer|ccid|tse on|off   gives or takes back the permission without a dialog",
				Devices::permission);
		Console.command("usb-printer", "usb-printer [clear|offline|online]   what the USB printer received", Devices::usbPrinter);
		Console.command("card", "card <uid hex>       lays a card with this UID on the CCID reader", Devices::card);
		Console.command("card-remove", "card-remove          takes the card off the reader", a -> {
			reader().removeCard();
			Console.print("ok no card on the reader");
		});
		Console.command("ccid", "ccid                 the reader's card and its last CCID messages", a -> Console.print(reader().show()));
		Console.command("install", "install <package> [label]   installs an app with a launcher activity", a -> {
			String[] p = a.split("\\s+", 2);
			install(p[0], p.length > 1 ? p[1] : p[0]);
			Console.print("installed " + p[0]);
		});
		Console.command("uninstall", "uninstall <package>  removes an installed app", a -> {
			shadowOf(Console.app().getPackageManager()).deletePackage(a);
			Console.print("uninstalled " + a);
		});
		Console.command("started", "started              other apps' activities the app started", a -> started());
		Console.command("sound-add", "sound-add notification|alarm|ringtone <ms> <Hz> <title>   adds a sound to the device",
				Devices::soundAdd);
		Console.command("sounds", "sounds               the device's sounds and the app's media players", a -> sounds());
		Console.command("printer", "printer [clear]      what the built-in printer printed, and its state code", Devices::printer);
		Console.command("printer-state", "printer-state <code> sets the built-in printer's state code (1 ready, 4 no paper, 6 cover open ...)",
				a -> { builtIn().setState(Integer.parseInt(a)); Console.print("ok state " + a); });
		Console.command("printer-service", "printer-service on|off   the built-in printer service comes or goes",
				a -> { InnerPrinterManager.getInstance().setServiceAvailable(a.equals("on")); Console.print("ok printer service " + a); });
		Console.command("pay-card", "pay-card <card number> [CHIP|CONTACTLESS]   the card the next checkout is paid with",
				Devices::payCard);
		Console.command("tse", "tse                  the attached TSE stick's state", a -> tse());
		Console.command("tar-verify", "tar-verify <path>    lists a TSE export and checks each log message's signature", Devices::tarVerify);
	}

	private static UsbDevices.CcidReader reader() {
		UsbDevices.StandIn s = UsbDevices.get("ccid");
		if (s == null) throw new IllegalStateException("no CCID reader attached (usb-attach ccid)");
		return (UsbDevices.CcidReader) s;
	}

	private static BuiltInPrinter builtIn() {
		return InnerPrinterManager.getInstance().printer();
	}

	private static void usbList() {
		UsbManager usb = (UsbManager) Console.app().getSystemService(android.content.Context.USB_SERVICE);
		if (UsbDevices.attached().isEmpty()) Console.print("no stand-in USB device attached");
		for (UsbDevices.StandIn s : UsbDevices.attached()) {
			Console.print(String.format("%-8s %s vendor %d product %d \"%s\" permission %s", s.kind, s.device.getDeviceName(),
					s.device.getVendorId(), s.device.getProductId(), s.device.getProductName(),
					usb.hasPermission(s.device) ? "yes" : "no"));
		}
		Console.print(UsbDevices.pendingRequests() + " permission request(s) waiting");
	}

	private static void answer(boolean grant) {
		int n = UsbDevices.answerPending(grant);
		if (n > 0) {
			Console.print("ok answered " + n + " request(s): " + (grant ? "allowed" : "denied"));
		} else {
			UsbDevices.setAutoAnswer(grant);
			Console.print("ok no request waiting; the next ones are " + (grant ? "allowed" : "denied"));
		}
	}

	private static void permission(String a) {
		String[] p = a.split("\\s+");
		UsbDevices.setPermission(p[0], p.length > 1 && p[1].equals("on"));
		Console.print("ok " + p[0] + " permission " + (p.length > 1 ? p[1] : "off"));
	}

	private static void usbPrinter(String a) {
		UsbDevices.StandIn s = UsbDevices.get("printer");
		if (s == null) throw new IllegalStateException("no USB printer attached (usb-attach printer)");
		UsbDevices.Printer p = (UsbDevices.Printer) s;
		switch (a) {
			case "clear": p.clear(); Console.print("ok cleared"); break;
			case "offline": p.setOnline(false); Console.print("ok printer offline"); break;
			case "online": p.setOnline(true); Console.print("ok printer online"); break;
			default: Console.print(p.show());
		}
	}

	private static void card(String hex) {
		String h = hex.replaceAll("[\\s:]", "");
		if (h.isEmpty() || h.length() % 2 != 0 || !h.matches("[0-9A-Fa-f]+") || h.length() > 20) {
			throw new IllegalArgumentException("UID is 1 to 10 bytes in hex, e.g. 04A1B2C3");
		}
		byte[] uid = new byte[h.length() / 2];
		for (int i = 0; i < uid.length; i++) uid[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
		reader().layCard(uid);
		Console.print("ok card " + h.toUpperCase() + " on the reader");
	}

	/** Installs an app with a launcher activity, so the package manager finds and launches it. */
	public static void install(String pkg, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		PackageManager pm = Console.app().getPackageManager();
		shadowOf(pm).installPackage(info);
		ComponentName component = new ComponentName(pkg, pkg + ".MainActivity");
		shadowOf(pm).addActivityIfNotPresent(component).exported = true;
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addIntentFilterForActivity(component, launcher);
	}

	private static void started() {
		int n = 0;
		for (Intent i; (i = shadowOf(Console.app()).getNextStartedActivity()) != null; ) {
			// the app's own activities (the payment SDK's screens) are run by the console itself
			if (i.getComponent() != null && i.getComponent().getPackageName().equals(Console.app().getPackageName())) continue;
			Console.print("started " + i);
			n++;
		}
		if (n == 0) Console.print("no activity started");
	}

	private static void soundAdd(String a) throws IOException {
		String[] p = a.split("\\s+", 4);
		if (p.length < 4) throw new IllegalArgumentException("sound-add <kind> <ms> <Hz> <title>");
		DeviceSounds.Sound s = DeviceSounds.add(p[0], p[3], Integer.parseInt(p[1]), Integer.parseInt(p[2]));
		Console.print("added " + s.kind + " \"" + s.title + "\" " + s.uri());
	}

	private static void sounds() {
		for (DeviceSounds.Sound s : DeviceSounds.sounds()) {
			Console.print(String.format("%-12s \"%s\" %s", s.kind, s.title, s.uri()));
		}
		Console.print(DeviceSounds.players());
	}

	private static void printer(String a) {
		if (a.equals("clear")) {
			builtIn().clear();
			Console.print("ok cleared");
			return;
		}
		for (String line : builtIn().printed()) Console.print("  " + line);
		Console.print("state " + builtIn().state() + ", service "
				+ (InnerPrinterManager.getInstance().isServiceAvailable() ? "on" : "off"));
	}

	private static void payCard(String a) {
		String[] p = a.split("\\s+");
		if (!p[0].matches("\\d{12,19}")) throw new IllegalArgumentException("card number: 12 to 19 digits");
		SumUpState.presentCard(p[0], p.length > 1 ? p[1].toUpperCase() : null);
		Console.print("ok next checkout paid with ..." + p[0].substring(p[0].length() - 4) + " " + SumUpState.entryMode());
	}

	private static void tse() {
		UsbDevices.StandIn s = UsbDevices.get("tse");
		if (s == null) {
			Console.print("no TSE stick attached (usb-attach tse)");
			return;
		}
		Console.print(((UsbDevices.TseStick) s).tse().describe());
	}

	/** Reads a TAR export: each NAME.log is checked against NAME.sig with the key in the TAR. */
	static Map<String, Boolean> verifyTar(File tar) throws Exception {
		Map<String, byte[]> files = new LinkedHashMap<>();
		try (InputStream in = new FileInputStream(tar)) {
			byte[] all = in.readAllBytes();
			int pos = 0;
			while (pos + 512 <= all.length && all[pos] != 0) {
				String name = new String(all, pos, 100, StandardCharsets.US_ASCII).replaceAll("\u0000.*", "");
				long size = Long.parseLong(new String(all, pos + 124, 11, StandardCharsets.US_ASCII).trim(), 8);
				files.put(name, java.util.Arrays.copyOfRange(all, pos + 512, pos + 512 + (int) size));
				pos += 512 + (int) ((size + 511) / 512 * 512);
			}
		}
		byte[] der = files.get("tse-public-key.der");
		if (der == null) throw new IllegalArgumentException("no tse-public-key.der in " + tar);
		PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
		Map<String, Boolean> out = new LinkedHashMap<>();
		for (Map.Entry<String, byte[]> e : files.entrySet()) {
			if (!e.getKey().endsWith(".log")) continue;
			String base = e.getKey().substring(0, e.getKey().length() - 4);
			byte[] sig = files.get(base + ".sig");
			Signature v = Signature.getInstance("SHA256withECDSAinP1363Format");
			v.initVerify(key);
			v.update(e.getValue());
			out.put(base, sig != null && v.verify(sig));
		}
		return out;
	}

	private static void tarVerify(String path) throws Exception {
		Map<String, Boolean> r = verifyTar(new File(path));
		for (Map.Entry<String, Boolean> e : r.entrySet()) {
			Console.print((e.getValue() ? "ok   " : "BAD  ") + e.getKey());
		}
		Console.print(r.size() + " log message(s), " + r.values().stream().filter(b -> b).count() + " signature(s) valid");
	}
}
