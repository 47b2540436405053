package com.velneria.timapi.comm;

import java.io.IOException;

/**
 * One link to a terminal. Events of the link (connected, failed, message, lost) go to the
 * CommListener the endpoint was created with.
 */
public interface CommEndpoint {
	/**
	 * Releases the link and everything the endpoint holds; the endpoint is not used afterwards.
	 */
	void dispose();

	/**
	 * Opens the link.
	 *
	 * @param mandatory
	 *            true: the attempt runs in the calling thread and a failure is thrown; false: the
	 *            call returns at once and the outcome reaches the listener (connected or
	 *            connectionFailed)
	 * @throws IOException
	 *             when a mandatory attempt fails
	 */
	void connect(boolean mandatory) throws IOException;

	/**
	 * Closes the link. The listener is not told, since the caller asked for it.
	 */
	void disconnect();

	/**
	 * Sends one message.
	 *
	 * @param length
	 *            how many bytes of data make up the message, from the start
	 * @param data
	 *            the message
	 * @throws IOException
	 *             when the link is not open or writing fails
	 */
	void sendMessage(int length, byte[] data) throws IOException;
}
