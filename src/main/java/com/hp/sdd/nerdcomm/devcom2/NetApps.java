/*
 * Reads a printer's NetApps dynamic LEDM resource and reports its mDNS settings and proxy host,
 * port and credentials as an Info object. During manifest processing, processResource records the
 * resource paths. getInfo queues a request under the dynamic resource type, and processRequest
 * later GETs the stored dynamic URI and parses the XML with the handler built in init. While
 * parsing, one shared end-tag callback fills the Info kept in the handler's tag data, and the
 * result goes back inside an android.os.Message.
 */
package com.hp.sdd.nerdcomm.devcom2;

import org.apache.http.HttpStatus;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

public final class NetApps extends LEDMBase {
    private static final String XML_TAG__NADYN__NET_APPS_DYN = "NetAppsDyn";
    private static final String XML_TAG__DD__MDNS_SUPPORT = "MDNSSupport";
    private static final String XML_TAG__DD__APPLICATION_SERVICE_NAME = "ApplicationServiceName";
    private static final String XML_TAG_VALUE__DD__MDNS_SUPPORT__ENABLED = "enabled";
    private static final String XML_TAG__DD__RESOURCE_URI = "ResourceURI";
    private static final String XML_TAG__DD__PASSWORD = "Password";
    private static final String XML_TAG__DD3__DOMAIN_NAME = "DomainName";
    private static final String XML_TAG__DD__PORT = "Port";
    private static final String XML_TAG__DD__USER_NAME = "UserName";

    private RestXMLTagHandler netAppsInfoHandler;
    private static final String NET_APPS_RESOURCE_TYPE_DYN = "ledm:hpLedmNetAppsDyn";
    private static final String NET_APPS_RESOURCE_TYPE_CAP = "ledm:hpLedmNetAppsCap";
    /**
     * Paths recorded by processResource; dynResourceURI is the one processRequest fetches, and it
     * keeps this initial value if processResource never ran for the dynamic type.
     */
    private String dynResourceURI = "";
    private String capResourceURI = "";

    /**
     * Internal command code passed through queueRequest and matched in processRequest.
     */
    private static final int NET_APPS_COMMAND_GET_INFO = 0;

    /**
     * Filled field by field while parsing; fields whose tags are missing or empty keep these
     * defaults.
     */
    public final class Info {
        public boolean bonjourEnabled = false;
        public String bonjourServiceName = null;
        public String bonjourDomainName = null;
        public String proxyHost = null;
        public int proxyPort = 0;
        public String proxyUserName = null;
        public String proxyPassword = null;

        /**
         * Private constructor, so only NetApps creates instances, in processRequest.
         */
        private Info() {
        }
    }

    /**
     * Does not call init; netAppsInfoHandler exists only after init returns 0.
     */
    NetApps() {
    }

    @Override
    String[] getSupportedResources() {
        // processResource keeps the paths reported for both of these resource types.
        return new String[]{NET_APPS_RESOURCE_TYPE_DYN, NET_APPS_RESOURCE_TYPE_CAP};
    }

    @Override
    int init(Device hpPrinter) {
        int initCode;
        initCode = super.init(hpPrinter);
        if (initCode == 0) {
            netAppsInfoHandler = new RestXMLTagHandler();
            // Every registered tag shares one end callback that dispatches on the tag name; no
            // start callbacks are needed because values arrive with end tags.
            netAppsInfoHandler.setXMLHandler(XML_TAG__DD__MDNS_SUPPORT, null, _dd_subfield__end);
            netAppsInfoHandler.setXMLHandler(XML_TAG__DD3__DOMAIN_NAME, null, _dd_subfield__end);
            netAppsInfoHandler.setXMLHandler(XML_TAG__DD__APPLICATION_SERVICE_NAME, null, _dd_subfield__end);
            netAppsInfoHandler.setXMLHandler(XML_TAG__DD__PASSWORD, null, _dd_subfield__end);
            netAppsInfoHandler.setXMLHandler(XML_TAG__DD__PORT, null, _dd_subfield__end);
            netAppsInfoHandler.setXMLHandler(XML_TAG__DD__RESOURCE_URI, null, _dd_subfield__end);
            netAppsInfoHandler.setXMLHandler(XML_TAG__DD__USER_NAME, null, _dd_subfield__end);
        }
        return initCode;
    }

