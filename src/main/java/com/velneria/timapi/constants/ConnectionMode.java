package com.velneria.timapi.constants;

/**
 * How the terminal is reached: PCL bridge, Android intent, or a TCP socket to a fixed IP and port.
 */
public enum ConnectionMode {
	ON_FIX_IP,
	PCL,
	INTENT
}
