package com.hp.esupplies.util;

public enum Platform {
    /**
     * Android Mobile App
     */
    app,
    /**
     * Desktop Application
     */
    desktop,
}