    @Override
    int processResource(String resourceType, String resourcePath, ManifestParser queryContext, Bundle args) {
        // Unrecognized resource types keep the failure code LEDM_HANDLER_PROCESS_RESULT__FAILED.
        int taskResult = Device.LEDM_HANDLER_PROCESS_RESULT__FAILED;
        if (NET_APPS_RESOURCE_TYPE_DYN.equals(resourceType)) {
            dynResourceURI = resourcePath;
            // A null path also yields LEDM_HANDLER_PROCESS_RESULT__FAILED, and the stored URI becomes null.
            taskResult = (dynResourceURI != null) ? 0 : Device.LEDM_HANDLER_PROCESS_RESULT__FAILED;
        } else if (NET_APPS_RESOURCE_TYPE_CAP.equals(resourceType)) {
            capResourceURI = resourcePath;
            taskResult = (capResourceURI != null) ? 0 : Device.LEDM_HANDLER_PROCESS_RESULT__FAILED;
        }
        return taskResult;
    }

    @Override
    Message processRequest(int issuedRequestCode, Object args, int threadLocalRequestID) {
        Message resultMessage = null;
        Device.HttpRequestResponsePair hrrPair;
        int returnCode;
        switch (issuedRequestCode) {
            case NET_APPS_COMMAND_GET_INFO:
                Info result = null;
                // Stays 9 unless a 200 response is parsed, when it becomes 0; result stays null on
                // every other path.
                returnCode = 9;
                hrrPair = deviceContext.doHttpGet(dynResourceURI, null, 0);
                if (hrrPair.response != null) {
                    switch (hrrPair.response.getStatusLine().getStatusCode()) {
                        case HttpStatus.SC_OK:
                            result = new Info();
                            // Must be stored before parsing, because the end callback looks up the
                            // Info under this key and ignores tags when none is there.
                            netAppsInfoHandler.setTagData(XML_TAG__NADYN__NET_APPS_DYN, result);
                            deviceContext.parseXMLResponse(hrrPair, netAppsInfoHandler, 0);
                            returnCode = 0;
                            break;
                        default:
                            break;
                    }
                    deviceContext.httpConsumeContent();
                }
                // Called on every path after the request; result is already held locally, so it
                // stays available for the message.
                netAppsInfoHandler.cleanupData();
                // The message's what field is the caller's request ID, arg1 is the return code,
                // and obj is the Info or null.
                resultMessage = Message.obtain(null, threadLocalRequestID, returnCode, 0, result);
                break;
            default:
                break;
        }
        // Unknown command codes are answered with REQUEST_RETURN_CODE__WTF and no payload.
        if (resultMessage == null) {
            resultMessage = Message.obtain(null, threadLocalRequestID, Device.REQUEST_RETURN_CODE__WTF, 0, null);
        }
        return resultMessage;
    }

    private RestXMLTagHandler.XMLEndTagHandler _dd_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
        @Override
        public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack tagStack, String namespaceURI, String localName, String tagValue) {
            Info info = (Info) handler.getTagData(XML_TAG__NADYN__NET_APPS_DYN);
            // Null or empty text is skipped, so earlier values and defaults stay.
            if (info != null && (!TextUtils.isEmpty(tagValue))) {
                if (XML_TAG__DD__MDNS_SUPPORT.equals(localName)) {
                    // Case-insensitive, so "Enabled" and "ENABLED" both set true; any other text
                    // sets false.
                    info.bonjourEnabled = XML_TAG_VALUE__DD__MDNS_SUPPORT__ENABLED.equalsIgnoreCase(tagValue);
                } else if (XML_TAG__DD__APPLICATION_SERVICE_NAME.equals(localName)) {
                    info.bonjourServiceName = tagValue;
                } else if (XML_TAG__DD3__DOMAIN_NAME.equals(localName)) {
                    info.bonjourDomainName = tagValue;
                } else if (XML_TAG__DD__RESOURCE_URI.equals(localName)) {
                    // ResourceURI text is stored as the proxy host.
                    info.proxyHost = tagValue;
                } else if (XML_TAG__DD__PORT.equals(localName)) {
                    try {
                        // A value that is not a plain integer, such as "80a", is ignored, and
                        // proxyPort keeps its previous value (0 unless set).
                        info.proxyPort = Integer.valueOf(tagValue);
                    } catch (NumberFormatException ignored) {
                    }
                } else if (XML_TAG__DD__USER_NAME.equals(localName)) {
                    info.proxyUserName = tagValue;
                } else if (XML_TAG__DD__PASSWORD.equals(localName)) {
                    info.proxyPassword = tagValue;
                }
            }
        }
    };

    /**
     * Queues the request only when initialRequestCheck accepts the target, request code and
     * handler.
     */
    public static void getInfo(Device target, int issuedRequestCode, Device.RequestCallback responseHandler) {
        if (initialRequestCheck(target, issuedRequestCode, responseHandler)) {
            target.queueRequest(NET_APPS_RESOURCE_TYPE_DYN, NET_APPS_COMMAND_GET_INFO, null, issuedRequestCode, responseHandler);
        }
    }
}
