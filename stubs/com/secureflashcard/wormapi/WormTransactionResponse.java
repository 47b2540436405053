// Stand-in for the USB TSE's SDK (device, not served): the answer to a transaction start or
// finish: transaction number, log time (Unix seconds), signature counter and signature.
package com.secureflashcard.wormapi;

public class WormTransactionResponse implements AutoCloseable {

	private final long transactionNumber;
	private final long logTime;
	private final long signatureCounter;
	private final byte[] signature;
	private final byte[] signedData;

	WormTransactionResponse(long transactionNumber, long logTime, long signatureCounter, byte[] signature,
			byte[] signedData) {
		this.transactionNumber = transactionNumber;
		this.logTime = logTime;
		this.signatureCounter = signatureCounter;
		this.signature = signature;
		this.signedData = signedData;
	}

	public long transactionNumber() { return transactionNumber; }
	public long logTime() { return logTime; }
	public long signatureCounter() { return signatureCounter; }
	public byte[] signature() { return signature.clone(); }
	/** The log message the signature is over (also in the TAR export). */
	public byte[] signedData() { return signedData.clone(); }

	@Override
	public void close() {
	}
}
