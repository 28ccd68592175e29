/*
 * Abstract base for parsed responses that can carry an optional ERRORS element.
 */
package com.hp.esupplies.express.response;

import com.hp.esupplies.express.proto.Errors;

import org.simpleframework.xml.Element;

public abstract class MayHaveErrorsResponse {

    @Element(name = "ERRORS", required = false)
    private Errors errors;

    public Errors getErrors() {
        return errors;
    }

    public void setErrors(final Errors aErrors) {
        errors = aErrors;
    }

    /**
     * Returns true only when the element was present and holds at least one error.
     */
    public boolean isError() {
        if (errors != null) {
            return errors.size() > 0;
        } else {
            return false;
        }
    }

}
