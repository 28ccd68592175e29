/*
 * Holds the string constants shared by the rules-engine code: map keys, the event-type values
 * placed under event_type, fixed field values, and action and response names.
 */
package com.hp.esupplies.rulesengine;

/**
 * {@hide}
 */
public class RulesEngineC {

    /**
     * Keys of the event map filled by RulesEngineMapper; changing one changes the field name in
     * every event that is sent.
     */
    public final static String EVENT_TYPE = "event_type";
    /**
     * An event-type value, not a key: it is stored under EVENT_TYPE.
     */
    public final static String EVENT_TYPE_PRINTER_ADD = "PrinterAdd";
    public final static String USER_ID = "user_id";
    public final static String USER_TYPE = "user_type";
    public final static String USER_TYPE_EXPRESS = "reseller";
    /**
     * Sent as user_type for every non-guest user.
     */
    public final static String USER_TYPE_VALUE = "HP Passport"; // TODO move to a central place
    public final static String DEVICE_TYPE = "device_type";
    public final static String DEVICE_OS = "device_os";
    public static final String VERSION = "version";
    public static final String PRINTER_SERIAL = "printer_serial";
    public static final String PRINTER_UNIQUE_VALUE = "printeruniquevalue";
    public static final String PRINTER_MODEL = "printer_model";
    public static final String PRINTER_SKU = "printer_sku";
    public static final String PRINTER_BORN_ON_DATE = "printerbornondate";
    public static final String PRINTER_ID = "printerID";
    public static final String LANGUAGE = "language";
    public static final String COUNTRY = "country";
    public static final String CI = "CI";
    /**
     * From here the list mixes event-type values (such as CreateAccount and MessagePoll) with keys
     * such as event_properties; how the mapper and RulesEngine use each name shows which it is.
     */
    public static final String CHECK_PRINTER_REPLENISHMENT_PROGRAM = "PrinterReplenishmentProgramQuery";
    public static final String CREATE_ACCOUNT = "CreateAccount";
    public static final String EVENT_PROPERTIES = "event_properties";
    public static final String NEW_REGISTERED_USER = "NewRegisteredUser";
    public static final String PROGRAM = "InAppExp";
    public static final String POST_PURCHASE = "PostPurchase";
    public static final String APP_OPEN = "SuSuAppOpen";
    public static final String APP_LOGIN_TNC ="SuSuAppLogin";
    public static final String MESSAGE_POLL = "MessagePoll";

    // ACTIONS
    public static final String ACTION_SHOW = "Show";
    /**
     * Action names; RulesEngine itself sends none of these.
     */
    public static final String ACTION_NO_ACTION = "NoAction";
    public static final String ACTION_GET_DYNAMIC_MESSAGE = "GetDynamicMessage";
    public static final String ACTION_PRINTER_REPLENISHMENT_PROGRAM_RESULT = "PrinterReplenishmentProgramResult";
    public static final String SERVICE = "Service";
    public static final String TARGET_URI = "TargetURL";
    public static final String REWARD_ME = "rewardname";
    /**
     * Event types for first download, the Express query, the shopping-feed query and the map
     * event.
     */
    public static final String FIRST_DOWNLOAD = "FirstDownload";
    public static final String FIRST_LAUNCH = "FirstLaunch";
    public static final String USER_EXPERIENCE_QUERY = "SuSuUserExperienceQuery";
    public static final String SHOW_MAP = "SuSuShowMap";
}
