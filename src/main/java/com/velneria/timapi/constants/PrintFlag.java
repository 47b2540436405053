package com.velneria.timapi.constants;

/**
 * Parts of a receipt that a print option leaves out.
 */
public enum PrintFlag {
	SUPPRESS_HEADER,
	SUPPRESS_ECR_INFO,
	SUPPRESS_EFT_INFO,
	SUPPRESS_SIGNATURE,
	SUPPRESS_FOOTER
}
