package com.velneria.timapi.constants;

/**
 * Non-guaranteed-value transaction mode.
 */
public enum NgvMode {
	NOT_ALLOWED,
	ALLOWED
}
