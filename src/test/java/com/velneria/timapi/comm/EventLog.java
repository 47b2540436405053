package com.velneria.timapi.comm;

import com.velneria.timapi.constants.ResultCode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Test listener: keeps the events in order as "connected", "disconnected", "failed CODE", "message TEXT". */
public class EventLog implements CommListener {
	private final List<String> events = new ArrayList<String>();

	public synchronized void add(String event) {
		events.add(event);
		notifyAll();
	}

	public synchronized List<String> events() {
		return new ArrayList<String>(events);
	}

	/** Waits up to 10 s for the event; @return whether it came */
	public synchronized boolean waitFor(String event) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!events.contains(event) && System.currentTimeMillis() < deadline)
			wait(50);
		return events.contains(event);
	}

	@Override
	public void connected() {
		add("connected");
	}

	@Override
	public void disconnected() {
		add("disconnected");
	}

	@Override
	public void connectionFailed(ResultCode result) {
		add("failed " + result);
	}

	@Override
	public void messageReceived(byte[] message) {
		add("message " + new String(message, StandardCharsets.UTF_8));
	}
}
