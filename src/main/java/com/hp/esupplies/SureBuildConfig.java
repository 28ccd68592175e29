package com.hp.esupplies;

import android.text.format.DateUtils;

import com.hp.esupplies.express.InAppExp;

/**
 * Build configuration manager class contains flags for debug/test mode control and can be modified.
 */
public final class SureBuildConfig {
    /**
     * STUB_PRINTERS - stub printers list flag.
     * FAKE_REWARDS_MESSAGES - fake supply rewards messages flag.
     */
    public static final boolean STUB_PRINTERS = false;
    public static final boolean FAKE_REWARDS_MESSAGES = false;

    /**
     * EXPRESS_LITE_SERVICE_ITG - use production or integration express lite service.
     * PASSPORT_SERVICE_ITG - use production or integration passport service.
     * USER_PROFILE_SERVICE_ITG - use production or integration user profile service.
     * SWITCHER_SERVICE_ITG - use production or integration switcher service.
     * LOYALTY_ENGINE_GET_API_KEY_EXPRESS_URL_ITG - use production or integration loyalty engine getApiKey express url.
     * RULES_ENGINE_SERVICE_ITG - use production or integration rules engine service.
     *
     * All of them have default value of "false".
     */
    public static final boolean EXPRESS_LITE_SERVICE_ITG = false;
    /**
     * These are compile-time constants. Code guarded by them is dropped when false, and changing
     * one needs every user recompiled.
     */
    public static final boolean PASSPORT_SERVICE_ITG = false;
    public static final boolean USER_PROFILE_SERVICE_ITG = false;
    public static final boolean SWITCHER_SERVICE_ITG = false;
    public static final boolean LOYALTY_ENGINE_GET_API_KEY_EXPRESS_URL_ITG = false;
    public static final boolean RULES_ENGINE_SERVICE_ITG = false;
    /**
     * FORCE_INAPPEXP - force value for inAppExp field.
     *
     * If equals to null - it will not be forced.
     */
    public static final InAppExp FORCE_INAPPEXP = null;

    /**
     * Default polling period for switcher service
     */
    public static final long SWITCHER_SERVICE_CHECKING_PERIOD = DateUtils.HOUR_IN_MILLIS;

    /**
     * Used for integration tests
     */
    public static final boolean INTEGRATION_TEST_PURPOSES = false;

    /**
     * Period of time, needed to update data on SFSR screen
     */
    public static final long SFSR_UPDATE_TIME_INTERVAL = DateUtils.DAY_IN_MILLIS;

    public static final int SURE_SERVICE_TIMEOUT = 30; // operation timeout

	/**
	 * Feature switch for the email consent screens
	 */
	public static final boolean FEATURE_SWITCH_EMAIL_CONSENT = true;

	/**
	 * Unlike the DateUtils-based periods above, this is a bare number, so its unit is set by
	 * whoever reads it.
	 */
	public static final long SYNC_PERIOD = 3600L;

    /**
     * Holds only constants and is never instantiated.
     */
    private SureBuildConfig() {
        // private constructor
    }
}
