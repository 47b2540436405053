// Stand-in for the USB TSE's SDK (device, not served): the error a TSE command fails with,
// carrying the TSE's error name.
package com.secureflashcard.wormapi;

public class WormException extends RuntimeException {

	private final String error;

	public WormException(String error, String detail) {
		super(error + (detail != null ? ": " + detail : ""));
		this.error = error;
	}

	/** The TSE's error name, e.g. WORM_ERROR_AUTHENTICATION_FAILED. */
	public String error() {
		return error;
	}
}
