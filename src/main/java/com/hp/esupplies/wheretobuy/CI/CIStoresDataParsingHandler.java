package com.hp.esupplies.wheretobuy.CI;

import com.hp.esupplies.extensions.StringTools;
import com.hp.esupplies.utilities.DataParsingHandler;

import org.xml.sax.Attributes;

/**
 * XML parsing handler for the whereToBuy service response. The current
 * implementation doesn't verify XML format and assumes the response XML
 * has the expected structure.
 * 
 * The handler parses the "location" element and the stores listed within
 * the "dealer_items" element. All others are ignored.
 * The data stored within the loaded data collection is a map of properties/values
 * by their id/name parsed from the data collection element. I.E.:
 * 		<property id="property name">1</property>
 * 		<property name="property name2">2</property>
 * 
 */
public class CIStoresDataParsingHandler extends DataParsingHandler {

	//Fields.
	
	/**
	 * Parsed data storage. Contains properties retrieved from service respose.
	 */
	private final CIStoresDataCollection fStoresData = new CIStoresDataCollection();
	
	/**
	 * Flag indicating if the location element is being parsed.
	 */
	private boolean fParsingLocation = false;
	
	/**
	 * Flag indicating if the stores element is being parsed.
	 */
	private boolean fParsingStores = false;
	
	/**
	 * Name of the container element holding the current store property, e.g. "name". Only one
	 * level is kept: a nested container overwrites it, and closing any container inside the stores
	 * resets it to null.
	 */
	private String fStorePropertyPrefix = null;
	
	//Public methods.
	
	/**
	 * Return the loaded data collection.
	 * 
	 * @return	data collection parsed from XML.
	 * 			This may be empty if no data
	 * 			found or no XML passed yet.
	 */
	public CIStoresDataCollection getData() {
		return fStoresData;
	}
	
	//Overrides.

	@Override
	protected void startContainerElement(final String aLocalName, final Object aAttributes) {
		if (aLocalName.equals("location")) {
			fParsingLocation = true;
		}
		else if ( aLocalName.equals("dealer_items") ) {
			fParsingStores = true;
		}
		else if (fParsingStores) {
			if ( aLocalName.equals( "dealer_store" ) ) {
				// Each dealer_store starts a new store, and the properties that follow go to it.
				fStoresData.addNewStore();
			}
			else {
				fStorePropertyPrefix = aLocalName;
			}
			
		}
	}
	
	@Override
	protected void endContainerElement(final String aLocalName) {
		if (aLocalName.equals("location")) {
			fParsingLocation = false;
		}
		else if ( aLocalName.equals("dealer_items") ) {
			fParsingStores = false;
		}
		else if (fParsingStores) {
			fStorePropertyPrefix = null;
		}
	}
	
	@Override
	protected Object processAttributes(final String aLocalName, final Attributes aAttributes) {
		String theResult = null;
		
		// Only "property" elements inside location or dealer_items yield a name. The "id"
		// attribute is preferred over "name".
		if ((fParsingLocation || fParsingStores) && aAttributes != null && aAttributes.getLength() > 0) {
			if (aLocalName.equals("property")) {
				theResult = aAttributes.getValue("id");
				if (theResult == null) {
					theResult = aAttributes.getValue("name");
				}
			}
		}
		return theResult;
	}
	
	@Override
	protected void singleElement(final String aLocalName, final Object aProcessedLocalName, final String aValue) {
		// Empty values are skipped, so they never overwrite an earlier value.
		if ((fParsingLocation || fParsingStores) && !StringTools.isNullOrEmpty(aValue)) {
			String thePropertyName = aLocalName;
			if (aLocalName.equals("property")) {
				if (aProcessedLocalName instanceof String) {
					thePropertyName = (String)aProcessedLocalName;
				}
				else {
					// A property with neither an id nor a name attribute is dropped.
					thePropertyName = null;
				}
			}
			if (!StringTools.isNullOrEmpty(thePropertyName)) {
				
				if ( !StringTools.isNullOrEmpty( fStorePropertyPrefix ) ) {
					// The prefix applies inside location as well, though only store containers set
					// it.
					thePropertyName = ( fStorePropertyPrefix + "." + thePropertyName );
				}
				
				// If both flags are set, the location wins.
				if ( fParsingLocation ) {
					fStoresData.setLocationProperty(thePropertyName, aValue);
				}
				else if ( fParsingStores ) {
					fStoresData.setLastStoreProperty(thePropertyName, aValue);
				}
				
			}
		}
	}

}
