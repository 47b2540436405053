package com.velneria.timapi;

/**
 * Accessibility options requested for a transaction.
 */
public class AccessibilityOptionList {

	public AccessibilityOptionList() {
	}

	/** Copy constructor; a null source gives an empty list. */
	public AccessibilityOptionList(AccessibilityOptionList other) {
	}
}
