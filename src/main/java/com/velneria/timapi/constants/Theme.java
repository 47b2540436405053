package com.velneria.timapi.constants;

/**
 * Dialog themes.
 */
public enum Theme {
	SIX
}
