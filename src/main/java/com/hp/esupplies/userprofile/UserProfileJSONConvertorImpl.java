/*
 * Turns profile requests into JSON strings and parses JSON responses back into profile, printer,
 * option, UUID and printer-id values. The three gen methods each start from the request parameters
 * (API key, locale country and language, and profile id) and attach printers through
 * serializePrinter, so inserts and updates share one printer shape. deserializePrinter reads that
 * same shape back when parseUserProfileInfo walks printersList. Optional response fields go
 * through JsonHelper, which turns a missing or mistyped value into null, while required fields use
 * the throwing org.json getters. Apart from the key constants, nothing is kept between calls.
 */
package com.hp.esupplies.userprofile;

import com.dalmelia.util.L;
import com.hp.esupplies.userprofile.ReminderInterval.Format;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileJSONConvertorImpl implements UserProfileJSONConvertor {

    // StaticFields

    private static final String EMAIL_COMMUNICATION    = "emailCommunication";
    private static final String PREFERRED_RESELLER_ID  = "preferredResellerId";
    private static final String REMINDER_INTERVAL_ID   = "reminderIntervalId";
    private static final String SUPPLY_PREFERENCE_ID   = "supplyPreferenceId";
    private static final String PROFILE_ID             = "profileId";
    private static final String API_KEY                = "apiKey";
    private static final String LOCATION               = "loc";
    private static final String LANGUAGE               = "lang";
    private static final String DELETE_PRINTER         = "deletePrinter";
    private static final String ALIAS                  = "alias";
    private static final String SORT_ORDER             = "sortOrder";
    private static final String PRINTER_ID             = "printerId";
    private static final String SUPPLIES_ORDERED_FG    = "suppliesOrderedFg";
    private static final String SKU                    = "sku";
    private static final String AVAILABLE_RESELLER_LIST = "availableResellerList";
    private static final String REMINDER_INTERVAL_LIST = "reminderIntervalList";
    private static final String SUPPLY_PREFERENCE_LIST = "supplyPreferenceList";
    private static final String REMINDER_FREQUENCY     = "reminderFrequency";
    private static final String REMINDER_PERIOD_FORMAT = "reminderPeriodFormat";
    private static final String RESELLER_ID            = "resellerId";
    private static final String RESELLER_NAME          = "resellerName";
    private static final String SUPPLY_DESCRIPTION     = "supplyDescription";
    private static final String SERIAL_NUMBER          = "serialNumber";
    private static final String EXPRESS_LITE           = "expressLiteUser";
    private static final String MAKE_AND_MODEL         = "makeAndModel";
    private static final String USER_UUID              = "userUUID";
    /**
     * USER_UUID is the profile-level key read by parseUserProfileInfo and parseUserUUID, while
     * UUID_PARAM is the per-printer key; it must stay equal to the "UUID" literal written in
     * serializePrinter so deserializePrinter reads back what was written.
     */
    private static final String UUID_PARAM             = "UUID";
    private static final String PRINTERS_LIST          = "printersList";
    private static final String EXPRESS_LITE_RESELLER_ID = "expressLiteResellerId";



    // Instance Methods

    @Override
    public String genInsertNewUserProfileInfo(final RequestParams aRequestParams,
                                              final List<UserProfilePrinter> aPrinters)
                                                                                      throws JSONException {

        // Country and language are lowercased before sending, so Locale.US produces loc "us" and
        // lang "en".
        JSONObject lJSONObject = new JSONObject()
                                            .put(API_KEY, aRequestParams.apiKey)
                                            .put(PROFILE_ID, aRequestParams.profileId)
                                            .put(LOCATION, aRequestParams.locale.getCountry().toLowerCase())
                                            .put(LANGUAGE, aRequestParams.locale.getLanguage().toLowerCase())
                                            ;

        // Printers are optional for a new profile: a null or empty list leaves printersList out of
        // the request instead of sending an empty array.
        if (aPrinters != null && aPrinters.size() > 0) {
            final JSONArray lJSONArray = createInsertPrinterJSONArray(aPrinters);
            lJSONObject.put(PRINTERS_LIST, lJSONArray);
        }

        // The string handed to L.D comes from toLoggableString, which drops apiKey, while the
        // returned request string still carries it.
        L.D("JSON Request prog 1 " + toLoggableString(lJSONObject));
        return lJSONObject.toString();
    }



    @Override
    public String genInsertUserProfilePrinter(final RequestParams aRequestParams,
                                              final List<UserProfilePrinter> aPrinters)
                                                                                       throws JSONException {

        // Unlike genInsertNewUserProfileInfo there is no null or empty check here, so aPrinters
        // must be non-null, and an empty list still sends printersList as [].
        final JSONArray lJSONArray = createInsertPrinterJSONArray(aPrinters);

        JSONObject lJSONObject = new JSONObject()
                                            .put(API_KEY, aRequestParams.apiKey)
                                            .put(PROFILE_ID, aRequestParams.profileId)
                                            .put(LOCATION, aRequestParams.locale.getCountry().toLowerCase())
                                            .put(LANGUAGE, aRequestParams.locale.getLanguage().toLowerCase())
                                            .put(PRINTERS_LIST, lJSONArray)
                                            ;
        L.D("JSON Request prog 2 "+ toLoggableString(lJSONObject));
        return lJSONObject.toString();

    }

    /**
     * Fills the array index by index in list order, so printersList keeps the order of aPrinters;
     * every element must be non-null because serializePrinter reads its fields directly.
     */
    private JSONArray createInsertPrinterJSONArray(List<UserProfilePrinter> aPrinters)
                                                                                      throws JSONException {
        final JSONArray lJSONArray = new JSONArray();
        for (int i = 0; i < aPrinters.size(); i++) {
            final UserProfilePrinter lProfilePrinter = aPrinters.get(i);
            lJSONArray.put(i, serializePrinter(lProfilePrinter));
        }
        return lJSONArray;
    }



    // Copy of the request without the API key, for logging.
    private static String toLoggableString(final JSONObject aJSONObject) throws JSONException {
        // Going through the string form builds a separate object, so removing the key does not
        // touch the request that the caller is about to return.
        final JSONObject lCopy = new JSONObject(aJSONObject.toString());
        lCopy.remove(API_KEY);
        return lCopy.toString();
    }



    /**
     * Field values go in as they are, except deletePrinter, where null becomes false so that key
     * is always present. With org.json, a null value passed to put removes the key, so any other
     * field left null is simply absent from the object.
     */
    JSONObject serializePrinter(final UserProfilePrinter aPrinter) throws JSONException {
        JSONObject lJSONObject = new JSONObject()
                                            .put(DELETE_PRINTER, aPrinter.deletePrinter != null ? aPrinter.deletePrinter
                                                                                                               .booleanValue()
                                                                                               : false)
                                            .put(SKU, aPrinter.sku)
                                            .put(ALIAS, aPrinter.alias)
                                            .put(SORT_ORDER, aPrinter.sortOrder)
                                            .put(PRINTER_ID, aPrinter.printerId)
                                            .put(SUPPLIES_ORDERED_FG, aPrinter.suppliesOrderedFg)
                                            .put(SERIAL_NUMBER, aPrinter.serialNumber)
                                            .put(MAKE_AND_MODEL, aPrinter.makeAndModel)
                                            .put("UUID", aPrinter.uuid);
        L.E(this,""+lJSONObject);
        L.E(this,""+aPrinter.deletePrinter);
        return lJSONObject;
    }

    /**
     * Mirrors serializePrinter. Each field is read through JsonHelper, so a missing or mistyped
     * value leaves that field null instead of failing. Only deletePrinter falls back to false, and
     * only a present but malformed UUID aborts the parse.
     */
    UserProfilePrinter deserializePrinter(final JSONObject aJSONObject) throws JSONException {
        UserProfilePrinter printer = new UserProfilePrinter();
        printer.deletePrinter = aJSONObject.optBoolean(DELETE_PRINTER, false);
        printer.sku = JsonHelper.getString(aJSONObject, SKU);
        printer.alias = JsonHelper.getString(aJSONObject, ALIAS);
        printer.sortOrder = JsonHelper.getInt(aJSONObject, SORT_ORDER);
        printer.printerId = JsonHelper.getLong(aJSONObject, PRINTER_ID);
        printer.suppliesOrderedFg = JsonHelper.getBoolean(aJSONObject, SUPPLIES_ORDERED_FG);
        printer.serialNumber = JsonHelper.getString(aJSONObject, SERIAL_NUMBER);
        printer.makeAndModel = JsonHelper.getString(aJSONObject, MAKE_AND_MODEL);
        final String uuidStr = JsonHelper.getString(aJSONObject, UUID_PARAM);
        // With no UUID key, the printer keeps uuid as null. A value that UUID.fromString rejects,
        // such as "abc", is rethrown as a JSONException so callers deal with a single exception
        // type.
        if (uuidStr != null) {
            try {
                printer.uuid = UUID.fromString(uuidStr);
            } catch (Exception e) {
                throw new JSONException("Fail to parse UUID");
            }
        }
        return printer;
    }



    @Override
    public String genUpdateUserProfileInfo(final UserProfileInfo aUserProfileInfo,
                                           final RequestParams aRequestParams)
                                                                              throws JSONException {

        // Update requests serialize every printer in printerList the same way the inserts do.
        // printersList is attached only when at least one printer was added, so a null or empty
        // list sends no printer key at all.
        final JSONArray lJSONArray = new JSONArray();
        if (aUserProfileInfo.printerList != null && !aUserProfileInfo.printerList.isEmpty()) {
            for (int i = 0; i < aUserProfileInfo.printerList.size(); i++) {
                final UserProfilePrinter lUserProfilePrinter = aUserProfileInfo.printerList.get(i);
                lJSONArray.put(i, serializePrinter(lUserProfilePrinter));
            }
        }

        // Unlike the inserts, the profile settings travel with this request; any setting field
        // that holds null is removed by put and does not appear in the returned string.
        JSONObject lJSONObject = new JSONObject()
                                            .put(API_KEY, aRequestParams.apiKey)
                                            .put(LOCATION, aRequestParams.locale.getCountry().toLowerCase())
                                            .put(LANGUAGE, aRequestParams.locale.getLanguage().toLowerCase())
                                            .put(EMAIL_COMMUNICATION, aUserProfileInfo.emailNotifications)
                                            .put(PREFERRED_RESELLER_ID, aUserProfileInfo.preferredResellerId)
                                            .put(REMINDER_INTERVAL_ID, aUserProfileInfo.reminderIntervalId)
                                            .put(SUPPLY_PREFERENCE_ID, aUserProfileInfo.supplyPreferenceId)
                                            .put(EXPRESS_LITE, aUserProfileInfo.expressLiteUser)
                                            .put(EXPRESS_LITE_RESELLER_ID, aUserProfileInfo.expressLiteResellerId)
                                            .put(PROFILE_ID, aRequestParams.profileId);
        if(lJSONArray.length()>0){
            lJSONObject.put(PRINTERS_LIST, lJSONArray);
        }

        L.D("JSON Request prog 3" + toLoggableString(lJSONObject));
        return lJSONObject.toString();
    }



    @Override
    public UserProfileInfo parseUserProfileInfo(String prof_data) throws JSONException {
        L.I(this, "PARSE "+prof_data);
        final JSONObject lJSONObject = new JSONObject(prof_data);
        final UserProfileInfo lUserProfileInfo = new UserProfileInfo();
        // profileId and userUUID are the required fields, and getString throws when profileId is
        // missing. The other fields fall back to null through JsonHelper, or to false and ""
        // through optBoolean and optString.
        lUserProfileInfo.profileId = lJSONObject.getString(PROFILE_ID);
        lUserProfileInfo.preferredResellerId = JsonHelper.getString(lJSONObject, PREFERRED_RESELLER_ID);
        lUserProfileInfo.emailNotifications = JsonHelper.getBoolean(lJSONObject, EMAIL_COMMUNICATION);
        lUserProfileInfo.reminderIntervalId = JsonHelper.getInt(lJSONObject, REMINDER_INTERVAL_ID);
        lUserProfileInfo.supplyPreferenceId = JsonHelper.getInt(lJSONObject, SUPPLY_PREFERENCE_ID);
        lUserProfileInfo.expressLiteUser = lJSONObject.optBoolean(EXPRESS_LITE, false);
        lUserProfileInfo.expressLiteResellerId = lJSONObject.optString(EXPRESS_LITE_RESELLER_ID, "");
        // getString sits inside the try, so a missing userUUID and a malformed one both surface as
        // the same "Fail to parse UUID" JSONException.
        try {
            final String uuidStr = lJSONObject.getString(USER_UUID);
            lUserProfileInfo.userUUID = UUID.fromString(uuidStr);
        } catch (Exception e) {
            throw new JSONException("Fail to parse UUID");
        }
        // printerList is never left null. It is an empty list when printersList is absent, and
        // otherwise holds one printer per array element in array order; an element that is not an
        // object makes getJSONObject throw.
        final JSONArray lPrinters = lJSONObject.optJSONArray(PRINTERS_LIST);
        final List<UserProfilePrinter> lPrintersArray = new ArrayList<UserProfilePrinter>();
        if (lPrinters != null) {
            final int length = lPrinters.length();
            for (int i = 0; i < length; i++) {
                final UserProfilePrinter lProfilePrinter = deserializePrinter(lPrinters.getJSONObject(i));
                lPrintersArray.add(lProfilePrinter);
            }
        }
        lUserProfileInfo.printerList = lPrintersArray;
        return lUserProfileInfo;
    }



    @Override
    public UUID parseUserUUID(String aUserUUIDJSONStr)
                                                      throws JSONException {

        // Here getString sits outside the try, so a missing userUUID throws org.json's own
        // JSONException and only a malformed value gets the "Fail to parse UUID" message.
        final JSONObject lJSONObject = new JSONObject(aUserUUIDJSONStr);
        final String uuidStr = lJSONObject.getString(USER_UUID);
        try {
            final UUID uuid = UUID.fromString(uuidStr);
            return uuid;
        } catch (Exception e) {
            throw new JSONException("Fail to parse UUID");
        }
    }



    @Override
    public Long parsePrinterId(String aPrinterIdJSON)
                                                     throws JSONException {

        // getLong throws when printerId is missing or cannot be read as a number, and its
        // primitive result is boxed, so the returned Long is never null.
        final JSONObject result = new JSONObject(aPrinterIdJSON);
        Long lPrinterId = result.getLong(PRINTER_ID);
        return lPrinterId;
    }



    // Interface Methods

    @Override
    public UserProfileOptions parseUserProfileOptions(final String json)
                                                                        throws JSONException {
        final UserProfileOptions options = new UserProfileOptions();
        // All three arrays are required: getJSONArray throws if any key is absent or not an array,
        // and the call then fails instead of returning partly filled options.
        final JSONObject result = new JSONObject(json);
        // AvailableResellerList
        options.availableResellerList = parseUserProfileResellerList(result.getJSONArray(AVAILABLE_RESELLER_LIST));
        // ReminderIntervalList
        options.reminderIntervalList = parseReminderIntervalList(result.getJSONArray(REMINDER_INTERVAL_LIST));
        // SupplyPreferenceList
        options.supplyPreferenceList = parseSupplyPreferences(result.getJSONArray(SUPPLY_PREFERENCE_LIST));
        return options;
    }



    // Private Methods

    private List<UserProfileReseller> parseUserProfileResellerList(final JSONArray aAvailableResellers)
                                                                                                          throws JSONException {
        // Every reseller needs both resellerId and resellerName, so one element missing either
        // field makes the whole list, and with it parseUserProfileOptions, fail.
        final List<UserProfileReseller> list = new ArrayList<UserProfileReseller>();
        for (int i = 0, iend = aAvailableResellers.length(); i < iend; ++i) {
            final UserProfileReseller reseller = new UserProfileReseller();
            final JSONObject object = aAvailableResellers.getJSONObject(i);
            reseller.resellerId = object.getString(RESELLER_ID);
            reseller.resellerName = object.getString(RESELLER_NAME);
            list.add(reseller);
        }
        return list;
    }



    private List<ReminderInterval> parseReminderIntervalList(final JSONArray aReminderIntervalList)
                                                                                                   throws JSONException {

        final List<ReminderInterval> list = new ArrayList<ReminderInterval>();
        for (int i = 0, iend = aReminderIntervalList.length(); i < iend; ++i) {
            final ReminderInterval interval = new ReminderInterval();
            final JSONObject object = aReminderIntervalList.getJSONObject(i);
            interval.reminderFrequency = object.getInt(REMINDER_FREQUENCY);
            interval.reminderIntervalId = object.getInt(REMINDER_INTERVAL_ID);
            // A format string that parseFormat cannot map is treated like a missing field and
            // fails the whole list, so every returned interval has a non-null format.
            interval.reminderPeriodFormat = parseFormat(object.getString(REMINDER_PERIOD_FORMAT));
            if (interval.reminderPeriodFormat == null) {
                throw new JSONException("Can`t parse ReminderPeriodFormat");
            }
            list.add(interval);
        }
        return list;
    }



    private ReminderInterval.Format parseFormat(final String aString)
                                                                     {

        // Matches by case-sensitive substring, tested in the order Day, Week, Month, Year. So
        // "Days" gives DAY, "Weekly" gives WEEK, a string holding both "Day" and "Month" gives DAY
        // because Day is tested first, and "day" gives null.
        final Format format = aString.contains("Day") ? Format.DAY
                                                     : aString.contains("Week") ? Format.WEEK
                                                                               : aString.contains("Month") ? Format.MONTH
                                                                                                          : aString.contains("Year") ? Format.YEAR
                                                                                                                                    : null;
        return format;
    }



    private List<SupplyPreference> parseSupplyPreferences(final JSONArray aSupplyPreferenceList)
                                                                                                throws JSONException {
        final List<SupplyPreference> list = new ArrayList<SupplyPreference>();
        // As with resellers, every entry needs a description and an integer id, or the whole list
        // fails.
        for (int i = 0, iend = aSupplyPreferenceList.length(); i < iend; ++i) {
            final SupplyPreference supplyPreference = new SupplyPreference();
            final JSONObject object = aSupplyPreferenceList.getJSONObject(i);
            supplyPreference.supplyDescription = object.getString(SUPPLY_DESCRIPTION);
            supplyPreference.supplyPreferenceId = object.getInt(SUPPLY_PREFERENCE_ID);
            list.add(supplyPreference);
        }
        return list;
    }



    /**
     * Lenient getters: each wraps the matching throwing org.json getter and turns its
     * JSONException, raised for a missing key or an unconvertible value, into null. Callers can
     * then treat absent fields as unset.
     */
    static class JsonHelper {

        public static Long getLong(JSONObject object, String name) {
            Long value = null;
            try {
                value = object.getLong(name);
            } catch (JSONException e) {}
            return value;
        }

        public static Boolean getBoolean(JSONObject object, String name) {
            Boolean value = null;
            try {
                value = object.getBoolean(name);
            } catch (JSONException e) {}
            return value;
        }

        public static String getString(JSONObject object, String name) {
            String value = null;
            try {
                value = object.getString(name);
            } catch (JSONException e) {}
            return value;
        }

        /**
         * Returns a boxed Integer so that an absent value (null) stays distinct from a real 0.
         */
        public static Integer getInt(JSONObject object, String name) {
            Integer value = null;
            try {
                value = object.getInt(name);
            } catch (JSONException e) {}
            return value;
        }
    }

}
