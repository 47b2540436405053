/*
 * Fixes the exact text of each feature type attribute; received text must be matched against
 * value, since name() differs in case and underscores.
 */
package com.velneria.timapi.protocol.constants.sixml;

/**
 * SIXml feature types; value is the text of the FeatureType attribute.
 */
public enum FeatureType {
	SIXML_PROTOCOL_LEVEL("SixmlProtocolLevel"),
	SIXML_GUIDES("SixmlGuides"),
	SIXML_STATUS_FUNCTIONS("SixmlStatusFunctions"),
	SIXML_ADMIN_FUNCTIONS("SixmlAdminFunctions"),
	SIXML_FINANCIAL_TRANSACTIONS("SixmlFinancialTransactions"),
	SIXML_NON_FINANCIAL_TRANSACTIONS("SixmlNonFinancialTransactions"),
	EP2_AVAILABLE("Ep2Available"),
	HARDWARE_DISPLAY_CARDHOLDER_INSTALLED("HardwareDisplayCardholderInstalled");

	/**
	 * E.g. SIXML_GUIDES carries "SixmlGuides".
	 */
	public final String value;

	FeatureType(String value) {
		this.value = value;
	}
}
