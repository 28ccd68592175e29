package com.hp.esupplies.reseller.impl;

import java.util.List;
import java.util.Locale;

/**
 * Inputs of a reseller-info request: the supply SKUs, the program the user shops under, the
 * express reseller (express program only) and the user's locale.
 */
public final class RequestParams {

    /**
     * Users enrolled in express lite shop under express; everyone else under core.
     */
    public enum Program {
        express,
        core
    }

    public List<String> skus;
    public String program;
    public String resellerId;
    public Locale locale;
}
