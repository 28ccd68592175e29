/*
 * Supplies fixed endpoint URLs for the remote services declared by IMarcomService, with each
 * getter returning a production constant. The loyalty-engine key URL is built by appending the
 * access-key path to whatever getHpPassportBaseUrl returns, so overriding that getter also moves
 * the key URL. toString gathers the getters' results into one diagnostic string.
 */
package com.hp.esupplies.config;

/**
 * end points for marcom api.
 */
public class MarcomService implements IMarcomService {
    // Loyalty Engine API
    public static final String PASSPORT_PROD = "https://services.vendor.example/SuSuServices/SuSuPassword/rest";
    private static final String LOYALTY_ENGINE_PROD = "https://services.vendor.example/SuSuServices/SuSuPassword.svc/rest";
    private static final String PASSPORT_ITG = "https://services-itg.vendor.example/susuService/SuSuPassword.svc/rest";
    private static final String PASSPORT_PROD_S = "https://services.vendor.example/SuSuServices/SuSuPassword/rest";
    private static final String LOYALTY_ENGINE_ITG = PASSPORT_ITG;
    /**
     * Appended to the passport base URL by getLoyaltyEngineApiKeyUrl; it begins with a slash
     * because PASSPORT_PROD has no trailing one.
     */
    private static final String API_ACCESS_KEY_PATH = "/getAPIAccessKey";
    /**
     * Holds only the loyalty engine base address. Unlike getLoyaltyEngineApiKeyUrl, it carries no
     * access-key path, and it is taken from LOYALTY_ENGINE_PROD rather than the passport base.
     */
    public static final String LOYALTY_ENGINE_EXPRESS_GET_API_KEY_URL = LOYALTY_ENGINE_PROD;

    // Rules Engine
    public static final String RULES_ENGINE_URL = "https://events.vendor.example/SSEventManager/EventManager";
    public static final String RULES_ENGINE_URL_ITG = "https://events-itg.vendor.example/SSEventManager/EventManager";
    private static final String RULES_ENGINE_URL_PROD = RULES_ENGINE_URL;

    // Supply Switcher
    private static final String SWITCHER_PROD = "https://switcher.vendor.example/SwitcherService/api/V1/UpdateUsage";
    /**
     * These public constants alias the private production values, so callers can read the same
     * addresses without an instance.
     */
    public static final String SWITCHER_ADDRESS = SWITCHER_PROD;
    private static final String SWITCHER_ITG = "https://services-itg.vendor.example/SwitcherService/Api/V1/UpdateUsage";

    // ExpressLite
    private static final String EXPRESS_LITE_PROD = "https://services.vendor.example/ExpressApi/Api/";
    public static final String EXPRESS_LITE_URL = EXPRESS_LITE_PROD;
    private static final String EXPRESS_LITE_ITG = "https://services-itg.vendor.example/ExpressApi/Api/";

    /**
     * Hp Passport base URL
     */
    @Override
    public String getHpPassportBaseUrl(){
            return PASSPORT_PROD;
    }

    @Override
    public String getRulesEngineBaseUrl() {
            return RULES_ENGINE_URL_PROD;
    }

    @Override
    public String getSwitcherUrl() {
            return SWITCHER_PROD;
    }

    /**
     * Loyalty engine's API key url
     */
    @Override
    public synchronized String getLoyaltyEngineApiKeyUrl() {
        // The result is PASSPORT_PROD followed by /getAPIAccessKey. It reads the base through the
        // getter rather than the constant, so a subclass that changes the base also changes this
        // URL.
        return getHpPassportBaseUrl() + API_ACCESS_KEY_PATH;
    }

    /**
     * ExpressLite API base URL
     */
    @Override
    public synchronized String getExpressLiteUrl() {
            return EXPRESS_LITE_PROD;
    }

    /**
     * Each entry is labelled and followed by a newline, giving one getter result per line for
     * logs; the ExpressLite URL is not included.
     */
    public String toString(){
        return "MarcomService{" +
                "PASSPORT=[" + getHpPassportBaseUrl() +"]\n" +
                "RE=[" + getRulesEngineBaseUrl() +"]\n" +
                "LOYALTY='" + getLoyaltyEngineApiKeyUrl() + "]\n" +
                "SWITCHER='" + getSwitcherUrl() + "}" ;
    }
}
