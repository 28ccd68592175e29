package com.hp.sdd.nerdcomm.devcom2;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import org.apache.http.HttpStatus;

/**
 * EPrint
 * <p/>
 * LEDM module that processes a manifest for an imp that *might* contain a resource of the type:
 * ledm:hpePrintManifest
 * <p/>
 * If that exists, we dig out the URI that is related to the ePrintConfigDyn resource
 * <p/>
 * THEN, we can use that to get the XMPPConnectionState and RegistrationState
 */
public final class EPrint extends LEDMBase {
    private static final String TAG = "ePrint";
    private static final String EPRINT_RESOURCE_TYPE_MANIFEST = "ledm:hpePrintManifest";
    private static final String EPRINT_CONFIG_DYN_RESOURCE_TYPE = "ePrintConfigDyn";
    private static final String XML_TAG__EPDYN__XMPP_CONNECTION_STATE = "XMPPConnectionState";
    private static final String XML_TAG__EPDYN__REGISTRATION_STATE = "RegistrationState";

    /**
     * Request codes passed through queueRequest by the static methods below and dispatched in
     * processRequest.
     */
    private static final int EPRINT_COMMAND_IS_SUPPORTED = 0;
    private static final int EPRINT_COMMAND_GET_STATUS = 1;

    /**
     * Once we have the URI for the ePrintConfigDyn (from the manifest)
     * then we can query the XMPPConnectionState and RegistrationState information elements
     */
    private static final String BUNDLE_KEY__DYN_URI = "dynURI";
    /**
     * Stays null until the manifest yields an ePrintConfigDyn resource or a saved bundle restores
     * it. getStatus queries this URI.
     */
    private String configDynResourceURI = null;

    private RestXMLTagHandler ePrintConfigDynHandler;

