package com.velneria.timapi.backends;

import com.velneria.timapi.Terminal;
import com.velneria.timapi.internal.TimSavedState;

import java.util.logging.Logger;

/**
 * Base of the backends that carry out a terminal's requests. Subclasses add their own entries to
 * the saved state in updateSavedState and read them back in their constructor.
 */
public abstract class Backend {
	public static final String CLASS_NAME = Backend.class.getName();

	protected final Logger logger;
	private final Terminal terminal;

	public Backend(Terminal terminal, TimSavedState state) {
		this.terminal = terminal;
		logger = Logger.getLogger(terminal.getLoggerName() + Backend.class.getPackage().getName().substring(Terminal.LOGGER_NAME.length()));
	}

	public Terminal getTerminal() {
		return terminal;
	}

	/**
	 * Releases what the backend holds. Subclasses call super.dispose().
	 */
	public void dispose() {
		logger.entering(CLASS_NAME, "dispose");
		logger.exiting(CLASS_NAME, "dispose");
	}

	/**
	 * Writes the backend's state into the given saved state. Subclasses call super first.
	 */
	protected void updateSavedState(TimSavedState state) {
	}
}
