package com.velneria.timapi.constants;

/**
 * Kind of a dialog resource parameter.
 */
public enum ResourceParameterType {
	AMOUNT,
	TEXT
}
