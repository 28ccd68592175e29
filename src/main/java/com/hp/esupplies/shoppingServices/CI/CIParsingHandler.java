/*
 * A SAX handler that turns a feed of items, dealers and dealer-item links into HPShoppingInfo
 * objects carrying HPShoppingOffer entries. Each item, dealer or dealer_item element opens a fresh
 * tag map. Every other element outside the ignored list stores its trimmed text in that map under
 * its local name. Closing an item, dealer or dealer_item turns the map into an object.
 * startDocument must run first because it creates the maps that endElement fills. Links resolve
 * when a dealer_item closes, so the dealer and item it names must already have been read.
 */
package com.hp.esupplies.shoppingServices.CI;

import com.hp.esupplies.shoppingServices.BaseParsingHandler;
import com.hp.esupplies.shoppingServices.HPShoppingInfo;
import com.hp.esupplies.shoppingServices.HPShoppingOffer;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CIParsingHandler extends BaseParsingHandler {
	
	/**
	 * Container elements whose closing tag must not be stored as a field in the current tag map.
	 */
	private static final LinkedList<String> kIGNORED_TAGS;
	
	static {
		kIGNORED_TAGS = new LinkedList<String>();
		kIGNORED_TAGS.add("ci_data");
		kIGNORED_TAGS.add("items");
		kIGNORED_TAGS.add("dealers");
		kIGNORED_TAGS.add("dealer_items");
	}
	
	/**
	 * Text of the child elements of the currently open item, dealer or dealer_item; set to null
	 * once that element closes.
	 */
	private HashMap<String, String> fTagsMap;
	
	private HashMap<String, CIDealer> fDealers = null;
    private HashMap<String, HPShoppingInfo> fItems = null;
    
    private String fCurrentDealerID;
    private String fCurrentItemID;
    
    
    //CHECKSTYLE:OFF  DoubleCheck
    
	private final StringBuilder fInnerText = new StringBuilder();
	//CHECKSTYLE:ON DoubleCheck
	@Override
	public void characters(char[] aChars, int aStart, int aLength) throws SAXException {
		super.characters(aChars, aStart, aLength);
		
		// SAX may deliver one text node in several chunks, so text is appended and read only when
		// an element closes.
		if (aLength > 0)
        {
            this.fInnerText.append(aChars, aStart, aLength);
        }
	}
	
	@Override
	public void startElement(String anURI, String aLocalName, String aQualifiedName, Attributes anAttributes) 
		throws SAXException {
		super.startElement(anURI, aLocalName, aQualifiedName, anAttributes);
		
		if(aLocalName.equalsIgnoreCase("item"))
        {
			this.fCurrentItemID = anAttributes.getValue("id");
			this.fTagsMap = new HashMap<String, String>();
        }
        else if(aLocalName.equalsIgnoreCase("dealer"))
        {
        	this.fCurrentDealerID = anAttributes.getValue("id");
        	this.fTagsMap = new HashMap<String, String>();
        }
        else if(aLocalName.equalsIgnoreCase("dealer_item"))
        {
        	this.fTagsMap = new HashMap<String, String>();
        }
	}
	
	@Override
	public void endElement(String aUri, String aLocalName, String aName) throws SAXException {
		super.endElement(aUri, aLocalName, aName);
		
		
		if(aLocalName.equalsIgnoreCase("item"))
        {
			this.fItems.put(fCurrentItemID, new HPShoppingInfo(fTagsMap));
			fTagsMap = null;
        }
		else if(aLocalName.equalsIgnoreCase("dealer"))
        {
			this.fDealers.put(fCurrentDealerID, new CIDealer(fCurrentDealerID, fTagsMap));
			fTagsMap = null;
        }
		else if(aLocalName.equalsIgnoreCase("dealer_item"))
        {
			String theDealerID = this.fTagsMap.get("dealer_id");
			String theItemID = this.fTagsMap.get("item_id");
			
        	try 
        	{
        		// an unknown dealer or item makes this fail; the exception is caught and ignored
        		CIDealer theDealer = this.fDealers.get(theDealerID);
        		
        		HPShoppingOffer theOffer = new HPShoppingOffer(theDealer, this.fTagsMap);
                
                // looking for HP shopping info
				HPShoppingInfo theInfo = this.fItems.get(theItemID);
            	
            	theInfo.addOffer(theOffer);
            	
			} 
        	catch (Exception e) {}
        	
        	fTagsMap = null;
        }
		else if (!kIGNORED_TAGS.contains(aLocalName))
		{
			// The buffer also holds whitespace between sibling elements because it is reset only
			// at element ends; trim removes it, so "\n    12.99" is stored under "price" as
			// "12.99".
			this.fTagsMap.put(aLocalName, this.fInnerText.toString().trim());
		}
		
		// Clearing after every closing tag keeps one field's text out of the next.
		this.fInnerText.setLength(0);
	}
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// Dealers keep document order; items have no order guarantee. A repeated ID replaces the
		// earlier entry in either map.
		this.fDealers = new LinkedHashMap<String, CIDealer>();
		this.fItems = new HashMap<String, HPShoppingInfo>();
	}
	
	/**
	 * Gets collection of HPShoppingInfo items which were parsed.
	 */
	@Override
	public Collection<HPShoppingInfo> getParsedShoppingInfos()
	{
		// Null until startDocument has run.
		return (this.fItems != null) ? this.fItems.values() : null;
	}
	
	/**
	 * Get collection of all dealers of parsed xml doc.
	 * 
	 * @return Collection of dealers.
	 */
	@Override
	public Collection<CIDealer> getParsedDealerInfo(){
		return fDealers != null ? fDealers.values() : null;
	}
}
