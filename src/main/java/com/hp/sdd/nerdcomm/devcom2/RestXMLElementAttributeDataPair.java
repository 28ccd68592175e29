package com.hp.sdd.nerdcomm.devcom2;

import android.util.Pair;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * An element's attributes (first: an ArrayList of {@link RestXMLElementAttribute}, or null when it
 * had none) together with its text (second).
 */
public class RestXMLElementAttributeDataPair extends Pair<Object, Object> {

    public RestXMLElementAttributeDataPair(ArrayList<RestXMLElementAttribute> attributes, Object data) {
        super(attributes, data);
    }

    /**
     * The attributes as name/value pairs (local names), in document order; null when there are
     * none.
     */
    public static ArrayList<RestXMLElementAttribute> parseAttributes(Attributes attributes) {
        if (attributes == null || attributes.getLength() == 0) {
            return null;
        }
        ArrayList<RestXMLElementAttribute> list = new ArrayList<RestXMLElementAttribute>(attributes.getLength());
        for (int i = 0; i < attributes.getLength(); i++) {
            String name = attributes.getLocalName(i);
            if (name == null || name.length() == 0) {
                name = attributes.getQName(i);
            }
            list.add(new RestXMLElementAttribute(name, attributes.getValue(i)));
        }
        return list;
    }
}
