package com.velneria.timapi.comm;

import com.velneria.timapi.constants.ResultCode;

/**
 * Receives the events of a CommEndpoint. Calls may come from the endpoint's own threads.
 */
public interface CommListener {
	/** The link is open. */
	void connected();

	/** The link was lost, or closed by the terminal. */
	void disconnected();

	/** Opening the link, or sending on it, failed. */
	void connectionFailed(ResultCode result);

	/** One complete message arrived. */
	void messageReceived(byte[] message);
}
