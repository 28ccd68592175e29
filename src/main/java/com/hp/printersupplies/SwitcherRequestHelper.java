package com.hp.printersupplies;

/**
 * <p>
 * File: com.hp.printersupplies.SwitcherRequestHelper.java
 * </p>
 */
class SwitcherRequestHelper {
    private static final String UPDATE_USAGE_REQUEST_TAG = "UPDATE_USAGE_REQUEST";

    /**
     * <p>
     *     Function to build update usage request
     * </p>
     *
     * @param aSFSRXml SFSRX xml to wrap around
     * @return complete update usage request with header
     */
    public static String createUpdateRequest(String aSFSRXml){
        return wrapXMLWithTag(aSFSRXml, SwitcherRequestHelper.UPDATE_USAGE_REQUEST_TAG);
    }

    /**
     * <p>
     *     Generic function to build xml with wrapper
     * </p>
     *
     * @param aXml xml to wrap around
     * @param aTag tag for wrapping
     * @return complete xml with wrapper and header
     */
    public static String wrapXMLWithTag(String aXml, String aTag){
        // The wrapper goes after the XML declaration so the declaration stays first. "<?xml
        // version="1.0"?><a/>" becomes the declaration, a newline, then
        // <UPDATE_USAGE_REQUEST><a/></UPDATE_USAGE_REQUEST>. Without "?>" the output starts with
        // the newline. The tag is inserted unescaped.
        int index = 0;
        String header = "?>";
        index = aXml.indexOf(header);
        if(index < 0) {
            index=0;
        } else {
            index += header.length();
        }

        StringBuilder sb = new StringBuilder();
        sb.append(aXml, 0, index);
        sb.append('\n');
        sb.append(createOpenTag(aTag));
        sb.append(aXml, index, aXml.length());
        sb.append(createCloseTag(aTag));
        return sb.toString();
    }

    // creates open tag
    private static String createOpenTag(String aTag) {
        StringBuilder sb = new StringBuilder();
        sb.append('<');
        sb.append(aTag);
        sb.append('>');

        return sb.toString();
    }

    // create close tag
    private static String createCloseTag(String aTag) {
        StringBuilder sb = new StringBuilder();
        sb.append("</");
        sb.append(aTag);
        sb.append('>');

        return sb.toString();
    }
}
