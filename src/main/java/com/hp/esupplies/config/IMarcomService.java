/*
 * Declares the getters that service clients use to read their remote base and endpoint URLs.
 */
package com.hp.esupplies.config;

/**
 * marcom service interface
 */
public interface IMarcomService {
    String getHpPassportBaseUrl();
    String getRulesEngineBaseUrl();
    String getSwitcherUrl();
    String getLoyaltyEngineApiKeyUrl();
    String getExpressLiteUrl();
}
