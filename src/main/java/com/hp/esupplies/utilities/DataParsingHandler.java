package com.hp.esupplies.utilities;

import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Extends the default handler to handle different elements of remote Device's
 * data. 
 * 
 */
public abstract class DataParsingHandler extends DefaultHandler {

	/**
	 * Text received since the last start or end tag; reset at every start and end tag.
	 */
	private final StringBuilder fCharacters = new StringBuilder();
	
	/**
	 * Name of the most recent start tag with no end tag seen since; null right after any end tag.
	 */
	private String fStartedElementLocalName = null;
	private Object fStartedElementAttributes = null;
	
	/**
	 * Process the attributes; returns null by default.
	 * Subclasses should override this method to add custom processing.
	 * @param aLocalName the name of the element from which attributes are extracted.
	 * @param anAttributes the attributes of the element.
	 * @return typically the map of the attributes were each key
	 *  represent the attribute name.
	 */
	protected Object processAttributes(final String aLocalName, 
			final Attributes anAttributes)
	{
		// Default keeps no attributes, so subclasses receive null unless they override this.
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	public void characters(final char[] aChars, final int aStart, final int aLength) throws SAXException
	{
		super.characters(aChars, aStart, aLength);
		if(aLength > 0)
			fCharacters.append(aChars, aStart, aLength);
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java
	 * .lang.String, java.lang.String, java.lang.String,
	 * org.xml.sax.Attributes)
	 */
	public void startElement(final String anURI, final String aLocalName, 
			final String aQualifiedName, final Attributes anAttributes) throws SAXException
	{
		super.startElement(anURI, aLocalName, aQualifiedName, anAttributes);
		// A pending element is reported as a container only once a child starts. Names are
		// lower-cased with Locale.US so the result does not depend on the device locale (the
		// Turkish dotless i, for example).
		if(fStartedElementLocalName != null)
			startContainerElement(fStartedElementLocalName.toLowerCase(Locale.US), fStartedElementAttributes);
		fStartedElementLocalName = aLocalName;
		fStartedElementAttributes = processAttributes(aLocalName, anAttributes);
		fCharacters.setLength(0);
	}
	
	 /*
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
	 * java.lang.String, java.lang.String)
	 */
	public void endElement(final String aUri, final String aLocalName, 
			final String aName) throws SAXException
	{
		super.endElement(aUri, aLocalName, aName);
		// An end tag that matches the pending start means no child came between, so this is a leaf
		// with its text. Otherwise the end tag closes a container.
		if(aLocalName.equals(fStartedElementLocalName))
			singleElement(fStartedElementLocalName.toLowerCase(Locale.US), 
					fStartedElementAttributes, 
					fCharacters.toString());
		else
			endContainerElement(aLocalName.toLowerCase(Locale.US));
		// Cleared so the next end tag, which belongs to the enclosing element, is treated as a
		// container end.
		fStartedElementLocalName = null;
		fStartedElementAttributes = null;
		fCharacters.setLength(0);
	}
	
	/**
	 * Called for an XML element once its first child element starts, so
	 * singleElement() is not called for this element.
	 * @param aName the XML element name in lower case.
	 * @param aAttributes the XML element attributes for this element.
	 */
	protected abstract void startContainerElement(final String aName,
			final Object aAttributes);
	
	/**
	 * Called when an XML element without child elements ends.
	 * @param aName the XML element name in lower case.
	 * @param aAttributes the XML element attributes for this element.
	 * @param aValue the single data value for this element.
	 */
	protected abstract void singleElement(
			final String aName, 
			final Object aAttributes, 
			final String aValue);
	
	/**
	 * Called when an element with child elements ends.
	 * @param aName the XML element name in lower case.
	 */
	protected abstract void endContainerElement(final String aName);
}
