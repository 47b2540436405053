package com.velneria.timapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Configuration the terminal reports: the receipt header lines and the terminal language.
 */
public class ConfigData {

	private final List<String> receiptHeader;
	private final String language;

	public ConfigData(List<String> receiptHeader, String language) {
		this.receiptHeader = receiptHeader == null ? Collections.<String>emptyList()
				: Collections.unmodifiableList(new ArrayList<String>(receiptHeader));
		this.language = language;
	}

	/** Never null; empty when the terminal has no header. */
	public List<String> getReceiptHeader() {
		return receiptHeader;
	}

	/** Language tag, e.g. "en"; may be null. */
	public String getLanguage() {
		return language;
	}
}
