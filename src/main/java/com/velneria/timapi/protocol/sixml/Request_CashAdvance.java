/*
 * Models a cash-advance request in the FinTransaction group and converts it between object form
 * and an XmlNode. It carries a sequence number and a user id in addition to an amount, transaction
 * data, merchant and accessibility options, customer data, a language and a basket. The
 * no-argument constructor presets only the group and function names. The XmlNode constructor fills
 * just the fields that the node holds, and toXmlNode emits just the non-null ones, so null means
 * "absent" in both directions. The copy constructor gives each nested part its own instance, and
 * the nested Factory builds the message from XML through the XmlNode constructor.
 */
package com.velneria.timapi.protocol.sixml;

import com.velneria.timapi.protocol.SixmlMessage;
import com.velneria.timapi.protocol.XmlNode;

public class Request_CashAdvance extends SixmlMessage {

    /*************************************************************************
     * Members
     ************************************************************************/
	
	
	private String m_FunctionGroup = null;
	private String m_Function = null;
    /**
     * Written as an attribute of the request node, unlike UsrId, which is written as a child
     * element.
     */
    private Long m_SequenceNumber = null;
    /**
     * Null until set or parsed; while null, no UsrId element is written.
     */
    private Long m_UsrId = null;
	/**
	 * The nested parts are kept by reference: setters store the given object and getters return
	 * it, so changing a returned Amount or Basket changes the later XML.
	 */
	private Amount m_Amount = null;
	private TransactionData m_TransactionData = null;
	private MerchantOptionList m_MerchantOptionList = null;
	private AccessibilityOptionList m_AccessibilityOptionList = null;
	private CustomerData m_CustomerData = null;
	private String m_Language = null;
	private Basket m_Basket = null;



    /*************************************************************************
     * Construction & Initialization
     ************************************************************************/
		
    public Request_CashAdvance() {
    	// Unlike the other two preset names in this package's requests, this group is
    	// FinTransaction. Only this constructor sets it; parsed messages take the value from the
    	// node or stay null.
    	setFunctionGroup("FinTransaction");
		setFunction("CashAdvance");
    }
	
    /**
     * Create a deep copy.
     * @param aOther the message to copy
     */
    public Request_CashAdvance(Request_CashAdvance aOther) {
        super(aOther);
        // String and Long values are immutable and may be shared with aOther. Each mutable part
        // below is rebuilt through its own copy constructor.
        m_FunctionGroup = aOther.m_FunctionGroup;
        m_Function = aOther.m_Function;
        m_SequenceNumber = aOther.m_SequenceNumber;
        // UsrId is a Long like SequenceNumber, so it is shared rather than copied.
        m_UsrId = aOther.m_UsrId;
        // A null part stays null; a non-null Amount is rebuilt, so the copy and aOther never point
        // to the same Amount.
        if (aOther.m_Amount != null)
        	m_Amount = new Amount(aOther.m_Amount);
        if (aOther.m_TransactionData != null)
        	m_TransactionData = new TransactionData(aOther.m_TransactionData);
        if (aOther.m_MerchantOptionList != null)
        	m_MerchantOptionList = new MerchantOptionList(aOther.m_MerchantOptionList);
        if (aOther.m_AccessibilityOptionList != null)
        	m_AccessibilityOptionList = new AccessibilityOptionList(aOther.m_AccessibilityOptionList);
        if (aOther.m_CustomerData != null)
        	m_CustomerData = new CustomerData(aOther.m_CustomerData);
        m_Language = aOther.m_Language;
        if (aOther.m_Basket != null)
        	m_Basket = new Basket(aOther.m_Basket);
        
    }
	

	/**
	 * Fields are not preset here. Any attribute or child the node lacks stays null, including the
	 * two function names.
	 */
	public Request_CashAdvance(XmlNode aNode) {
		if (xmlHasAttribute(aNode, "FunctionGroup"))
			m_FunctionGroup = xmlGetAttribute(aNode, "FunctionGroup");
		if (xmlHasAttribute(aNode, "Function"))
			m_Function = xmlGetAttribute(aNode, "Function");
		if (xmlHasAttribute(aNode, "SequenceNumber"))
			m_SequenceNumber = xmlGetAttribute(aNode, "SequenceNumber").isEmpty() ? 0L : Long.parseLong(xmlGetAttribute(aNode, "SequenceNumber"));
		if (xmlHasChild(aNode, "sixml:UsrId"))
			m_UsrId = xmlGetChild(aNode, "sixml:UsrId").getTextContent().isEmpty() ? 0L : Long.parseLong(xmlGetChild(aNode, "sixml:UsrId").getTextContent());
		if (xmlHasChild(aNode, "sixml:Amount"))
			m_Amount = new Amount(xmlGetChild(aNode, "sixml:Amount"));
		if (xmlHasChild(aNode, "sixml:TransactionData"))
			m_TransactionData = new TransactionData(xmlGetChild(aNode, "sixml:TransactionData"));
		if (xmlHasChild(aNode, "sixml:MerchantOptionList"))
			m_MerchantOptionList = new MerchantOptionList(xmlGetChild(aNode, "sixml:MerchantOptionList"));
		if (xmlHasChild(aNode, "sixml:AccessibilityOptionList"))
			m_AccessibilityOptionList = new AccessibilityOptionList(xmlGetChild(aNode, "sixml:AccessibilityOptionList"));
		if (xmlHasChild(aNode, "sixml:CustomerData"))
			m_CustomerData = new CustomerData(xmlGetChild(aNode, "sixml:CustomerData"));
		if (xmlHasChild(aNode, "sixml:Language"))
			m_Language = xmlGetChild(aNode, "sixml:Language").getTextContent();
		if (xmlHasChild(aNode, "sixml:Basket"))
			m_Basket = new Basket(xmlGetChild(aNode, "sixml:Basket"));
	}
	
    
    /*************************************************************************
     * Properties
     ************************************************************************/
	
