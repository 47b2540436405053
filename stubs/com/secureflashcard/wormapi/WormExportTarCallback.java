// Stand-in for the USB TSE's SDK (device, not served): receives the TSE's TAR export in chunks;
// onNewData answers 0 to go on and anything else to stop the export.
package com.secureflashcard.wormapi;

public abstract class WormExportTarCallback implements AutoCloseable {

	public abstract int onNewData(byte[] data);

	/** Releases the callback; the stand-in holds nothing native, so this only marks it closed. */
	@Override
	public void close() {
	}
}
