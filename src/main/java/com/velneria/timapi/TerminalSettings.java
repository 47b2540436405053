package com.velneria.timapi;

import com.velneria.timapi.constants.ConnectionMode;

import java.util.HashSet;
import java.util.Set;

/**
 * Settings of a terminal connection: how to reach the terminal, its id, logging and workarounds.
 * {@link TerminalSettingsImmutable} takes a read-only snapshot of them.
 */
public class TerminalSettings {

	ConnectionMode connectionMode = ConnectionMode.ON_FIX_IP;
	String connectionIPString = "";
	int connectionIPPort = 0;
	String terminalId = "";
	String logDir = null;
	int logFileCountPerArchive = 10;
	int logRetainArchiveCount = 5;
	int logRetainFileCount = 10;
	Set<Integer> enabledHacks = new HashSet<Integer>();
	String saferpayCustomerId = null;

	public void setConnectionMode(ConnectionMode connectionMode) {
		this.connectionMode = connectionMode;
	}

	public void setConnectionIPString(String connectionIPString) {
		this.connectionIPString = connectionIPString;
	}

	public void setConnectionIPPort(int connectionIPPort) {
		this.connectionIPPort = connectionIPPort;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public void setLogDir(String logDir) {
		this.logDir = logDir;
	}

	public void setLogFileCountPerArchive(int logFileCountPerArchive) {
		this.logFileCountPerArchive = logFileCountPerArchive;
	}

	public void setLogRetainArchiveCount(int logRetainArchiveCount) {
		this.logRetainArchiveCount = logRetainArchiveCount;
	}

	public void setLogRetainFileCount(int logRetainFileCount) {
		this.logRetainFileCount = logRetainFileCount;
	}

	/** Numbers of the terminal workarounds to switch on. */
	public void setEnabledHacks(Set<Integer> enabledHacks) {
		this.enabledHacks = new HashSet<Integer>(enabledHacks);
	}

	/** Saferpay customer id, a decimal number as text. */
	public void setSaferpayCustomerId(String saferpayCustomerId) {
		this.saferpayCustomerId = saferpayCustomerId;
	}
}
