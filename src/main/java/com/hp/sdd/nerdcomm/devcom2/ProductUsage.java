package com.hp.sdd.nerdcomm.devcom2;

import android.os.Bundle;
import android.os.Message;

import org.apache.http.HttpStatus;

/**
 * This class is used to get information from LEDM Product Usage API.
 */

public final class ProductUsage extends LEDMBase {
    /**
     * {@value}
     * Resource type identifying the URI of the LEDM Product Usage capabilities resource.
     */
    public static final String PRODUCT_USAGE_RESOURCE_TYPE_CAP = "ledm:hpLedmProductUsageCap";
    /**
     * {@value}
     * Resource type identifying the URI of the LEDM Product Usage dynamic resource.
     */
    public static final String PRODUCT_USAGE_RESOURCE_TYPE_DYN = "ledm:hpLedmProductUsageDyn";
    private static final int PRODUCT_USAGE_COMMAND_GET_INFO = 0;
    private String dynResourceURI = "";
    private String capResourceURI = "";

    ProductUsage() {

    }

    /**
     * <p>Queues an asynchronous request for the LEDM Product Usage resource.
     * The data returned is LEDM dependent and specific to the LEDM resource being addressed.
     * </p>
     *
     * @param thisDevice The user created device object to target this action
     * @param requestID  This is the requestID that will be used to track the request when it
     *                   is returned to your client code.
     * @param target     The RequestCallback that receives the result of the request.
     *                   Use getRawXML() on the returned object to read the data.
     */
    static public void getInfo(Device thisDevice, int requestID, Device.RequestCallback target) {
        // Nothing is queued when the initial check fails.
        if (initialRequestCheck(thisDevice, requestID, target)) {
            thisDevice.queueRequest(PRODUCT_USAGE_RESOURCE_TYPE_DYN, PRODUCT_USAGE_COMMAND_GET_INFO, null, requestID, target);
        }
    }

    /**
     * <p>Holds the Product Usage data passed back to clients as the Message object.</p>
     * <p>msg.arg1 holds the LEDM result code.</p>
     */
    final private class Info {
        /**
         * Clients reach this only through getRawXML, since Info is private.
         */
        String rawXML = null;        //final xml returned from printer
    }

    /**
     * Retrieves the raw XML from the object returned in the message or callback.
     * @param obj  This expects the Object from the message or callback.
     * @return String  the raw XML; null if the object is not a ProductUsage result or holds no data.
     */
    static public String getRawXML( Object obj) {
        Info temp;
        String result = null;
        try {
            // Class.cast returns null for a null obj, so a null argument also yields null; any
            // other type throws and is caught.
            temp = ProductUsage.Info.class.cast(obj);
            if (temp != null) {
                result = temp.rawXML;
            }
        } catch (ClassCastException ce) {
            // do nothing -- just return result null.
        }
        return result;
    }

    @Override
    String[] getSupportedResources() {
        // processResource returns 0 only for these two resource types.
        String resourceTypes[] = {
                PRODUCT_USAGE_RESOURCE_TYPE_DYN,
                PRODUCT_USAGE_RESOURCE_TYPE_CAP
        };
        return resourceTypes;
    }

    @Override
    int init(Device context) {
        int result = super.init(context);
        return result;
    }

    @Override
    int processResource(String LEDMResourceType, String deviceResourceURI,
                        ManifestParser manifest, Bundle xResources) {
        int result;

        // Stays LEDM_HANDLER_PROCESS_RESULT__FAILED unless the type is one of the two Product Usage
        // types and its URI is non-null, in which case it becomes 0.
        result = Device.LEDM_HANDLER_PROCESS_RESULT__FAILED;
        boolean haveRequired = false;

        if (PRODUCT_USAGE_RESOURCE_TYPE_DYN.equals(LEDMResourceType)) {
            // Each call overwrites the stored URI, even with null.
            dynResourceURI = deviceResourceURI;
            if (dynResourceURI != null) {
                haveRequired = true;
            }
        } else if (PRODUCT_USAGE_RESOURCE_TYPE_CAP.equals(LEDMResourceType)) {
            capResourceURI = deviceResourceURI;
            if (capResourceURI != null) {
                haveRequired = true;
            }
        }

        if (haveRequired) {           //if the required resources are found,
            result = 0;               //then good result
        }

        return result;
    }

    @Override
    Message processRequest(int command, Object payload, int requestID) {
        Message result = null;

        switch (command) {

            case PRODUCT_USAGE_COMMAND_GET_INFO: {
                // Code 9 remains when there is no response or the status is not 200, and the
                // Message then carries a null Info.
                int theResult = 9;
                Info theInfo = null;

                Device.HttpRequestResponsePair pair =
                        deviceContext.doHttpGet(dynResourceURI, null, 0);
                //use status code values from http.HttpStatus
                if (null != pair.response) {
                    switch (pair.response.getStatusLine().getStatusCode()) {
                        case HttpStatus.SC_OK: {
                            theInfo = new Info();                       //user not allowed direct access to internal Info object.
                            deviceContext.parseXMLResponse(pair, null, 0);
                            theInfo.rawXML = pair.payload;
                            theResult = 0;
                            break;
                        }
                        default:
                            break;
                    }
                    // Content is consumed for every response received, whatever its status code.
                    deviceContext.httpConsumeContent();
                }

                // what holds requestID, arg1 the result code (0 on success) and obj the Info or
                // null.
                result = Message.obtain(null, requestID, theResult, 0, theInfo);
                break;
            }
            default:
        }
        // Any command other than GET_INFO ends here with code REQUEST_RETURN_CODE__WTF and no object.
        if (result == null) {
            result = Message.obtain(null, requestID, Device.REQUEST_RETURN_CODE__WTF, 0, null);
        }
        return result;
    }
}
