package com.velneria.timapi.constants;

/**
 * Brands a dialog brand bar can show.
 */
public enum BrandBarBrand {
	VISA,
	MASTERCARD
}
