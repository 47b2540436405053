package com.velneria.timapi.backends;

import com.velneria.timapi.TerminalSettingsImmutable;
import com.velneria.timapi.protocol.XmlNode;
import com.velneria.timapi.protocol.constants.sixml.FeatureType;
import com.velneria.timapi.protocol.constants.sixml.Function;
import com.velneria.timapi.protocol.constants.sixml.OptionType;
import com.velneria.timapi.protocol.sixml.ProtocolOption;

import java.util.Map;
import java.util.Set;

/**
 * Applies hacks to received and sent SIXML messages, each enabled by its hack
 * number in the terminal settings.
 */
class SixmlMessageHacks {
	/**
	 * Flags are read once here, so later changes to the enabled hacks in the settings do not
	 * affect this instance.
	 */
	private final boolean enableDpsenbi240, enableDpsenbi257, enableDpsenbi1306;
	private final boolean enableDpsenbi654;
	private final boolean enableDpsenbi763;
	private final TerminalSettingsImmutable settings;

	public SixmlMessageHacks(TerminalSettingsImmutable settings) {
		this.settings = settings;
		final Set<Integer> enabledHacks = settings.getEnabledHacks();
		enableDpsenbi240 = enabledHacks.contains(240);
		enableDpsenbi257 = enabledHacks.contains(257);
		enableDpsenbi1306 = enabledHacks.contains(1306);
		enableDpsenbi654 = enabledHacks.contains(654);
		enableDpsenbi763 = enabledHacks.contains(763);
	}

	/**
	 * Hacks edit the tree in place and return the same node. They run in the order 240, 257, 1306,
	 * so 1306 sees the feature list that 257 rebuilt, which already has protocol level 3.
	 */
	XmlNode processReceivedMessage(XmlNode xml) {
		if (enableDpsenbi240)
			dpsenbi240(xml);
		if (enableDpsenbi257)
			dpsenbi257(xml);
		if (enableDpsenbi1306)
			dpsenbi1306(xml);
		return xml;
	}

	/**
	 * Replace all empty CardExpiryDate attributes with "0418".
	 */
	void dpsenbi240(XmlNode xml) {
		// The whole tree is walked recursively. Only attributes whose value is exactly empty are
		// changed. Values are replaced through the entry, so no keys are added or removed while
		// iterating.
		for (Map.Entry<String, String> attr : xml.getAttributes().entrySet()) {
			if (attr.getKey().equals("CardExpiryDate") && attr.getValue().isEmpty())
				attr.setValue("0418");
		}
		for (XmlNode child : xml.getChildren())
			dpsenbi240(child);
	}

	/**
	 * Changes the incoming FEATURE_REQUEST reply and sets the ResultCode to 0 if
	 * it is not already 0. Replaces all existing features with the following list:
	 * SIXML_PROTOCOL_LEVEL, SIXML_GUIDES, SIXML_STATUS_FUNCTIONS,
	 * SIXML_ADMIN_FUNCTIONS, SIXML_FINANCIAL_TRANSACTIONS,
	 * SIXML_NON_FINANCIAL_TRANSACTIONS, EP2_AVAILABLE,
	 * HARDWARE_DISPLAY_CARDHOLDER_INSTALLED and adds the TerminalId.
	 */
	void dpsenbi257(XmlNode root) {
		// Check for the correct RESPONSE
		if (!root.getName().equals("sixml:Response"))
			return;
		// ... contains a negative ResultCode
		if (root.getAttributes().get("ResultCode").equals("0"))
			return;
		// ... and is responding to a FEATURE_REQUEST
		if (!root.getAttributes().get("Function").equals(Function.FEATURE_REQUEST.value))
			return;

		// Delete negative ResultCode
		root.getAttributes().put("ResultCode", "0");

		// Delete all children
		root.getChildren().clear();

		// Add new feature entries
		XmlNode features = new XmlNode("sixml:Features");
		// The node text holds each feature's value, and the FeatureType attribute says which
		// feature it is.
		addContentNode(features, "sixml:Feature", "3", "FeatureType", FeatureType.SIXML_PROTOCOL_LEVEL.value);
		addContentNode(features, "sixml:Feature", "1", "FeatureType", FeatureType.SIXML_GUIDES.value);
		addContentNode(features, "sixml:Feature", "1", "FeatureType", FeatureType.SIXML_STATUS_FUNCTIONS.value);
		addContentNode(features, "sixml:Feature", "263", "FeatureType", FeatureType.SIXML_ADMIN_FUNCTIONS.value);
		addContentNode(features, "sixml:Feature", "7", "FeatureType", FeatureType.SIXML_FINANCIAL_TRANSACTIONS.value);
		addContentNode(features, "sixml:Feature", "1", "FeatureType", FeatureType.SIXML_NON_FINANCIAL_TRANSACTIONS.value);
		addContentNode(features, "sixml:Feature", "1", "FeatureType", FeatureType.EP2_AVAILABLE.value);
		addContentNode(features, "sixml:Feature", "1", "FeatureType", FeatureType.HARDWARE_DISPLAY_CARDHOLDER_INSTALLED.value);
		root.getChildren().add(features);
		// TerminalId is added after Features as a sibling under the response root. Its value comes
		// from the settings, not from the terminal.
		addContentNode(root, "sixml:TerminalId", settings.getTerminalId());
	}

