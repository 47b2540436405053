package com.velneria.timapi;

import com.velneria.timapi.constants.ResultCode;

import java.util.EnumMap;
import java.util.Map;

/**
 * Texts describing result codes. Only English texts exist; other languages get the English text.
 */
public class ErrorMessages {

	private static final Map<ResultCode, String> ENGLISH = new EnumMap<ResultCode, String>(ResultCode.class);

	static {
		ENGLISH.put(ResultCode.OK, "Success");
		ENGLISH.put(ResultCode.TIM_COMMUNICATION_FAILURE, "Communication with the terminal failed");
	}

	private ErrorMessages() {
	}

	/** The text for the result code, or null when none is known. */
	public static String getErrorMessageOrNull(ResultCode resultCode, String language) {
		return resultCode == null ? null : ENGLISH.get(resultCode);
	}
}
