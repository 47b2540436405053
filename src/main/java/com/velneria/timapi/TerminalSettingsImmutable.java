/*
 * Copies every value of a TerminalSettings into final fields when it is constructed, then offers
 * only getters. A connection can therefore read one fixed set of values while the app goes on
 * editing its TerminalSettings. The constructor reads the source's package-private fields
 * directly, so both classes must stay in the same package. The workaround set is the only mutable
 * value taken over, so it is copied and wrapped instead of shared.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.ConnectionMode;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Read-only snapshot of {@link TerminalSettings}; later changes to the source are not seen.
 */
public class TerminalSettingsImmutable {

	private final ConnectionMode connectionMode;
	private final String connectionIPString;
	private final int connectionIPPort;
	private final String terminalId;
	/**
	 * May be null, since TerminalSettings starts it as null and nothing here replaces that.
	 */
	private final String logDir;
	private final int logFileCountPerArchive;
	private final int logRetainArchiveCount;
	private final int logRetainFileCount;
	private final Set<Integer> enabledHacks;
	/**
	 * May be null as well, for the same reason as logDir.
	 */
	private final String saferpayCustomerId;

	/**
	 * settings must not be null: the first field read would throw NullPointerException. The
	 * Strings and the enum can be shared as they are, because they cannot change.
	 */
	public TerminalSettingsImmutable(TerminalSettings settings) {
		this.connectionMode = settings.connectionMode;
		this.connectionIPString = settings.connectionIPString;
		this.connectionIPPort = settings.connectionIPPort;
		this.terminalId = settings.terminalId;
		this.logDir = settings.logDir;
		this.logFileCountPerArchive = settings.logFileCountPerArchive;
		this.logRetainArchiveCount = settings.logRetainArchiveCount;
		this.logRetainFileCount = settings.logRetainFileCount;
		// The fresh HashSet cuts the tie to the source's set. The unmodifiable view makes add or
		// remove on the set returned by getEnabledHacks throw UnsupportedOperationException.
		this.enabledHacks = Collections.unmodifiableSet(new HashSet<Integer>(settings.enabledHacks));
		this.saferpayCustomerId = settings.saferpayCustomerId;
	}

	public ConnectionMode getConnectionMode() {
		return connectionMode;
	}

	public String getConnectionIPString() {
		return connectionIPString;
	}

	public int getConnectionIPPort() {
		return connectionIPPort;
	}

	public String getTerminalId() {
		return terminalId;
	}

	public String getLogDir() {
		return logDir;
	}

	public int getLogFileCountPerArchive() {
		return logFileCountPerArchive;
	}

	public int getLogRetainArchiveCount() {
		return logRetainArchiveCount;
	}

	public int getLogRetainFileCount() {
		return logRetainFileCount;
	}

	/** Never null. */
	public Set<Integer> getEnabledHacks() {
		return enabledHacks;
	}

	public String getSaferpayCustomerId() {
		return saferpayCustomerId;
	}
}
