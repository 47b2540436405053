/*
 * Models a balance-inquiry request whose function group and function names are preset, and
 * converts it to and from an XmlNode. The no-argument constructor presets the two names. The
 * XmlNode constructor fills only the fields whose attribute or child element is present, and
 * toXmlNode writes back only the non-null fields, so an unset field is simply absent from the XML.
 * The copy constructor rebuilds each nested part through that part's own copy constructor. The
 * nested Factory creates the message from XML by calling the XmlNode constructor.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_BalanceInquiry extends SixmlMessage {

    /*************************************************************************
     * Members
     ************************************************************************/
	
	
	private String m_FunctionGroup = null;
	private String m_Function = null;
    /**
     * Null means toXmlNode writes no SequenceNumber attribute at all; there is no default number.
     */
    private Long m_SequenceNumber = null;
	/**
	 * The nested parts are held by reference: each setter stores the object it is given and each
	 * getter returns that same object, so edits made through a getter change what toXmlNode later
	 * writes.
	 */
	private TransactionData m_TransactionData = null;
	private CustomerData m_CustomerData = null;
	private String m_Language = null;
	private AccessibilityOptionList m_AccessibilityOptionList = null;



    /*************************************************************************
     * Construction & Initialization
     ************************************************************************/
		
    public Request_BalanceInquiry() {
    	// Only this constructor presets the names. The XmlNode and copy constructors take them
    	// from their source, so a parsed node lacking these attributes yields null for both, and
    	// that message serializes without them.
    	setFunctionGroup("NonFinTransaction");
		setFunction("BalanceInquiry");
    }
	
    /**
     * Create a deep copy.
     * @param aOther the message to copy
     */
    public Request_BalanceInquiry(Request_BalanceInquiry aOther) {
        super(aOther);
        // String and Long are immutable, so sharing them with aOther is enough; only the mutable
        // nested parts below get new instances.
        m_FunctionGroup = aOther.m_FunctionGroup;
        m_Function = aOther.m_Function;
        m_SequenceNumber = aOther.m_SequenceNumber;
        // A null part stays null in the copy, while a non-null one is rebuilt, so the copy and
        // aOther never hold the same TransactionData object.
        if (aOther.m_TransactionData != null)
        	m_TransactionData = new TransactionData(aOther.m_TransactionData);
        if (aOther.m_CustomerData != null)
        	m_CustomerData = new CustomerData(aOther.m_CustomerData);
        m_Language = aOther.m_Language;
        if (aOther.m_AccessibilityOptionList != null)
        	m_AccessibilityOptionList = new AccessibilityOptionList(aOther.m_AccessibilityOptionList);
        
    }
	

	/**
	 * The base no-argument constructor runs implicitly and no field gets a default here, so every
	 * attribute or child that the node lacks leaves its field null.
	 */
	public Request_BalanceInquiry(XmlNode aNode) {
		if (xmlHasAttribute(aNode, "FunctionGroup"))
			m_FunctionGroup = xmlGetAttribute(aNode, "FunctionGroup");
		if (xmlHasAttribute(aNode, "Function"))
			m_Function = xmlGetAttribute(aNode, "Function");
		if (xmlHasAttribute(aNode, "SequenceNumber"))
			m_SequenceNumber = xmlGetAttribute(aNode, "SequenceNumber").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(aNode, "SequenceNumber"));
		if (xmlHasChild(aNode, "sixml:TransactionData"))
			m_TransactionData = new TransactionData(xmlGetChild(aNode, "sixml:TransactionData"));
		if (xmlHasChild(aNode, "sixml:CustomerData"))
			m_CustomerData = new CustomerData(xmlGetChild(aNode, "sixml:CustomerData"));
		if (xmlHasChild(aNode, "sixml:Language"))
			m_Language = xmlGetChild(aNode, "sixml:Language").getTextContent();
		if (xmlHasChild(aNode, "sixml:AccessibilityOptionList"))
			m_AccessibilityOptionList = new AccessibilityOptionList(xmlGetChild(aNode, "sixml:AccessibilityOptionList"));
	}
	
    
    /*************************************************************************
     * Properties
     ************************************************************************/
	
	@Override
	public String getFunctionGroup() {
		// Returns null when the message came from a node without a FunctionGroup attribute.
		return m_FunctionGroup;
	}

	public void setFunctionGroup(String m_FunctionGroup) {
		this.m_FunctionGroup = m_FunctionGroup;
	}

	@Override
	public String getFunction() {
		return m_Function;
	}

	public void setFunction(String m_Function) {
		this.m_Function = m_Function;
	}

	@Override
	public Long getSequenceNumber() {
		return m_SequenceNumber;
	}

	public void setSequenceNumber(Long m_SequenceNumber) {
		this.m_SequenceNumber = m_SequenceNumber;
	}

	public TransactionData getTransactionData() {
		return m_TransactionData;
	}

	public void setTransactionData(TransactionData m_TransactionData) {
		this.m_TransactionData = m_TransactionData;
	}

	public CustomerData getCustomerData() {
		return m_CustomerData;
	}

	public void setCustomerData(CustomerData m_CustomerData) {
		this.m_CustomerData = m_CustomerData;
	}

	public String getLanguage() {
		return m_Language;
	}

	public void setLanguage(String m_Language) {
		this.m_Language = m_Language;
	}

	public AccessibilityOptionList getAccessibilityOptionList() {
		return m_AccessibilityOptionList;
	}

	public void setAccessibilityOptionList(
			AccessibilityOptionList m_AccessibilityOptionList) {
		this.m_AccessibilityOptionList = m_AccessibilityOptionList;
	}



	/*************************************************************************
     * Implementation
     ************************************************************************/
   
    @Override
    public XmlNode toXmlNode() {
        // Builds a new node on every call from the current field values.
        XmlNode node = new XmlNode("sixml:Request");
        
        // The namespace declaration is written unconditionally, even when every other field is
        // null.
        xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
        if (m_FunctionGroup != null)
        	xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
        if (m_Function != null)
        	xmlSetAttribute(node, "Function", m_Function);
        if (m_SequenceNumber != null)
        	xmlSetAttribute(node, "SequenceNumber", m_SequenceNumber.toString());
        // Children are appended in a fixed order: TransactionData, CustomerData, Language, then
        // AccessibilityOptionList. Each is skipped when null.
        if (m_TransactionData != null)
        	xmlAddChild(node, "sixml:TransactionData", m_TransactionData);
        if (m_CustomerData != null)
        	xmlAddChild(node, "sixml:CustomerData", m_CustomerData);
        if (m_Language != null)
        	xmlAddChild(node, "sixml:Language", m_Language);
        if (m_AccessibilityOptionList != null)
        	xmlAddChild(node, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);
        
        return node;
    }

    /*************************************************************************
     * Nested types
     ************************************************************************/
    
    /**
     * Provides access to the message inside the SixmlMessageFactories.
     */
    static public class Factory implements SixmlMessageFactories.Factory {
        /**
         * Creates a new message from the given XML node.
         * @return the deserialized message.
         */
        @Override
        public SixmlMessage createMessage(XmlNode aNode) {
            // The XmlNode constructor's rules apply here unchanged, such as null for missing parts
            // and 0 for an empty SequenceNumber.
            return new Request_BalanceInquiry(aNode);
        }
    }

}
