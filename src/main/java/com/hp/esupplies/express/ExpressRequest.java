/*
 * Builds the XML request bodies for the express service by filling fixed templates with
 * String.format. Each public method pairs one template with its arguments, in the order of the
 * template's %s slots. Only requestForVerifyCustomer encodes its values, for the two user names
 * and the password; all other values go into the XML as given. A null argument is written as the
 * text "null" by String.format.
 */
package com.hp.esupplies.express;

import android.text.TextUtils;

public final class ExpressRequest {
    /**
     * Three slots, filled in order with HPID, HPID type and the preference flag.
     */
    private static final String REQUEST_BODY_EmailContactPreference = "<EMAIL_CONTACT_PREFERENCE_REQUEST> \n  <HPID>%s</HPID> \n  <HPID_TYPE>%s</HPID_TYPE> \n  <EMAIL_CONTACT_PREFERENCE>%s</EMAIL_CONTACT_PREFERENCE> \n  </EMAIL_CONTACT_PREFERENCE_REQUEST>";
    private static final String REQUEST_BODY_ExpressPrinter = "<EXPRESS_PRINTER_REQUEST> \n  <HPID>%s</HPID> \n  <PRINTER_IDENTIFICATION> \n    <PRINTER_SERIAL_NUMBER>%s</PRINTER_SERIAL_NUMBER> \n    <PRINTER_MODEL_NAME>%s</PRINTER_MODEL_NAME> \n  <BORN_ON_DATE>%s</BORN_ON_DATE> \n    <UNIQUE_VALUE>%s</UNIQUE_VALUE> \n  </PRINTER_IDENTIFICATION> \n</EXPRESS_PRINTER_REQUEST>";
    /**
     * Holds the same text as REQUEST_BODY_TrafficCopCheck: a bare PRINTER_IDENTIFICATION element
     * with four slots and no wrapping request element.
     */
    private static final String REQUEST_BODY_HasPrinterReseller = "<PRINTER_IDENTIFICATION> \n<PRINTER_SERIAL_NUMBER>%s</PRINTER_SERIAL_NUMBER> \n<PRINTER_MODEL_NAME>%s</PRINTER_MODEL_NAME> \n<BORN_ON_DATE>%s</BORN_ON_DATE> \n<UNIQUE_VALUE>%s</UNIQUE_VALUE> \n</PRINTER_IDENTIFICATION> ";
    private static final String REQUEST_BODY_IsCustomerRegisteredWithReseller = "<IS_CUSTOMER_REGISTERED_WITH_RESELLER_REQUEST>\n<HPID>%s</HPID> \n<RESELLER_ID>%s</RESELLER_ID>\n</IS_CUSTOMER_REGISTERED_WITH_RESELLER_REQUEST>";
    private static final String REQUEST_BODY_IsPrinterSignedUp = "<IS_PRINTER_SIGNED_UP_REQUEST> \n  <HPID>%s</HPID> \n  <RESELLER_ID>%s</RESELLER_ID> \n  <PRINTER_IDENTIFICATION> \n    <PRINTER_SERIAL_NUMBER>%s</PRINTER_SERIAL_NUMBER>\n    <PRINTER_MODEL_NAME>%s</PRINTER_MODEL_NAME> \n  </PRINTER_IDENTIFICATION> \n</IS_PRINTER_SIGNED_UP_REQUEST>";
    /**
     * QUOTE_SUPPLIES is fixed to true, so only the HPID and reseller ID change between calls.
     */
    private static final String REQUEST_BODY_LIST_ADDITIONAL_CARTRIDGES = "<LIST_USER_PRINTER_DATA_REQUEST>\n   <HPID>%s</HPID>\n   <QUOTE_SUPPLIES>true</QUOTE_SUPPLIES>\n   <RESELLER_ID>%s</RESELLER_ID>\n   </LIST_USER_PRINTER_DATA_REQUEST>";
    private static final String REQUEST_BODY_SUBMIT_ORDER = "<SUBMIT_ORDER_REQUEST> \n <PAYLOAD_ID>%s</PAYLOAD_ID>\n  <SESSION_TOKEN>%s</SESSION_TOKEN>\n <HPID_TYPE>%s</HPID_TYPE>\n  <SECURITY_CODE>%s</SECURITY_CODE>\n </SUBMIT_ORDER_REQUEST>";
    private static final String REQUEST_BODY_TrafficCopCheck = "<PRINTER_IDENTIFICATION> \n<PRINTER_SERIAL_NUMBER>%s</PRINTER_SERIAL_NUMBER> \n<PRINTER_MODEL_NAME>%s</PRINTER_MODEL_NAME> \n<BORN_ON_DATE>%s</BORN_ON_DATE> \n<UNIQUE_VALUE>%s</UNIQUE_VALUE> \n</PRINTER_IDENTIFICATION> ";
    /**
     * Five slots; the HP user name, reseller user name and reseller password are encoded by
     * requestForVerifyCustomer before they are inserted.
     */
    private static final String REQUEST_BODY_VerifyCustomer = "<VERIFY_CUSTOMER_REQUEST> \n  <HPID>%s</HPID> \n  <HP_USER_NAME>%s</HP_USER_NAME> \n  <RESELLER_ID>%s</RESELLER_ID> \n  <RESELLER_USER_NAME>%s</RESELLER_USER_NAME> \n  <RESELLER_USER_PASSWORD>%s</RESELLER_USER_PASSWORD>\n  </VERIFY_CUSTOMER_REQUEST>";

