/*
 * Stores one XML element attribute as a name and value pair, printed as name:value.
 */
package com.hp.sdd.nerdcomm.devcom2;

import android.util.Pair;

public class RestXMLElementAttribute extends Pair<String, String> {

    public RestXMLElementAttribute(String name, String value) {
        super(name, value);
    }

    @Override
    public String toString() {
        // A null name or value appears as the text null.
        return first + ":" + second;
    }
}