    /**
     * Stores each end tag's text under its own tag name, so lookups use XMPPConnectionState or
     * RegistrationState as keys.
     */
    private RestXMLTagHandler.XMLEndTagHandler _epdyn_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
        @Override
        public void process(RestXMLTagHandler tagHandler, RestXMLParser.XMLTagStack parentStack, String namespaceURI, String tagName, String value) {
            tagHandler.setTagData(tagName, value);
        }
    };

    /**
     * init must run before processRequest, because init creates ePrintConfigDynHandler.
     */
    EPrint() {
    }

    @Override
    String[] getSupportedResources() {
        return new String[]{EPRINT_RESOURCE_TYPE_MANIFEST};
    }

    @Override
    int init(Device _deviceContext) {
        int retVal = super.init(_deviceContext);
        if (retVal == 0) {
            // setup the tag handler
            ePrintConfigDynHandler = new RestXMLTagHandler();
            ePrintConfigDynHandler.setXMLHandler(XML_TAG__EPDYN__REGISTRATION_STATE, null, _epdyn_subfield__end);
            ePrintConfigDynHandler.setXMLHandler(XML_TAG__EPDYN__XMPP_CONNECTION_STATE, null, _epdyn_subfield__end);
        }
        return retVal;
    }

    @Override
    Bundle saveInstanceState() {
        Bundle saveState = new Bundle();
        saveState.putString(BUNDLE_KEY__DYN_URI, configDynResourceURI);
        return saveState;
    }

    @Override
    int processResource(String resourceType, String resourceURI, ManifestParser parser, Bundle savedInstances) {
        int retVal = 0;
        boolean foundSupport = false;

        if (EPRINT_RESOURCE_TYPE_MANIFEST.equals(resourceType)) {
            // success - now restore configDynResourceURI from savedInstances
            if (null != savedInstances) {
                configDynResourceURI = savedInstances.getString(BUNDLE_KEY__DYN_URI);
            } else if (null != parser) {
                // parse the manifest that was retrieved and find ePrintConfigDyn
                parser.parseManifest(resourceURI, new ManifestParser.ManifestResourceCallback() {
                    @Override
                    public void resourceNode(boolean parent, String resourceType, String relativeURI, String resourceURI) {
                        // Keeps the first ePrintConfigDyn match and ignores later ones.
                        if (null == configDynResourceURI) {
                            if (null != resourceType) {
                                if (EPRINT_CONFIG_DYN_RESOURCE_TYPE.equals(resourceType)) {
                                    configDynResourceURI = resourceURI;
                                }
                            }
                        }
                    }
                });
            }

            // we have supported the resource, if we found and stored the dyn uri
            foundSupport = (null != configDynResourceURI);
        }

        if (!foundSupport) {
            retVal = Device.LEDM_HANDLER_PROCESS_RESULT__FAILED;
        }
        return retVal;
    }

    @Override
    void debug() {
        if (mIsDebuggable) {
            deviceContext.log(Log.DEBUG, TAG, String.format("\t%s URI: %s", EPRINT_CONFIG_DYN_RESOURCE_TYPE, configDynResourceURI));
        }
    }

    @Override
    Message processRequest(final int requestCmd, final Object dataIn, final int asyncOperationTrackingNumber) {
        int operationResponseCode;
        Object opResultData = null;
        Message resultMsg = null;

        switch (requestCmd) {
            case EPRINT_COMMAND_IS_SUPPORTED:
                resultMsg = Message.obtain(null, asyncOperationTrackingNumber, 0, 0, null);
                break;

            case EPRINT_COMMAND_GET_STATUS:
                StatusInfo resultStatus = null;
                // The code stays 9 when no response arrives or the status is not OK. An OK
                // response gives 0, or 10 if both states are empty. StatusInfo is sent only for an
                // OK response.
                operationResponseCode = 9;
                Device.HttpRequestResponsePair reqRespPair = deviceContext.doHttpGet(configDynResourceURI, null, 0);
                // The handler is cleared afterwards whether or not a response arrived, so values
                // from one reply never carry into the next.
                if (null != reqRespPair.response) {
                    switch (reqRespPair.response.getStatusLine().getStatusCode()) {
                        case HttpStatus.SC_OK:
                            resultStatus = new StatusInfo();

                            // Parse the status information
                            deviceContext.parseXMLResponse(reqRespPair, ePrintConfigDynHandler, 0);
                            resultStatus.connectionState = (String) ePrintConfigDynHandler.getTagData(XML_TAG__EPDYN__XMPP_CONNECTION_STATE);
                            resultStatus.registrationState = (String) ePrintConfigDynHandler.getTagData(XML_TAG__EPDYN__REGISTRATION_STATE);
                            // One non-empty state is enough to count as success.
                            if (TextUtils.isEmpty(resultStatus.connectionState) && TextUtils.isEmpty(resultStatus.registrationState))
                                operationResponseCode = 10;
                            else
                                operationResponseCode = 0;
                            break;
                        default:
                            operationResponseCode = 9;
                            break;
                    }

                    // in case there was a result entity, whether we used it or not, this will clean that up
                    deviceContext.httpConsumeContent();
                }

                // clear the state of the tag handler
               ePrintConfigDynHandler.cleanupData();

                // cook up the reply
                resultMsg = Message.obtain(null, asyncOperationTrackingNumber, operationResponseCode, 0, resultStatus);
                break;
        }

        if (null == resultMsg) {
            // invalid request command
            resultMsg = Message.obtain(null, asyncOperationTrackingNumber, Device.REQUEST_RETURN_CODE__WTF, 0, null);
        }

        return resultMsg;
    }

    /**
     * Either field is null when its tag is missing from the reply.
     */
    public final class StatusInfo {
        public String registrationState = null;
        public String connectionState = null;

        private StatusInfo() {
        }
    }

    // ------------------------------------------------------------------------------------------------------------------------------
    // the public static access definitions
    // ------------------------------------------------------------------------------------------------------------------------------

    /* ------------------------------------------------------------------------------------------------------------------------------
    * isEPrintSupported(Device dev, int cmd, Device.RequestCallback cb)
    *
    * Returns nothing
    * Callback function called upon completion of the request and returns the following params :
    *   respCmd = will be set to the same value as 'cmd' param, tracking number for operation
    *   requestData = null
    *   responseData = no data returned (null)
    * ------------------------------------------------------------------------------------------------------------------------------
    */
    public static void isEPrintSupported(Device dev, int cmd, Device.RequestCallback cb) {
        // Queues the request only when initialRequestCheck passes. Both requests are keyed to the
        // ePrint manifest resource type.
        if (initialRequestCheck(dev, cmd, cb))
            dev.queueRequest(EPRINT_RESOURCE_TYPE_MANIFEST, EPRINT_COMMAND_IS_SUPPORTED, null, cmd, cb);
    }

    /* ------------------------------------------------------------------------------------------------------------------------------
    * getStatus(Device dev, int cmd, Device.RequestCallback cb)
    *
    * Returns nothing
    * Callback function called upon completion of the request and returns the following params :
    *   respCmd = will be set to the same value as 'cmd' param, tracking number for operation
    *   requestData = null
    *   responseData = EPrint.StatusInfo
    * ------------------------------------------------------------------------------------------------------------------------------
    */
    public static void getStatus(Device dev, int cmd, Device.RequestCallback cb) {
        if (initialRequestCheck(dev, cmd, cb))
            dev.queueRequest(EPRINT_RESOURCE_TYPE_MANIFEST, EPRINT_COMMAND_GET_STATUS, null, cmd, cb);
    }
}
