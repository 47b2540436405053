// Stand-in for the USB TSE's SDK (device, not served): a connection to the TSE in an attached
// stick (TseDevice). Every command first checks that the connection is open, the stick still
// attached and not power-cycled since the connection was made, then runs on the TSE.
package com.secureflashcard.wormapi;

import java.util.function.BooleanSupplier;

public class WormStore implements AutoCloseable {

	private final TseDevice tse;
	private final BooleanSupplier attached;
	private final int generation;
	private boolean closed;

	WormStore(TseDevice tse, BooleanSupplier attached) {
		this.tse = tse;
		this.attached = attached;
		synchronized (tse) {
			this.generation = tse.powerGeneration;
		}
	}

	/** Name of the signature algorithm the TSE signs with (plain r||s ECDSA over SHA-256). */
	public static String signatureAlgorithm() {
		return TseDevice.SIGNATURE_ALGORITHM;
	}

	private TseDevice live() {
		if (closed) throw new WormException("WORM_ERROR_STORE_CLOSED", "connection closed");
		if (!attached.getAsBoolean()) throw new WormException("WORM_ERROR_NO_WORM_CARD", "TSE stick not attached");
		synchronized (tse) {
			if (tse.powerGeneration != generation) {
				throw new WormException("WORM_ERROR_IO", "TSE stick was unplugged; connection lost");
			}
		}
		return tse;
	}

	public WormInformation info() {
		TseDevice t = live();
		synchronized (t) {
			return new WormInformation(t);
		}
	}

	public void tse_setup(byte[] credentialSeed, byte[] adminPuk, byte[] adminPin, byte[] timeAdminPin, String clientId) {
		live().setup(credentialSeed, adminPuk, adminPin, timeAdminPin, clientId);
	}

	public void tse_runSelfTest(String clientId) {
		live().selfTest(clientId);
	}

	public void tse_updateTime(long unixSeconds) {
		live().updateTime(unixSeconds);
	}

	public void tse_registerClient(String clientId) {
		live().registerClient(clientId);
	}

	public String[] tse_listRegisteredClients() {
		return live().listClients();
	}

	public void user_login(WormUserId user, byte[] pin) {
		live().login(user, pin);
	}

	public void user_logout(WormUserId user) {
		live().logout(user);
	}

	public WormTransactionResponse transaction_start(String clientId, byte[] processData, String processType) {
		return live().start(clientId, processData, processType);
	}

	public WormTransactionResponse transaction_finish(String clientId, long transactionNumber, byte[] processData,
			String processType) {
		return live().finish(clientId, transactionNumber, processData, processType);
	}

	/** Streams the TAR export to the callback in chunks; a non-zero answer stops the export. */
	public void export_tar(WormExportTarCallback callback) {
		byte[] tar = live().exportTar();
		for (int off = 0; off < tar.length; off += 8192) {
			byte[] chunk = java.util.Arrays.copyOfRange(tar, off, Math.min(tar.length, off + 8192));
			int rc = callback.onNewData(chunk);
			if (rc != 0) throw new WormException("WORM_ERROR_EXPORT_FAILED", "callback answered " + rc);
		}
	}

	@Override
	public void close() {
		closed = true;
	}
}
