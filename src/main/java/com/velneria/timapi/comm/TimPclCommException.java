package com.velneria.timapi.comm;

/**
 * Failure of the PCL link that no listener can be told about. Unchecked, since it leaves calls
 * that declare no exception.
 */
public class TimPclCommException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final int code;

	/**
	 * @param code
	 *            the numeric result code (the ResultCode's ordinal)
	 */
	public TimPclCommException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
