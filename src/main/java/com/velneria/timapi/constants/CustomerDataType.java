package com.velneria.timapi.constants;

/**
 * Kind of a customer data entry.
 */
public enum CustomerDataType {
	EMAIL,
	PHONE
}
