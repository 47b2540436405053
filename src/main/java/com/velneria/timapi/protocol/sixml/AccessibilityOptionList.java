package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlStruct;
import com.velneria.timapi.protocol.XmlNode;

/**
 * Accessibility options as the SIXml messages carry it (sixml:AccessibilityOptionList).
 */
public class AccessibilityOptionList extends SixmlStruct {
	public AccessibilityOptionList(XmlNode node) {
		super(node);
	}

	public AccessibilityOptionList(AccessibilityOptionList other) {
		super(other);
	}
}
