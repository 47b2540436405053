package com.velneria.timapi.constants;

/**
 * Which brands a dialog shows.
 */
public enum BrandMode {
	ALL
}