    public static String requestForIsCustomerRegisteredWithReseller(String hpID, String resellerID) {
        return String.format(REQUEST_BODY_IsCustomerRegisteredWithReseller, new Object[]{hpID, resellerID});
    }

    public static String requestForVerifyCustomer(String hpID, String hpUserName, String resellerID, String resellerUserName, String resellerPwd) {
        // The argument order must match the slot order in REQUEST_BODY_VerifyCustomer. For
        // example, a password of a<b is written as a&lt;b so that it cannot close or open an
        // element.
        return String.format(REQUEST_BODY_VerifyCustomer, new Object[]{hpID, escapeXml(hpUserName), resellerID, escapeXml(resellerUserName), escapeXml(resellerPwd)});
    }

    /**
     * Returns null for null input; otherwise TextUtils.htmlEncode replaces <, >, &, ' and " with
     * entities, so "a&b" becomes "a&amp;b".
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        return TextUtils.htmlEncode(value);
    }

    public static String requestForEmailContactPreference(String hpID, String hpIDType, boolean value) {
        // Boolean.valueOf lets %s render the flag as the literal text true or false.
        return String.format(REQUEST_BODY_EmailContactPreference, new Object[]{hpID, hpIDType, Boolean.valueOf(value)});
    }

    /**
     * Fills the shared printer-identification template in the order serial, model name, born-on
     * date, unique value.
     */
    public static String requestForTrafficCopCheck(String printerSerial, String printerName, String bornDate, String uniqueValue) {
        return String.format(REQUEST_BODY_TrafficCopCheck, new Object[]{printerSerial, printerName, bornDate, uniqueValue});
    }

    /**
     * Only the serial and model name are sent here; the born-on date and unique value used by the
     * other printer requests are not part of this template.
     */
    public static String requestForIsPrinterSignedUp(String hpID, String resellerID, String printerSerial, String printerName) {
        return String.format(REQUEST_BODY_IsPrinterSignedUp, new Object[]{hpID, resellerID, printerSerial, printerName});
    }

    public static String requestForHasPrinterReseller(String printerSerial, String printerName, String bornDate, String uniqueValue) {
        return String.format(REQUEST_BODY_HasPrinterReseller, new Object[]{printerSerial, printerName, bornDate, uniqueValue});
    }

    /**
     * The HPID comes first, followed by the same four printer fields used in
     * requestForHasPrinterReseller.
     */
    public static String requestForExpressPrinter(String hpID, String printerSerial, String printerName, String bornDate, String uniqueValue) {
        return String.format(REQUEST_BODY_ExpressPrinter, new Object[]{hpID, printerSerial, printerName, bornDate, uniqueValue});
    }

    public static String requestForListAdditionalCartridges(String hpID, String resellerID) {
        return String.format(REQUEST_BODY_LIST_ADDITIONAL_CARTRIDGES, new Object[]{hpID, resellerID});
    }

    /**
     * The sessionID argument fills the SESSION_TOKEN element, and hpidType fills HPID_TYPE.
     */
    public String requestForSubmitOrder(String payloadID, String sessionID, String hpidType, String securityCode) {
        return String.format(REQUEST_BODY_SUBMIT_ORDER, new Object[]{payloadID, sessionID, hpidType, securityCode});
    }
}
