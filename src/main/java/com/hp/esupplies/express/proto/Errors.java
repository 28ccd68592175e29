package com.hp.esupplies.express.proto;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * The ERRORS element of an Express reply: the ERROR entries in the order the server sent them.
 * Each ExpError maps its code to a description.
 */
@Root(name = "ERRORS")
public class Errors {

    @ElementList(entry = "ERROR", inline = true, required = false)
    private List<ExpError> mErrors = new ArrayList<ExpError>();

    public void add(final ExpError aError) {
        mErrors.add(aError);
    }

    public ExpError get(final int aIndex) {
        return mErrors.get(aIndex);
    }

    public int size() {
        return mErrors.size();
    }

    @Override
    public String toString() {
        return "Errors" + mErrors;
    }
}
