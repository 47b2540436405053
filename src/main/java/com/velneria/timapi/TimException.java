package com.velneria.timapi;

/**
 * Error of a terminal operation.
 */
public class TimException extends Exception {

	public TimException(String message) {
		super(message);
	}
}