	@Override
	public String getFunctionGroup() {
		// Returns null for a message parsed from a node without this attribute.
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

	public Long getUsrId() {
		return m_UsrId;
	}

	public void setUsrId(Long m_UsrId) {
		this.m_UsrId = m_UsrId;
	}

	public Amount getAmount() {
		return m_Amount;
	}

	public void setAmount(Amount m_Amount) {
		this.m_Amount = m_Amount;
	}

	public TransactionData getTransactionData() {
		return m_TransactionData;
	}

	public void setTransactionData(TransactionData m_TransactionData) {
		this.m_TransactionData = m_TransactionData;
	}

	public MerchantOptionList getMerchantOptionList() {
		return m_MerchantOptionList;
	}

	public void setMerchantOptionList(MerchantOptionList m_MerchantOptionList) {
		this.m_MerchantOptionList = m_MerchantOptionList;
	}

	public AccessibilityOptionList getAccessibilityOptionList() {
		return m_AccessibilityOptionList;
	}

	public void setAccessibilityOptionList(
			AccessibilityOptionList m_AccessibilityOptionList) {
		this.m_AccessibilityOptionList = m_AccessibilityOptionList;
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

	public Basket getBasket() {
		return m_Basket;
	}

	public void setBasket(Basket m_Basket) {
		this.m_Basket = m_Basket;
	}



	/*************************************************************************
     * Implementation
     ************************************************************************/
   
    @Override
    public XmlNode toXmlNode() {
        // A new node is built on each call from the current field values.
        XmlNode node = new XmlNode("sixml:Request");
        
        // The namespace declaration is added every time, even if all other fields are null.
        xmlSetAttribute(node, "xmlns:sixml", "http://www.worldline.com/");
        if (m_FunctionGroup != null)
        	xmlSetAttribute(node, "FunctionGroup", m_FunctionGroup);
        if (m_Function != null)
        	xmlSetAttribute(node, "Function", m_Function);
        if (m_SequenceNumber != null)
        	xmlSetAttribute(node, "SequenceNumber", m_SequenceNumber.toString());
        // The user id goes out as a text child built from the number's decimal form. For example
        // 42 becomes the text 42, which the XmlNode constructor parses back to 42.
        if (m_UsrId != null)
        	xmlAddChild(node, "sixml:UsrId", m_UsrId.toString());
        // Remaining children are skipped when null and appear in a fixed order: Amount,
        // TransactionData, MerchantOptionList, AccessibilityOptionList, CustomerData, Language,
        // Basket. This is the same order in which the XmlNode constructor checks for them.
        if (m_Amount != null)
        	xmlAddChild(node, "sixml:Amount", m_Amount);
        if (m_TransactionData != null)
        	xmlAddChild(node, "sixml:TransactionData", m_TransactionData);
        if (m_MerchantOptionList != null)
        	xmlAddChild(node, "sixml:MerchantOptionList", m_MerchantOptionList);
        if (m_AccessibilityOptionList != null)
        	xmlAddChild(node, "sixml:AccessibilityOptionList", m_AccessibilityOptionList);
        if (m_CustomerData != null)
        	xmlAddChild(node, "sixml:CustomerData", m_CustomerData);
        // Language is added as text, while the other parts are passed as objects.
        if (m_Language != null)
        	xmlAddChild(node, "sixml:Language", m_Language);
        if (m_Basket != null)
        	xmlAddChild(node, "sixml:Basket", m_Basket);
        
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
            // Parsing follows the XmlNode constructor, so absent parts stay null and an empty
            // SequenceNumber or UsrId becomes 0.
            return new Request_CashAdvance(aNode);
        }
    }

}
