package com.velneria.timapi.constants;

/**
 * Kind of PAN token.
 */
public enum TokenPanType {
	PAN,
	TOKEN
}
