// Stand-in for the USB TSE's SDK (device, not served): a snapshot of the TSE's information
// block, read by WormStore.info().
package com.secureflashcard.wormapi;

/**
 * Copies a TseDevice's state, flags and counters into final fields when built, so later changes to
 * the TSE do not show here; WormStore.info() builds it while holding the device's lock, the
 * byte-array getters hand out copies, and close does nothing.
 */
public class WormInformation implements AutoCloseable {

	private final WormInitializationState state;
	private final byte[] serial;
	private final byte[] publicKey;
	private final long certificateExpiration;
	private final long createdSignatures;
	private final boolean changedAdminPuk, changedAdminPin, changedTimeAdminPin, changedTimeAdminPuk;
	private final boolean passedSelfTest, validTime;
	private final long timeUntilNextSelfTest;
	private final int registeredClients;
	private final String softwareVersion;

	WormInformation(TseDevice t) {
		state = t.state;
		serial = t.serialNumber();
		publicKey = t.publicKey();
		certificateExpiration = t.certificateExpiration;
		createdSignatures = t.signatureCounter;
		changedAdminPuk = t.puk != null;
		changedAdminPin = t.adminPin != null;
		changedTimeAdminPin = t.timeAdminPin != null;
		changedTimeAdminPuk = t.puk != null;
		passedSelfTest = t.selfTestPassed();
		validTime = t.timeValid;
		timeUntilNextSelfTest = t.timeUntilNextSelfTest();
		registeredClients = t.clients.size();
		softwareVersion = TseDevice.SOFTWARE_VERSION;
	}

	public WormInitializationState initializationState() { return state; }
	public byte[] tseSerialNumber() { return serial.clone(); }
	/** X.509 SubjectPublicKeyInfo encoding of the signing key. */
	public byte[] tsePublicKey() { return publicKey.clone(); }
	/** Unix seconds. */
	public long certificateExpirationDate() { return certificateExpiration; }
	public long createdSignatures() { return createdSignatures; }
	public boolean isTSEv2() { return true; }
	public String softwareVersion() { return softwareVersion; }
	public boolean hasChangedAdminPuk() { return changedAdminPuk; }
	public boolean hasChangedAdminPin() { return changedAdminPin; }
	public boolean hasChangedTimeAdminPin() { return changedTimeAdminPin; }
	public boolean hasChangedTimeAdminPuk() { return changedTimeAdminPuk; }
	public boolean hasPassedSelfTest() { return passedSelfTest; }
	public boolean hasValidTime() { return validTime; }
	/** Seconds until the next self-test is due; 0 or less means due now. */
	public long timeUntilNextSelfTest() { return timeUntilNextSelfTest; }
	public int registeredClients() { return registeredClients; }

	@Override
	public void close() {
	}
}
