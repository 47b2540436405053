package com.velneria.timapi.constants;

/**
 * How the terminal reconfigures.
 */
public enum ReconfigMode {
	ALL,
	ACQUIRER
}