	/**
	 * Raise the feature "SIXML_PROTOCOL_LEVEL" to 3 if it is empty or its value is
	 * below 3.
	 */
	void dpsenbi1306(XmlNode root) {
		// Check for the correct RESPONSE
		if (!root.getName().equals("sixml:Response"))
			return;
		// ... and is responding to a FEATURE_REQUEST
		if (!root.getAttributes().get("Function").equals(Function.FEATURE_REQUEST.value))
			return;
		// Find features
		XmlNode features = null;
		// Only the first sixml:Features child is examined.
		for (XmlNode child : root.getChildren())
			if (child.getName().equals("sixml:Features")) {
				features = child;
				break;
			}
		if (features == null)
			return;
		// Find SIXML_PROTOCOL_LEVEL feature
		for (XmlNode feature : features.getChildren())
			if (feature.getName().equals("sixml:Feature") && //
			    feature.getAttributes().containsKey("FeatureType") && //
			    feature.getAttributes().get("FeatureType").equals(FeatureType.SIXML_PROTOCOL_LEVEL.value) && //
			    (feature.getTextContent().isEmpty() || Integer.parseInt(feature.getTextContent()) < 3)) {
				// Only the first matching feature is changed. For example, "2" becomes "3" and "4"
				// is kept. Text that is not a number makes parseInt throw NumberFormatException.
				feature.setTextContent("3");
				return;
			}
	}

	/**
	 * Send hacks run 654 then 763, each editing the tree in place.
	 */
	XmlNode processSendMessage(XmlNode xml) {
		if (enableDpsenbi654)
			dpsenbi654(xml);
		if (enableDpsenbi763)
			dpsenbi763(xml);
		return xml;
	}

	/**
	 * Escape characters above 0x7F in AdditionalMerchantData of
	 * MerchantOptionList as "&#XXXX;" entities.
	 */
	void dpsenbi654(XmlNode root) {
		if (!root.getName().equals("sixml:Request"))
			return;

		// Only the first direct MerchantOptionList child of the request is examined.
		XmlNode merchantOptionList = findChild(root, "sixml:MerchantOptionList");

		if (merchantOptionList == null)
			return;

		for (XmlNode child : merchantOptionList.getChildren()) {
			if (child.getAttributes().containsKey("MerchantOptionType") && child.getAttributes().get("MerchantOptionType").equals("AdditionalMerchantData")) {
				String data = child.getTextContent();

				StringBuilder builder = new StringBuilder();
				// This iterates by code point, so a surrogate pair becomes one entity. For
				// example, U+00E9 becomes "&#00E9;" and U+1F600 becomes "&#1F600;", because %04X
				// sets only a minimum width.
				for (int i = 0, l = data.length(); i < l;) {
					int cp = data.codePointAt(i);
					if (cp > 0x7F)
						builder.append(String.format("&#%04X;", cp));
					else
						builder.append((char) cp);
					// Advances by one or two chars, depending on whether cp is a supplementary
					// code point.
					i += Character.charCount(cp);
				}
				child.setTextContent(builder.toString());
			}
		}
	}

	/**
	 * Add "AutoCommit" protocol option for login request, if not already set
	 */
	void dpsenbi763(XmlNode root) {
		// Check for correct REQUEST type
		if (!root.getName().equals("sixml:Request"))
			return;
		// Only Admin/Login requests receive the option.
		if (!root.getAttributes().get("FunctionGroup").equals("Admin") || !root.getAttributes().get("Function").equals("Login"))
			return;

		// Check if "AutoCommit" ProtocolOption is present
		XmlNode protocolOptionList = findChild(root, "sixml:ProtocolOptionList");
		if (protocolOptionList == null) {
			protocolOptionList = new XmlNode("sixml:ProtocolOptionList");
			root.getChildren().add(protocolOptionList);
		}
		// If any option already has the auto-commit type, the request is left unchanged, so the
		// option is never duplicated.
		for (XmlNode protocolOption : protocolOptionList.getChildren()) {
			if (protocolOption.getAttributes().get("OptionType").equals(OptionType.SIXML_AUTO_COMMIT.value))
				return;
		}

		// Add "AutoCommit" ProtocolOption
		ProtocolOption autoCommitOption = new ProtocolOption();
		autoCommitOption.setOptionType(OptionType.SIXML_AUTO_COMMIT.value);
		autoCommitOption.setValue("1");
		// The new option, with value "1", is appended at the end of the existing list.
		protocolOptionList.getChildren().add(autoCommitOption.toXmlNode());
	}

	private void addContentNode(XmlNode parent, String name, String content) {
		XmlNode child = new XmlNode(name);
		child.setTextContent(content);
		parent.getChildren().add(child);
	}

	private void addContentNode(XmlNode parent, String name, String content, String attrName, String attrValue) {
		XmlNode child = new XmlNode(name);
		child.setTextContent(content);
		child.getAttributes().put(attrName, attrValue);
		parent.getChildren().add(child);
	}

	/**
	 * Searches direct children only and returns the first match, or null if there is none.
	 */
	private XmlNode findChild(XmlNode parent, String name) {
		for (XmlNode child : parent.getChildren())
			if (child.getName().equals(name))
				return child;
		return null;
	}
}
