package com.velneria.timapi.constants;

/**
 * Result codes; the ordinal serves as the numeric error code.
 */
public enum ResultCode {
	OK,
	TIM_COMMUNICATION_FAILURE
}
