package com.hp.esupplies.shopping;

/**
 * Different type of shopping service
 */
public enum PrefShopService {

    /**
     * Renaming a constant changes its name() and valueOf() string.
     */
    CI,
    EZ_BUY;
}
