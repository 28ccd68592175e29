/*
 * Wraps SFSR XML in an UPDATE_USAGE_REQUEST root element and keeps any XML declaration in front of
 * it.
 */
package com.hp.esupplies.switcher.client;

class SwitcherRequestHelper {

    private static final String UPDATE_USAGE_REQUEST_TAG = "UPDATE_USAGE_REQUEST";

    private static final String HEADER_END = "?>";


    public static String createUpdateRequest(String aSFSRXml) {
        return wrapXMLWithTag(aSFSRXml, UPDATE_USAGE_REQUEST_TAG);
    }

    public static String wrapXMLWithTag(String aXml, String aTag) {
        // Example: "<?xml version='1.0'?><S/>" has "?>" at index 19, and adding its two characters
        // gives a split point of 21. The output is the declaration, a newline, then
        // <UPDATE_USAGE_REQUEST><S/></UPDATE_USAGE_REQUEST>. Without "?>" the split point is 0, so
        // the output starts with the newline. aXml must be non-null.
        int headerIndex = aXml.indexOf(HEADER_END);
        if (headerIndex < 0) {
            headerIndex = 0;
        } else {
            headerIndex += HEADER_END.length();
        }

        StringBuilder builder = new StringBuilder();
        builder.append(aXml, 0, headerIndex).append("\n").
                append(createOpenTag(aTag)).
                append(aXml, headerIndex, aXml.length()).
                append(createCloseTag(aTag));

        return builder.toString();
    }

    private static String createOpenTag(String aTag) {
        StringBuilder openTagBuilder = new StringBuilder();
        openTagBuilder.append("<").append(aTag).append(">");

        return openTagBuilder.toString();
    }

    private static String createCloseTag(String aTag) {
        StringBuilder openTagBuilder = new StringBuilder();
        openTagBuilder.append("</").append(aTag).append(">");

        return openTagBuilder.toString();
    }
}
