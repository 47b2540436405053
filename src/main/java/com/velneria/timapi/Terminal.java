package com.velneria.timapi;

import com.velneria.timapi.constants.PrintFlag;
import com.velneria.timapi.constants.PrintFormat;
import com.velneria.timapi.constants.Recipient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * One payment terminal as the cash register sees it: its settings, the configuration it reported,
 * the print options per recipient and the register's POS and user id.
 */
public class Terminal {

	/** Root of all loggers of this library; the package prefix of every class in it. */
	public static final String LOGGER_NAME = "com.velneria.timapi";

	private final TerminalSettingsImmutable settings;
	private ConfigData configData = null;
	private List<PrintOption> printOptions;
	private String posId = "";
	private int userId = 0;

	/** Starts with a 40-column normal print option for the cardholder and one for the merchant. */
	public Terminal(TerminalSettings settings) {
		this.settings = new TerminalSettingsImmutable(settings);
		List<PrintOption> options = new ArrayList<PrintOption>();
		options.add(new PrintOption(Recipient.CARDHOLDER, PrintFormat.NORMAL, 40, EnumSet.noneOf(PrintFlag.class)));
		options.add(new PrintOption(Recipient.MERCHANT, PrintFormat.NORMAL, 40, EnumSet.noneOf(PrintFlag.class)));
		this.printOptions = Collections.unmodifiableList(options);
	}

	public TerminalSettingsImmutable getSettings() {
		return settings;
	}

	/**
	 * Logger root of this terminal: {@link #LOGGER_NAME}, followed by ".<terminal id>" when the
	 * settings name one.
	 */
	public String getLoggerName() {
		String terminalId = settings.getTerminalId();
		return terminalId == null || terminalId.isEmpty() ? LOGGER_NAME : LOGGER_NAME + "." + terminalId;
	}

	/** The configuration the terminal reported, or null before it reported any. */
	public ConfigData getConfigData() {
		return configData;
	}

	public void setConfigData(ConfigData configData) {
		this.configData = configData;
	}

	public List<PrintOption> getPrintOptions() {
		return printOptions;
	}

	public void setPrintOptions(List<PrintOption> printOptions) {
		this.printOptions = Collections.unmodifiableList(new ArrayList<PrintOption>(printOptions));
	}

	/** Never null; empty when the register has no POS id. */
	public String getPosId() {
		return posId;
	}

	public void setPosId(String posId) {
		this.posId = posId == null ? "" : posId;
	}

	/** 0 when no user is set. */
	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}
}
