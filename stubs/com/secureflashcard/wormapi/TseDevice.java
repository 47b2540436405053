// Stand-in for the USB TSE (device, not served): the in-memory security module behind a TSE
// stick on USB: initialisation state, PUK and PINs with retry counters, logins, registered
// clients, self-test, clock, transactions with numbers and counters, ECDSA signatures made with
// java.security over each log message, and the log that export_tar writes as a TAR.
package com.secureflashcard.wormapi;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TseDevice {

	static final String SOFTWARE_VERSION = "2.0.0-standin";
	static final String SIGNATURE_ALGORITHM = "ecdsa-plain-SHA256";
	private static final String JCA_ALGORITHM = "SHA256withECDSAinP1363Format";
	/** The self-test has to be repeated after 25 hours. */
	static final long SELF_TEST_INTERVAL_S = 25 * 3600;
	static final int PIN_RETRIES = 3;
	private static final long CERTIFICATE_YEARS = 5;

	/** The TSEs by the serial number of the USB stick they sit in. */
	private static final Map<String, TseDevice> BY_STICK = new HashMap<>();

	private final KeyPair keys;
	private final long manufactured;
	final long certificateExpiration;
	WormInitializationState state = WormInitializationState.WORM_INIT_UNINITIALIZED;
	byte[] puk, adminPin, timeAdminPin;
	private final Map<WormUserId, Integer> retriesLeft = new HashMap<>();
	private final Set<WormUserId> loggedIn = new HashSet<>();
	final Set<String> clients = new LinkedHashSet<>();
	private long selfTestAtMs = -1;
	boolean timeValid;
	private long clockOffsetS;
	long signatureCounter;
	private long transactionCounter;
	private final Map<Long, String> openTransactions = new LinkedHashMap<>();
	private final List<String> logNames = new ArrayList<>();
	private final List<byte[]> logData = new ArrayList<>();
	private final List<byte[]> logSignatures = new ArrayList<>();
	/** Bumped on every power loss; a store opened before it no longer talks to the TSE. */
	int powerGeneration;

	private TseDevice() {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
			g.initialize(new ECGenParameterSpec("secp256r1"));
			keys = g.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException("EC keys unavailable", e);
		}
		manufactured = System.currentTimeMillis() / 1000;
		certificateExpiration = manufactured + CERTIFICATE_YEARS * 365 * 86400;
		for (WormUserId u : WormUserId.values()) retriesLeft.put(u, PIN_RETRIES);
	}

	/** The TSE inside the USB stick with this serial number; a factory-new one on first use. */
	public static synchronized TseDevice forStick(String usbSerial) {
		return BY_STICK.computeIfAbsent(usbSerial, n -> new TseDevice());
	}

	/** The TSE inside the USB stick with this serial number, or null when it is no TSE stick. */
	public static synchronized TseDevice find(String usbSerial) {
		return usbSerial == null ? null : BY_STICK.get(usbSerial);
	}

	/** Forgets every stick (a fresh device between runs in one process). */
	public static synchronized void forgetAll() {
		BY_STICK.clear();
	}

	/** Unplugging: the TSE loses its clock, self-test result and logins; open stores go stale. */
	public synchronized void powerLoss() {
		powerGeneration++;
		timeValid = false;
		selfTestAtMs = -1;
		loggedIn.clear();
	}

	/** The TSE's state in a few lines, for whoever holds the stick. */
	public synchronized String describe() {
		StringBuilder serial = new StringBuilder();
		for (byte b : serialNumber()) serial.append(String.format("%02X", b));
		return state + ", serial " + serial + "\nclients " + clients + ", signatures " + signatureCounter
				+ ", transactions " + transactionCounter + " (open " + openTransactions.keySet() + ")"
				+ "\nself-test " + (selfTestPassed() ? "passed" : "not run") + ", time " + (timeValid ? "set" : "not set")
				+ ", logged in " + loggedIn + ", PIN retries left " + retriesLeft;
	}

	// ---- state read by WormInformation -------------------------------------------------------

	byte[] publicKey() {
		return keys.getPublic().getEncoded();
	}

	/** The serial number of a TSE is the SHA-256 hash of its public key. */
	byte[] serialNumber() {
		try {
			return MessageDigest.getInstance("SHA-256").digest(publicKey());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	boolean selfTestPassed() {
		return selfTestAtMs >= 0;
	}

	long timeUntilNextSelfTest() {
		if (selfTestAtMs < 0) return 0;
		return SELF_TEST_INTERVAL_S - (System.currentTimeMillis() - selfTestAtMs) / 1000;
	}

	long now() {
		return System.currentTimeMillis() / 1000 + clockOffsetS;
	}

	// ---- commands (WormStore checks the session, then calls these) ----------------------------

	private void requireInitialized() {
		if (state == WormInitializationState.WORM_INIT_UNINITIALIZED) {
			throw new WormException("WORM_ERROR_TSE_UNINITIALIZED", "the TSE has not been set up");
		}
		if (state == WormInitializationState.WORM_INIT_DECOMMISSIONED) {
			throw new WormException("WORM_ERROR_TSE_DECOMMISSIONED", "the TSE is decommissioned");
		}
	}

	private void requireLogin(WormUserId user) {
		if (!loggedIn.contains(user)) throw new WormException("WORM_ERROR_UNAUTHENTICATED", user + " not logged in");
	}

	private void requireReady() {
		requireInitialized();
		if (!selfTestPassed() || timeUntilNextSelfTest() <= 0) {
			throw new WormException("WORM_ERROR_SELF_TEST_REQUIRED", "self-test not run");
		}
		if (!timeValid) throw new WormException("WORM_ERROR_TIME_NOT_SET", "time not set");
	}

	synchronized void setup(byte[] seed, byte[] newPuk, byte[] newAdminPin, byte[] newTimeAdminPin, String clientId) {
		if (state != WormInitializationState.WORM_INIT_UNINITIALIZED) {
			throw new WormException("WORM_ERROR_TSE_ALREADY_INITIALIZED", "setup only runs on a new TSE");
		}
		if (seed == null || seed.length == 0) throw new WormException("WORM_ERROR_PARAMETER_INVALID", "credential seed");
		if (newPuk == null || newPuk.length != 6 || newAdminPin == null || newAdminPin.length != 5
				|| newTimeAdminPin == null || newTimeAdminPin.length != 5) {
			throw new WormException("WORM_ERROR_PARAMETER_INVALID", "PUK has 6 digits, PINs have 5");
		}
		checkClientId(clientId);
		puk = newPuk.clone();
		adminPin = newAdminPin.clone();
		timeAdminPin = newTimeAdminPin.clone();
		clients.add(clientId);
		state = WormInitializationState.WORM_INIT_INITIALIZED;
		// Setup ends with the admin logged in.
		loggedIn.add(WormUserId.WORM_USER_ADMIN);
	}

	private static void checkClientId(String clientId) {
		if (clientId == null || clientId.isEmpty() || clientId.length() > 30) {
			throw new WormException("WORM_ERROR_PARAMETER_INVALID", "client id must have 1 to 30 characters");
		}
	}

	synchronized void login(WormUserId user, byte[] pin) {
		requireInitialized();
		byte[] expected = user == WormUserId.WORM_USER_ADMIN ? adminPin
				: user == WormUserId.WORM_USER_TIME_ADMIN ? timeAdminPin : null;
		if (expected == null) throw new WormException("WORM_ERROR_PARAMETER_INVALID", "user " + user);
		int left = retriesLeft.get(user);
		if (left <= 0) throw new WormException("WORM_ERROR_PIN_BLOCKED", user + " PIN is blocked");
		if (!Arrays.equals(expected, pin)) {
			retriesLeft.put(user, left - 1);
			throw new WormException("WORM_ERROR_AUTHENTICATION_FAILED", (left - 1) + " retries left");
		}
		retriesLeft.put(user, PIN_RETRIES);
		loggedIn.add(user);
	}

	synchronized void logout(WormUserId user) {
		if (!loggedIn.remove(user)) throw new WormException("WORM_ERROR_UNAUTHENTICATED", user + " not logged in");
	}

	synchronized void selfTest(String clientId) {
		requireInitialized();
		checkClientId(clientId);
		selfTestAtMs = System.currentTimeMillis();
	}

	synchronized void updateTime(long unixSeconds) {
		requireInitialized();
		requireLogin(WormUserId.WORM_USER_TIME_ADMIN);
		if (unixSeconds <= 0) throw new WormException("WORM_ERROR_PARAMETER_INVALID", "time " + unixSeconds);
		clockOffsetS = unixSeconds - System.currentTimeMillis() / 1000;
		timeValid = true;
	}

	synchronized void registerClient(String clientId) {
		requireInitialized();
		requireLogin(WormUserId.WORM_USER_ADMIN);
		checkClientId(clientId);
		if (!clients.add(clientId)) throw new WormException("WORM_ERROR_CLIENT_ALREADY_REGISTERED", clientId);
	}

	synchronized String[] listClients() {
		requireInitialized();
		return clients.toArray(new String[0]);
	}

	synchronized WormTransactionResponse start(String clientId, byte[] processData, String processType) {
		requireReady();
		if (!clients.contains(clientId)) throw new WormException("WORM_ERROR_CLIENT_NOT_REGISTERED", clientId);
		long number = ++transactionCounter;
		openTransactions.put(number, clientId);
		return log("StartTransaction", clientId, number, processData, processType);
	}

	synchronized WormTransactionResponse finish(String clientId, long number, byte[] processData, String processType) {
		requireReady();
		String owner = openTransactions.get(number);
		if (owner == null) throw new WormException("WORM_ERROR_TRANSACTION_NOT_STARTED", "transaction " + number);
		if (!owner.equals(clientId)) throw new WormException("WORM_ERROR_CLIENT_NOT_REGISTERED", clientId);
		openTransactions.remove(number);
		return log("FinishTransaction", clientId, number, processData, processType);
	}

	/** Signs and records one transaction log message. */
	private WormTransactionResponse log(String operation, String clientId, long number, byte[] processData,
			String processType) {
		long counter = signatureCounter + 1;
		long time = now();
		String head = "operationType=" + operation + "\nclientId=" + clientId + "\nprocessType="
				+ (processType != null ? processType : "") + "\ntransactionNumber=" + number
				+ "\nsignatureCounter=" + counter + "\nlogTime=" + time + "\nprocessData=";
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		msg.writeBytes(head.getBytes(StandardCharsets.UTF_8));
		if (processData != null) msg.writeBytes(processData);
		byte[] data = msg.toByteArray();
		byte[] sig;
		try {
			Signature s = Signature.getInstance(JCA_ALGORITHM);
			s.initSign(keys.getPrivate());
			s.update(data);
			sig = s.sign();
		} catch (Exception e) {
			throw new WormException("WORM_ERROR_SIGNING", e.getMessage());
		}
		signatureCounter = counter;
		String kind = operation.startsWith("Start") ? "Start" : "Finish";
		logNames.add("Unixt_" + time + "_Sig-" + counter + "_Log-Tra_No-" + number + "_" + kind
				+ "_Client-" + clientId);
		logData.add(data);
		logSignatures.add(sig);
		return new WormTransactionResponse(number, time, counter, sig, data);
	}

	/** The log as a POSIX TAR: per message NAME.log (signed data) and NAME.sig, plus the key. */
	synchronized byte[] exportTar() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long t = now();
		tarEntry(out, "tse-public-key.der", publicKey(), t);
		for (int i = 0; i < logNames.size(); i++) {
			tarEntry(out, logNames.get(i) + ".log", logData.get(i), t);
			tarEntry(out, logNames.get(i) + ".sig", logSignatures.get(i), t);
		}
		out.writeBytes(new byte[1024]);
		return out.toByteArray();
	}

	private static void tarEntry(ByteArrayOutputStream out, String name, byte[] content, long mtime) {
		byte[] h = new byte[512];
		byte[] n = name.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(n, 0, h, 0, Math.min(n.length, 100));
		octal(h, 100, 8, 0644);
		octal(h, 108, 8, 0);
		octal(h, 116, 8, 0);
		octal(h, 124, 12, content.length);
		octal(h, 136, 12, mtime);
		Arrays.fill(h, 148, 156, (byte) ' ');
		h[156] = '0';
		System.arraycopy("ustar\u000000".getBytes(StandardCharsets.US_ASCII), 0, h, 257, 8);
		int sum = 0;
		for (byte b : h) sum += b & 0xFF;
		octal(h, 148, 7, sum);
		out.writeBytes(h);
		out.writeBytes(content);
		int pad = (512 - content.length % 512) % 512;
		out.writeBytes(new byte[pad]);
	}

	private static void octal(byte[] h, int off, int len, long value) {
		String s = Long.toOctalString(value);
		while (s.length() < len - 1) s = "0" + s;
		byte[] b = s.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(b, 0, h, off, len - 1);
		h[off + len - 1] = 0;
	}
}
