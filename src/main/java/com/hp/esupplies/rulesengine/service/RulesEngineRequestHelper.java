/*
 * Builds the XML body of a rules-engine request from a flat string map. It also converts event
 * properties between a map and a single "key,value;key,value" string, so they can travel inside
 * that map. preparePostData wraps the version, user, printer, event and requestor sections, in
 * that order, between the ROUTE_REQUEST tags, and each section reads fixed keys from the same map.
 */
package com.hp.esupplies.rulesengine.service;

import android.text.TextUtils;

import com.dalmelia.util.Func;
import com.dalmelia.util.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RulesEngineRequestHelper {
    private static final boolean FAKE_MODE = false;
    
    private static final String sRequestPrefix = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "<ROUTE_REQUEST>"; //$NON-NLS-1$ //$NON-NLS-2$
    private static final String sRequestSuffix = "</ROUTE_REQUEST>"; //$NON-NLS-1$
    private static final String sUserIDFormatString = "<USER_IDENTIFICATION>\n<USER_ID>%s</USER_ID>\n<USER_ID_TYPE>%s</USER_ID_TYPE>\n</USER_IDENTIFICATION>\n"; //$NON-NLS-1$
    private static final String sPrinterIDFormatString = "<PRINTER_IDENTIFICATION>\n<BASIC_PRINTER_IDENTIFICATION>\n<PRINTER_SERIAL_NUMBER>%s</PRINTER_SERIAL_NUMBER>\n<PRINTER_MODEL_NAME>%s</PRINTER_MODEL_NAME>\n<BORN_ON_DATE>%s</BORN_ON_DATE>\n<UNIQUE_VALUE>%s</UNIQUE_VALUE>\n<PRINTER_SKU>%s</PRINTER_SKU>\n<SERVICE_ID></SERVICE_ID>\n</BASIC_PRINTER_IDENTIFICATION>\n</PRINTER_IDENTIFICATION>\n"; //$NON-NLS-1$
    private static final String sEventFormatString = "<EVENT>\n<BASIC_EVENT>\n<EVENT_TYPE>%s</EVENT_TYPE>\n<EVENT_PROPERTIES>\n%s</EVENT_PROPERTIES>\n</BASIC_EVENT>\n</EVENT>"; //$NON-NLS-1$
    private static final String sEventPropertyFormatString = "<EVENT_PROPERTY name=\"%s\">\n<EVENT_PROPERTY_VALUE>%s</EVENT_PROPERTY_VALUE>\n</EVENT_PROPERTY>\n"; //$NON-NLS-1$
    protected static final String sRequestorFormatString = "<REQUESTOR>\n<REFERRER type=\"x-referrer-path\">SuSuApp</REFERRER>\n<DEVICE_TYPE>%s</DEVICE_TYPE>\n<OS>%s</OS>\n<VERSION />\n<COUNTRY>%s</COUNTRY>\n<LANGUAGE>%s</LANGUAGE>\n</REQUESTOR>"; //$NON-NLS-1$
    private static final String sVersionFormatString = "<VERSION>%s</VERSION>"; //$NON-NLS-1$
    
    public static String preparePostData(Map<String, String> eventData) {
		StringBuilder sb = new StringBuilder();
		sb.append(sRequestPrefix);
		addVersion(sb, eventData);
		addUserID(sb, eventData);
		addPrinterID(sb, eventData);
		addEvent(sb, eventData);
		addRequestor(sb, eventData);
		sb.append(sRequestSuffix);	
		return sb.toString();
	}

    protected static void addPrinterID(StringBuilder sb, Map<String, String> eventData) {
    	
    	// The printer block is written only when printer_sku is present. Its other four keys may
    	// be absent, in which case String.format prints the text null for them.
    	if (eventData.containsKey("printer_sku")) {

    		sb.append(String.format(sPrinterIDFormatString,
                    eventData.get("printer_serial"),
                    eventData.get("printer_model"),
                    eventData.get("printerbornondate"),
                    eventData.get("printeruniquevalue"),
                    eventData.get("printer_sku")));
	    }

	}

	protected static void addUserID(StringBuilder sb, Map<String, String> eventData) {
		// Both user keys must be present, or the user block is left out entirely.
		if (eventData.containsKey("user_id") && eventData.containsKey("user_type")) {

			sb.append(String.format(sUserIDFormatString,
                    eventData.get("user_id"),
                    eventData.get("user_type")));
	    }
	}

	protected static void addRequestor(StringBuilder sb, Map<String,String> eventData) {
		// Always written; a missing key appears as the literal text null, as in
		// <COUNTRY>null</COUNTRY>.
		sb.append(String.format(sRequestorFormatString,
                eventData.get("device_type"),
                eventData.get("device_os"),
                eventData.get("country"),
                eventData.get("language")));
	}

	protected static void addEvent(StringBuilder sb, Map<String, String> eventData) {
		// Without event_properties, the EVENT_PROPERTIES element is still written, just empty.
		String props = "";
		if (eventData.containsKey("event_properties")) {
			
			// Property keys and values are HTML-encoded so characters such as < or & cannot break
			// the XML. Their order follows HashMap iteration, not their order in the flattened
			// string.
			final Map<String, String> kv = RulesEngineRequestHelper.unflattenProperties(eventData.get("event_properties"));						
			StringBuilder properties_sb = new StringBuilder(30);
		    for (Map.Entry<String, String> entr : kv.entrySet()) {
		        String s = String.format(sEventPropertyFormatString,
		        		TextUtils.htmlEncode(entr.getKey()),
		        		TextUtils.htmlEncode(entr.getValue()));		        
		        properties_sb.append(s);
		     }
		     props = properties_sb.toString();
		}
		
		sb.append(String.format(sEventFormatString,
                eventData.get("event_type"),
                props));		
	}

	protected static void addVersion(StringBuilder sb, Map<String,String> eventData) {
		sb.append(String.format(sVersionFormatString,
                eventData.get("version")));
	}
	
	/**
	 * Serializes a map into a "key,value;key,value" string.
	 */
	public static String flattenProperties(Map<String, String> map) {		
		// For example, {a=1, b=2} becomes "a,1;b,2", with the pair order following the map's
		// iteration.
		List<String> k_comma_v = Lists.map(map.entrySet(), new Func<Map.Entry<String, String>, String>() {
			@Override
			public String apply(Map.Entry<String, String> source) {
				return source.getKey() + "," + source.getValue();
			}			
		});
		
		return TextUtils.join(";", k_comma_v);
	}
	
	/**
	 * Inverse of flattenProperties. Empty segments are skipped, and the limit -1 keeps a trailing
	 * empty value, so "a,1;;b," gives {a=1, b=""}. Each non-empty segment needs a comma, or sep[1]
	 * throws ArrayIndexOutOfBoundsException. Extra fields are dropped, so "a,1,2" maps a to "1",
	 * and a repeated key keeps its last value.
	 */
	public static  Map<String, String> unflattenProperties(String s) {
		String[] k_comma_v = s.split(";");
		Map<String, String> result = new HashMap<String, String>();
		for (String s1 : k_comma_v) {
			if (s1.length() == 0) {
				continue;
			}
			String[] sep = s1.split(",", -1);
			result.put(sep[0], sep[1]);
		}
		return result;
	}	

}
