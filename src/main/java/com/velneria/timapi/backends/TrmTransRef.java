/*
 * Parses a terminal transaction reference whose first two characters pick a ReferenceType and
 * whose rest becomes the number; for example "01ABC" yields ACQID_TRANSREF with number "ABC".
 */
package com.velneria.timapi.backends;

public class TrmTransRef {
	public TrmTransRef(String trmTransRef) {
		if (trmTransRef == null)
			throw new IllegalArgumentException();

		// Input shorter than two characters makes substring throw StringIndexOutOfBoundsException,
		// and any prefix other than 00–04 or 09 throws IllegalArgumentException.
		switch (trmTransRef.substring(0, 2)) {
		case "00":
			type = ReferenceType.TID_TRANSSEQ;
			number = trmTransRef.substring(2);
			break;
		case "01":
			type = ReferenceType.ACQID_TRANSREF;
			number = trmTransRef.substring(2);
			break;
		case "02":
			type = ReferenceType.PAN_HASH;
			number = trmTransRef.substring(2);
			break;
		case "03":
			type = ReferenceType.PAR;
			number = trmTransRef.substring(2);
			break;
		case "04":
			type = ReferenceType.TOKEN_PAN;
			number = trmTransRef.substring(2);
			break;
		case "09":
			type = ReferenceType.CTAP;
			number = trmTransRef.substring(2);
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	public ReferenceType getType() {
		return type;
	}

	public String getNumber() {
		return number;
	}

	public enum ReferenceType {
		TID_TRANSSEQ, ACQID_TRANSREF, PAN_HASH, PAR, TOKEN_PAN, CTAP;
	}

	private final ReferenceType type;
	private final String number;
}
