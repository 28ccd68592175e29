/*
 * Builds a report of the build settings that differ from the expected distribution state. It
 * checks the flavor, the build type, an override constant and a set of service URLs. Each check
 * appends one line ending in ";\n" for each mismatch. The top-level method returns null when
 * nothing was appended.
 */
package com.hp.esupplies;

import android.text.TextUtils;

/**
 * Checker. Make sure that all settings are set in distribution-ready state.
 */
public class DistributionVersionChecker {
    public String checkReadyForDistribution() {
        StringBuilder result = new StringBuilder();

        // The literal comes first, so a null FLAVOR is reported as a mismatch instead of throwing.
        if (!"trunk".equals(BuildConfig.FLAVOR)) {
            result.append("BuildConfig.FLAVOR is not TRUNK;\n");
        }

        if (!"release".equals(BuildConfig.BUILD_TYPE)) {
            result.append("BuildConfig.BUILD_TYPE is not RELEASE;\n");
        }

        if (BuildConfig.FORCE_INAPPEXP != null) {
            result.append("BuildConfig.FORCE_INAPPEXP is not NULL;\n");
        }

        String checkBooleanOptionsResult = checkBooleanOptions();
        if (checkBooleanOptionsResult != null) {
            result.append(checkBooleanOptionsResult);
        }

        String checkNumberConstantsResult = checkNumberConstants();
        if (checkNumberConstantsResult != null) {
            result.append(checkNumberConstantsResult);
        }

        String checkWebServicesURLsResult = checkWebServicesURLs();
        if (checkWebServicesURLsResult != null) {
            result.append(checkWebServicesURLsResult);
        }

        // TextUtils.isEmpty accepts the builder as a CharSequence; a length of 0 means every check
        // passed, and the method returns null.
        return TextUtils.isEmpty(result) ? null : result.toString();
    }

    private static String checkBooleanOptions() {
        StringBuilder result = new StringBuilder();

        return TextUtils.isEmpty(result) ? null : result.toString();
    }

    private static String checkNumberConstants() {
        StringBuilder result = new StringBuilder();

        return TextUtils.isEmpty(result) ? null : result.toString();
    }

    /**
     * Each checkURL call compares the expected production URL with the value in use and appends a
     * line when they differ.
     */
    private static String checkWebServicesURLs() {
        StringBuilder result = new StringBuilder();

        checkURL("Passport Server",
                "https://api.vendor.example/sususervices/susupassword/rest",
                "https://api.vendor.example/SuSuServices/SuSuPassword/rest", result);

        checkURL("Express Service",
                "https://api.vendor.example/OneClickService/Api/V2/",
                "https://api.vendor.example/ExpressApi/Api/", result);

        checkURL("Rules Engine",
                "https://web.vendor.example/SSEventManager/EventManager",
                "https://web.vendor.example/SSEventManager/EventManager", result);

        checkURL("Loyalty Engine API key Express mode URL",
                "https://api.vendor.example/susuService/SuSuPassword.svc/rest/V2",
                "https://api.vendor.example/SuSuServices/SuSuPassword.svc/rest", result);

        checkURL("User Profile Service",
                "https://web.vendor.example/SureServices/SSUserProfile",
                "https://web.vendor.example/SureServices/SSUserProfile", result);

        checkURL(
                "Switcher Service",
                "https://switcher.vendor.example/SwitcherService/api/V1/SwitcherStatus",
                "https://switcher.vendor.example/SwitcherService/api/V1/UpdateUsage", result);


        return TextUtils.isEmpty(result) ? null : result.toString();
    }

    /**
     * A null expected URL throws, because it means the check itself is wrong. A null actual URL is
     * only reported, because equals(null) is false. A mismatch for a service named X appends "URL
     * for X is NOT production (<actual>);".
     */
    private static void checkURL(final String aWebServiceName, final String aExpectedProductionURL, final String aActualURL,
                                 final StringBuilder aReport) {
        if (aExpectedProductionURL == null) {
            throw new RuntimeException("NULL expected URL");
        }

        if (!aExpectedProductionURL.equals(aActualURL)) {
            aReport.append(String.format("URL for %s is NOT production (%s);\n", aWebServiceName, aActualURL));
        }
    }


}
