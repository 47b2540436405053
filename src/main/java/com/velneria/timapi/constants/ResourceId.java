package com.velneria.timapi.constants;

/**
 * Dialog resources the terminal can show.
 */
public enum ResourceId {
	POST_WELCOME_CARD
}
