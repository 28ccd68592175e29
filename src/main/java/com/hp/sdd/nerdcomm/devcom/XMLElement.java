/*
 * Builds an XML element tree in memory and turns it into a string, optionally wrapped in a SOAP
 * envelope and body. A caller creates an element and chains addAttribute and setValue on it.
 * addChild hands back the child so that nested elements can be built from it. getXML then renders
 * each element recursively: its namespace as an xmlns attribute, then its attributes, then either
 * its children or its text value.
 */
package com.hp.sdd.nerdcomm.devcom;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class XMLElement 
{
	private static final String SOAP_ENV_ENVELOPE_PREFIX = "<SOAP-ENV:Envelope xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "+
															"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "+
															"xmlns:SOAP-ENC=\"http://www.w3.org/2003/05/soap-encoding\" "+
															"SOAP-ENV:encodingStyle=\"http://www.w3.org/2003/05/soap-encoding\" "+
															"xmlns:SOAP-ENV=\"http://www.w3.org/2003/05/soap-envelope\">";
	private static final String SOAP_ENV_ENVELOPE_SUFFIX = "</SOAP-ENV:Envelope>";
	private static final String SOAP_ENV_BODY_PREFIX = "<SOAP-ENV:Body>";
	private static final String SOAP_ENV_BODY_SUFFIX = "</SOAP-ENV:Body>";
	
	private String mValue = "";
	private String mName;
	private String mNameSpace;
	private HashMap<String,String> mAttributes = new HashMap<String,String>();
	private Vector<XMLElement> mChilds = new Vector<XMLElement>();
	
	public XMLElement(String name) {
		this.mName = name;
	}
	
	public XMLElement(String name,String NameSpace) {
		this.mName = name;
		this.mNameSpace = NameSpace;
	}
		
	public XMLElement(String name,String NameSpace,String value) {
		this.mName = name;
		this.mNameSpace = NameSpace;
		this.mValue = value;
	}
	
	/**
	 * Returns this, so attribute and value calls can be chained on the same element.
	 */
	public XMLElement addAttribute(String attrName, String value) {
		mAttributes.put(attrName, value);
		return (this);
	}
	
	/**
	 * Returns the added child rather than this, so chained calls after it act on the child.
	 */
	public XMLElement addChild(XMLElement object) {
		mChilds.add(object);
		return (object);
	}
	
	public XMLElement setValue(String value) {
		this.mValue = value;
		return (this);
	}
	
	/**
	 * Attribute order in the output follows HashMap iteration, not the order in which attributes
	 * were added.
	 */
	public String getXML() {
		String start = "<"+this.mName;
		if((this.mNameSpace != null) && (!this.mNameSpace.equals("")))
			start += " xmlns=\""+mNameSpace+"\"";
		
		Set<String>keyset = mAttributes.keySet();
		Iterator<String> iterator = keyset.iterator();
		String attributes = "";
		while(iterator.hasNext()){
			String key = iterator.next();
			attributes += " "+key+"=\""+mAttributes.get(key)+"\"";
		}			
		start += attributes+">";
		
		String childs = "";
		for(int i=0;i<mChilds.size();i++)
			childs += mChilds.get(i).getXML();
		
		String end = "</"+mName+">";

		// With no children, childs is still the same "" literal, so the text value is emitted,
		// e.g. name "a", value "x" gives "<a>x</a>"; once any child exists, its XML replaces the
		// value.
		return (start+((childs=="")?mValue:childs)+end);
	}

	/**
	 * Wraps getXML in a Body element inside an Envelope element that declares the schema, encoding
	 * and envelope namespaces.
	 */
	public String getSoapRequest() {
		String soapRequest = SOAP_ENV_ENVELOPE_PREFIX;
		soapRequest += SOAP_ENV_BODY_PREFIX; 
		soapRequest += getXML();
		soapRequest += SOAP_ENV_BODY_SUFFIX;
		soapRequest += SOAP_ENV_ENVELOPE_SUFFIX;
		return soapRequest;
	}
}
