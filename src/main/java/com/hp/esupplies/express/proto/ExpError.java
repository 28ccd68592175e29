/*
 * Maps an ERROR XML element, read through Simple XML, onto an error code, a redirection URL and a
 * description text. The code is the key to the rest: description() turns it into a fixed message
 * by looking it up in a static table shared by all instances, and falls back to "Generic Error"
 * for unknown codes. toString() reports the code, the URL and that looked-up message.
 */
package com.hp.esupplies.express.proto;

import android.util.SparseArray;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "ERROR")
public class ExpError {

    /**
     * The element is optional, so when ERROR_CODE is absent the int keeps its default of 0, which
     * description() then reports as "None".
     */
    @Element(name = "ERROR_CODE", required = false)
    private int mErrorCode;

    @Element(name = "ERROR_REDIRECTION_URL", required = false)
    private String mErrorRedirectionUrl;

    @Element(name = "DESCRIPTION", required = false)
    private String mErrorDescription;

    /**
     * Builds an error in code rather than from XML; the description field stays null and the
     * message comes only from the code table.
     */
    public ExpError(final int aErrorCode, final String aErrorRedirectionURL) {
        super();
        this.mErrorCode = aErrorCode;
        this.mErrorRedirectionUrl = aErrorRedirectionURL;
    }

    /**
     * Simple XML needs this no-argument constructor to create the object before it fills the
     * annotated fields from the parsed element.
     */
    public ExpError() {
        super();
    }

    /**
     * The anonymous subclass fills the table in its instance initializer once, when the class
     * loads. The capacity of 20 is only a starting size: the array grows to hold every entry. Keys
     * fall into three ranges: 0 to 13, 100 to 162, and HTTP status values from 302 to 500.
     */
    final private static SparseArray<String> sErrorMex =  new SparseArray<String>(20) {
        {
            put(0  , "None");
            put(1  , "Missing HPID");
            put(2  , "HP User not found (the user was not found on HP database or was not active)");
            put(3  , "Reseller not found (the reseller requested was not found)");
            put(4  , "Printer not found (the printer was not found)");
            put(5  , "ResellerCustomer not found (the user was not found in the reseller database)");
            put(6  , "HP user conflict (there is a conflict with the HP user, could be registered in other application/ program)");
            put(7  , "Reseller conflict (there is a problem with the reseller maybe we’re trying to access a wrong reseller)");
            put(8  , "TrafficCop conflict (the printer or the user are registered in TrafficCop for a different application");
            put(9  , "MemberReseller not found (the HP user is not registered with the reseller)");
            put(10 , "TrafficCop notification (TrafficCop returned an unexpected error when registering the printer)");
            put(11 , "Printer not created (an error occurred when trying to register the printer in SureSupply)");
            put(12 , "Some of the Requestor values missing. Requestor is optional but if node present all child nodes should be present.");
            put(13 , "Missing HPID Type");
            put(100, "Validation Error (generic validation error)");
            put(101, "Invalid HP User (validation error when checking the user, probably a login issue)");
            put(102, "HP User not authorized (wrong user password combination)");
            put(103, "Invalid Reseller User (validation error when checking the user, probably a login issue)");
            put(104, "Reseller User not authorized (wrong user password combination)");
            put(115, "Invalid reseller (the reseller requested is not the current one)");
            put(116, "Wrong reseller ID (the reseller Id is not in the correct format)");
            put(117, "Invalid reseller URL (the reseller URL was not valid or in the correct format)");
            put(130, "Invalid printer (validation error when checking the printer)");
            put(131, "Invalid printer serial (printer serial number is not valid)");
            put(132, "Invalid printer model (printer model is not valid)");
            put(133, "Invalid printer unique (printer unique is not valid)");
            put(150, "Order validation error (general order validation error)");
            put(151, "Order validation error (non matching payload id)");
            put(152, "Order validation error (non matching confirmation quantity)");
            put(153, "Order validation error (empty shopping cart)");
            put(154, "Order validation error (order rejected)");
            put(155, "Order validation error (invalid order quantity)");
            put(156, "Order validation error (order rejected due to invalid coupon code)");
            put(157, "Order validation error (redirection due to insufficient information)");
            put(158, "Order validation error (user printers object is missing or empty)");
            put(159, "Order validation error (entire order rejected by the reseller)");
            put(160, "Order validation error (session token is invalid)");
            put(161, "Order validation error (shipping address is missing)");
            put(162, "Order validation error (shipping address or reseller managed group is missing)");
            put(302, "HTTP Response Code (Redirection)");
            put(400, "HTTP Response Code (Bad Request)");
            put(401, "HTTP Response Code (Unauthorized)");
            put(403, "HTTP Response Code (Forbidden)");
            put(404, "HTTP Response Code (Not found)");
            put(406, "HTTP Response Code (Not acceptable)");
            put(409, "HTTP Response Code (Conflict)");
            put(412, "HTTP Response Code (Precondition failed)");
            put(500, "HTTP Response Code (Internal Server Error)");
        }
    };

    public int code() {
        return this.mErrorCode;
    }

    public String redirectionUrl() {
        return this.mErrorRedirectionUrl;
    }


    public String description() {
        // indexOfKey returns a negative index when the code has no entry. For example, 401 maps to
        // "HTTP Response Code (Unauthorized)", while 105 has no entry and gives "Generic Error".
        final int idx = sErrorMex.indexOfKey(mErrorCode);
        if (idx >= 0) {
            return sErrorMex.valueAt(idx);
        } else {
            return "Generic Error";
        }
    }

    /**
     * The text comes from description(), so it is the table message for the code, not the
     * DESCRIPTION element from the XML.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Error = [ errorCode = '");
        sb.append(mErrorCode);
        sb.append("' mErrorRedirectionUrl = '");
        sb.append(mErrorRedirectionUrl);
        sb.append("' Description = '");
        sb.append(description());
        sb.append("' ]");
        return sb.toString();
    }
}
