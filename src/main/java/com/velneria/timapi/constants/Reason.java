package com.velneria.timapi.constants;

/**
 * Why a signature capture ended.
 */
public enum Reason {
	CAPTURED,
	CANCELLED,
	TIMEOUT
}
