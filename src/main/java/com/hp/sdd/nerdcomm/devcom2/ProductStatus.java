package com.hp.sdd.nerdcomm.devcom2;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.ListIterator;

import org.xml.sax.Attributes;

public final class ProductStatus extends LEDMBase {
    private final static String TAG = "ProductStatus";

    public final static String PRODUCT_STATUS_RESOURCE_TYPE_DYN = "ledm:hpLedmProductStatusDyn";
    public final static String PRODUCT_STATUS_RESOURCE_TYPE_CAP = "ledm:hpLedmProductStatusCap";

    private static final int PRODUCT_STATUS_COMMAND_GET_STATUS_INFO = 0;
    private static final int PRODUCT_STATUS_COMMAND_ADD_NOTIFY = 1;
    private static final int PRODUCT_STATUS_COMMAND_REMOVE_NOTIFY = 2;
    private static final int PRODUCT_STATUS_COMMAND_ACK_ALERTS = 3;

    private static final String PRODUCT_STATUS_CONTENT_TYPE = "text/xml";

    // productstatusdyn XML related
    private static final String XML_TAG__PSDYN__PRODUCT_STATUS_DYN = "ProductStatusDyn";
    private static final String XML_TAG__PSDYN__STATUS = "Status";
    private static final String XML_TAG__PSDYN__STATUS_CATEGORY = "StatusCategory";
    private static final String XML_TAG__PSDYN__ALERT_TABLE = "AlertTable";
    private static final String XML_TAG__PSDYN__ALERT = "Alert";

    private static final String XML_TAG__DD__RESOURCE_URI = "ResourceURI";
    private static final String XML_TAG__DD__RESOURCE_TYPE = "ResourceType";

    // alertdetails XML related
    private static final String XML_TAG__AD__ALERT_DETAILS = "AlertDetails";
    private static final String XML_TAG__AD__ALERT_DETAILS_USER_ACTION = "AlertDetailsUserAction"; // special
    private static final String XML_TAG__AD__PRODUCT_STATUS_ALERT_ID = "ProductStatusAlertID";
    private static final String XML_TAG__AD__SEVERITY = "Severity";
    private static final String XML_TAG__AD__ALERT_PRIORITY = "AlertPriority";


    // XML namespaces
    private static final String XML_SCHEMA__PSDYN = "psdyn,http://www.hp.com/schemas/imaging/con/ledm/productstatusdyn/*,";
    private static final String XML_SCHEMA__DD = "dd,http://www.hp.com/schemas/imaging/con/dictionaries/*,1.0";
    private static final String XML_SCHEMA__AD = "ad,http://www.hp.com/schemas/imaging/con/ledm/alertdetails/*,";
    private static final String XML_SCHEMA__PSCAT = "pscat,http://www.hp.com/schemas/imaging/con/ledm/productstatuscategories/*,";
    private static final String XML_SCHEMA__LOCID = "locid,http://www.hp.com/schemas/imaging/con/ledm/localizationids/*,";


    /**
     * Changed only by the add and remove notify commands in processRequest, and read by
     * notifyEvent.
     */
    private ArrayList<StatusChangeCallback> statusChangeNotifyList;

    private String dynResourceURI = "";
    private String capResourceURI = "";

    private RestXMLTagHandler productStatusInfoHandler;

    /**
     * Implemented by clients that want to be told when the device signals a status change.
     * <p/>
     * Register with addStatusChangeNotifier and unregister with removeStatusChangeNotifier. Every registered
     * callback is notified each time one of the event notifiers of this resource fires.
     */
    public interface StatusChangeCallback {
        void notify(Device device);
    }

    ProductStatus() {
    }

    /**
     * @see LEDMBase#getSupportedResources()
     */
    @Override
    String[] getSupportedResources() {
        return new String[]{
                PRODUCT_STATUS_RESOURCE_TYPE_DYN,
                PRODUCT_STATUS_RESOURCE_TYPE_CAP
        };
    }

    /**
     * @see LEDMBase#init(Device)
     */
    @Override
    int init(Device deviceContext) {
        int result = super.init(deviceContext);
        if (result == 0) {
            // The callback list and the handler exist only after a successful super.init.
            // Otherwise they stay null.
            statusChangeNotifyList = new ArrayList<ProductStatus.StatusChangeCallback>();

            productStatusInfoHandler = new RestXMLTagHandler();

            // process some subfields individually so that alert subfields are handled within the context of their alert.
            productStatusInfoHandler.setXMLHandler(XML_TAG__PSDYN__STATUS, null, null);
            productStatusInfoHandler.setXMLHandler(XML_TAG__PSDYN__STATUS_CATEGORY, null, _psdyn_subfield__end);
            // AlertTable only needs a start handler, which creates the table list. The list stays
            // as tag data until it is read after the parse.
            productStatusInfoHandler.setXMLHandler(XML_TAG__PSDYN__ALERT_TABLE, _psdyn_subfield__start, null);
            // Alert start creates the in-progress StatusAlertInfo. Alert end files it into the
            // table and clears it, so the alert subfields below only land on the alert currently
            // open.
            productStatusInfoHandler.setXMLHandler(XML_TAG__PSDYN__ALERT, _psdyn_subfield__start, _psdyn_subfield__end);
            // AlertDetails start turns on a generic handler that records every element inside the
            // details. AlertDetails end turns it off again.
            productStatusInfoHandler.setXMLHandler(XML_TAG__AD__ALERT_DETAILS, _ad_subfield__start, _ad_subfield__end);
            productStatusInfoHandler.setXMLHandler(XML_TAG__AD__PRODUCT_STATUS_ALERT_ID, null, _ad_subfield__end);
            productStatusInfoHandler.setXMLHandler(XML_TAG__AD__SEVERITY, null, _ad_subfield__end);
            productStatusInfoHandler.setXMLHandler(XML_TAG__AD__ALERT_PRIORITY, null, _ad_subfield__end);
            // ResourceURI and ResourceType are recorded only while an alert is open.
            productStatusInfoHandler.setXMLHandler(XML_TAG__DD__RESOURCE_URI, null, _dd_subfield__end);
            productStatusInfoHandler.setXMLHandler(XML_TAG__DD__RESOURCE_TYPE, null, _dd_subfield__end);
        }
        return result;
    }

    /**
     * The event types whose notifications are passed on to the registered status change callbacks.
     *
     * @see LEDMBase#getEventNotifiers()
     */
    @Override
    String[] getEventNotifiers() {
        return new String[]{
                "AlertTableChanged",
                "JobEvent"
        };
    }

    /**
     * @see LEDMBase#notifyEvent(String)
     */
    @Override
    void notifyEvent(String eventType) {
        // The event type is not looked at. Every registered callback is told about both
        // AlertTableChanged and JobEvent.
        ListIterator<StatusChangeCallback> iter = statusChangeNotifyList.listIterator();
        while (iter.hasNext()) {
            StatusChangeCallback callback = iter.next();
            callback.notify(deviceContext);
        }
    }

    /**
     * @see LEDMBase#processResource(String, String, ManifestParser, Bundle)
     */
    @Override
    int processResource(String resourceType, String resourceURI, ManifestParser manifestParser, Bundle savedInstanceState) {
        boolean foundRes = false;
        int result = 0;

        if (PRODUCT_STATUS_RESOURCE_TYPE_DYN.equals(resourceType)) {
            dynResourceURI = resourceURI;
            // A null URI, or a resource type not listed in getSupportedResources, gives
            // LEDM_HANDLER_PROCESS_RESULT__FAILED.
            foundRes = (dynResourceURI != null);
        } else if (PRODUCT_STATUS_RESOURCE_TYPE_CAP.equals(resourceType)) {
            capResourceURI = resourceURI;
            foundRes = (capResourceURI != null);
        }

        if (!foundRes) {
            result = Device.LEDM_HANDLER_PROCESS_RESULT__FAILED;
        }

        return result;
    }

    /**
     * NOTE: consumes the http response fully.
     *
     * @see LEDMBase#processRequest(int, Object, int)
     */
    @Override
    Message processRequest(int command, Object optionalArg1, int requestID) {
        int result = 0;
        if (mIsDebuggable) {
            deviceContext.log(Log.DEBUG, TAG, "processRequest entry: command: " + command);
        }

        Message msg = null;
        switch (command) {
            case PRODUCT_STATUS_COMMAND_GET_STATUS_INFO:
                StatusInfo currentStatusInfo = null;
                // Stays 9 unless the GET answers 200.
                result = 9;

                if (mIsDebuggable) {
                    deviceContext.log(Log.DEBUG, TAG, "processRequest entry: command: PRODUCT_STATUS_COMMAND_GET_STATUS_INFO call httpRequestResponse" + command);
                }

                Device.HttpRequestResponsePair httpRequestResponse = deviceContext.doHttpGet(dynResourceURI, null, 0);
                if (httpRequestResponse.response != null) {
                    if (mIsDebuggable) {
                        deviceContext.log(Log.DEBUG, TAG, "processRequest entry: command: PRODUCT_STATUS_COMMAND_GET_STATUS_INFO after httpRequestResponse");
                    }

                    switch (httpRequestResponse.response.getStatusLine().getStatusCode()) {
                        case 200:
                            // success
                            currentStatusInfo = new StatusInfo();

                            // use the handler to process the two arrays we get
                            productStatusInfoHandler.setTagData(XML_TAG__PSDYN__STATUS, new ArrayList<String>());
                            deviceContext.parseXMLResponse(httpRequestResponse, productStatusInfoHandler, 0);
                            currentStatusInfo.statusList = (ArrayList<String>) productStatusInfoHandler.getTagData(XML_TAG__PSDYN__STATUS);
                            // Null when the response had no AlertTable element.
                            currentStatusInfo.alertList = (ArrayList<Object>) productStatusInfoHandler.getTagData(XML_TAG__PSDYN__ALERT_TABLE);
                            // may want to keep the raw xml for later processing
                            currentStatusInfo.rawXML = httpRequestResponse.payload;

                            result = 0;
                            // Result 10 means the parse left no status list.
                            if (currentStatusInfo.statusList == null) {
                                result = 10;
                            }
                            break;
                        default:
                            // might want to do something different with different status codes.
                            break;
                    }

                    if (mIsDebuggable) {
                        deviceContext.log(Log.DEBUG, TAG, "processRequest entry: command: PRODUCT_STATUS_COMMAND_GET_STATUS_INFO requestResponsePair ok, status code is not");
                    }

                    // consume the content before returning from this route
                    deviceContext.httpConsumeContent();
                } else {
                    if (mIsDebuggable) {
                        deviceContext.log(Log.DEBUG, TAG, "processRequest entry: command: PRODUCT_STATUS_COMMAND_GET_STATUS_INFO requestResponsePair is null");
                    }
                }
                // need to cleanup our handler before we send the message
                productStatusInfoHandler.cleanupData();
                // arg1 carries the result code. obj carries the StatusInfo, or null when there was
                // no response or no 200.
                msg = Message.obtain(null, requestID, result, 0, currentStatusInfo);
                break;
            case PRODUCT_STATUS_COMMAND_ADD_NOTIFY:
                StatusChangeCallback callback = (StatusChangeCallback) optionalArg1;
                // Registering the same callback twice is ignored, and the caller is still told 0.
                if (!statusChangeNotifyList.contains(callback)) {
                    statusChangeNotifyList.add(callback);
                }
                msg = Message.obtain(null, requestID, 0, 0, null);
                break;
            case PRODUCT_STATUS_COMMAND_REMOVE_NOTIFY:
                callback = (StatusChangeCallback) optionalArg1;
                // Removing a callback that was never registered also reports 0.
                statusChangeNotifyList.remove(callback);
                msg = Message.obtain(null, requestID, 0, 0, null);
                break;
            case PRODUCT_STATUS_COMMAND_ACK_ALERTS:
                ArrayList<StatusAlertInfo> alertList = (ArrayList<StatusAlertInfo>) optionalArg1;
                if (alertList != null) {
                    ArrayList<StatusAlertInfo> selectedList = new ArrayList<StatusAlertInfo>();
                    // Acknowledges alerts in groups. Each pass takes the first remaining alert. If
                    // it is clearable, every later alert with the same non-null resourceType is
                    // added to its group, and the group is acknowledged with one acknowledgeEvents
                    // call. The caller's list is emptied as it goes. Alerts that are not clearable
                    // are removed and never acknowledged. The loop stops at the first failing call
                    // and leaves the unprocessed alerts in the list.
                    while (!alertList.isEmpty() && (result == 0)) {
                        StatusAlertInfo alertToAck = alertList.remove(0);
                        selectedList.clear();
                        // add the clearable alert to a list, then iterate through the rest of the list
                        // selecting similar ResourceType and remove those from the list, and add those to the
                        // new selected list. when we are done with the iterator, call the ack logic with the
                        // selected list.
                        if (isAlertClearable(alertToAck)) {
                            selectedList.add(alertToAck);
                            for (ListIterator<StatusAlertInfo> it = alertList.listIterator(); it.hasNext(); ) {
                                StatusAlertInfo target = it.next();
                                // A null resourceType never matches anything, so an alert without
                                // one is acknowledged in a group of its own.
                                if ((alertToAck.resourceType != null) && (target.resourceType != null) && alertToAck.resourceType.equals(target.resourceType)) {
                                    selectedList.add(target);
                                    // The iterator's remove is used so the list can shrink during
                                    // the scan without a ConcurrentModificationException.
                                    it.remove();
                                }
                            }
                            result = deviceContext.acknowledgeEvents(alertToAck.resourceType, selectedList);
                            // for some errors, we want to stop processing and clean up.
                            switch (result) {
                                case 0:
                                    // we have a successful call
                                    // no break
                                case 1:
                                    // no break
                                case 2:
                                    result = 0;
                                    break;
                                default:
                                    // we have an error, stop and return the result
                                    break;
                            }
                        }
                    }
                } else {
                    result = 10;
                }
                msg = Message.obtain(null, requestID, result, 0, null);
                break;
            default:
                break;
        }

        if (msg == null) {
            // Unknown commands report REQUEST_RETURN_CODE__WTF, the value processResource uses for a missing
            // resource URI.
            msg = Message.obtain(null, requestID, Device.REQUEST_RETURN_CODE__WTF, 0, null);
        }
        return msg;
    }

    /**
     * @see LEDMBase#acknowledgeAlerts(ArrayList)
     */
    @Override
    int acknowledgeAlerts(ArrayList<StatusAlertInfo> list) {

        int result = 0;

        // A null list gives 10. An empty list returns 0 without sending anything to the device.
        if (list == null) {
            result = 10;
        } else if (!list.isEmpty()) {
            // set up the proper namespaces.
            RestXMLWriter writer = new RestXMLWriter(deviceContext.deviceXMLNSHandler,
                    XML_SCHEMA__PSDYN,
                    XML_SCHEMA__DD,
                    XML_SCHEMA__AD,
                    XML_SCHEMA__PSCAT,
                    XML_SCHEMA__LOCID);

            // The body is always a ProductStatusDyn wrapping one AlertTable. Alerts that are not
            // clearable are left out, and the PUT is still sent even when none of the alerts
            // qualifies.
            writer.writeStartTag(XML_SCHEMA__PSDYN, XML_TAG__PSDYN__PRODUCT_STATUS_DYN, null);
            writer.writeStartTag(XML_SCHEMA__PSDYN, XML_TAG__PSDYN__ALERT_TABLE, null);
            for (ListIterator<StatusAlertInfo> it = list.listIterator(); it.hasNext(); ) {
                StatusAlertInfo alertInfo = it.next();
                if (isAlertClearable(alertInfo)) {
                    writer.writeStartTag(XML_SCHEMA__PSDYN, XML_TAG__PSDYN__ALERT, null);
                    writer.writeTag(XML_SCHEMA__AD, XML_TAG__AD__PRODUCT_STATUS_ALERT_ID, null, "%s", alertInfo.productStatusAlertID);

                    if (!TextUtils.isEmpty(alertInfo.severity)) {
                        writer.writeTag(XML_SCHEMA__AD, XML_TAG__AD__SEVERITY, null, "%s", alertInfo.severity);
                    }

                    if (alertInfo.alertDetails != null && !alertInfo.alertDetails.isEmpty()) {
                        writer.writeStartTag(XML_SCHEMA__AD, XML_TAG__AD__ALERT_DETAILS, null);
                        ListIterator<AlertDetails> alertDetailsListIterator = alertInfo.alertDetails.listIterator();
                        while (alertDetailsListIterator.hasNext()) {
                            AlertDetails details = alertDetailsListIterator.next();
                            // User-action entries read from the device are skipped here, so the
                            // body carries exactly one user action, written below.
                            if (!XML_TAG__AD__ALERT_DETAILS_USER_ACTION.equals(details.tag)) {
                                writer.writeTag(details.ns, details.tag, null, "%s", details.data);
                            }
                        }

                        // only supporting a single action for now
                        writer.writeTag(XML_SCHEMA__AD, XML_TAG__AD__ALERT_DETAILS_USER_ACTION, null, "%s", TextUtils.isEmpty(alertInfo.selectedAction) ? alertInfo.alertAction : alertInfo.selectedAction);

                        writer.writeEndTag(XML_SCHEMA__AD, XML_TAG__AD__ALERT_DETAILS);
                    }
                    writer.writeEndTag(XML_SCHEMA__PSDYN, XML_TAG__PSDYN__ALERT);

                }
            }
            writer.writeEndTag(XML_SCHEMA__PSDYN, XML_TAG__PSDYN__ALERT_TABLE);
            writer.writeEndTag(XML_SCHEMA__PSDYN, XML_TAG__PSDYN__PRODUCT_STATUS_DYN);

            // Stays 9 unless the PUT answers 200.
            result = 9;
            Device.HttpRequestResponsePair httpRequestResponse = deviceContext.doHttpPut(dynResourceURI, null, PRODUCT_STATUS_CONTENT_TYPE, writer.getXMLPayload(), 0);
            if (httpRequestResponse.response != null) {
                switch (httpRequestResponse.response.getStatusLine().getStatusCode()) {
                    case 200:
                        result = 0;
                        break;
                    default:
                        // might want to do something different with different status codes.
                        break;
                }

            }
        }
        return result;
    }

    /**
     * @see LEDMBase#debug()
     */
    @Override
    void debug() {
        if (mIsDebuggable) {
            deviceContext.log(Log.DEBUG, TAG, String.format("\tProductStatusDyn URI: %s\n\tProductStatusCap URI: %s", dynResourceURI, capResourceURI));
        }
    }

    // External APIs
    public static void getProductStatus(Device theDevice, int requestID, Device.RequestCallback callback) {
        if (initialRequestCheck(theDevice, requestID, callback)) {
            theDevice.queueRequest(PRODUCT_STATUS_RESOURCE_TYPE_DYN, PRODUCT_STATUS_COMMAND_GET_STATUS_INFO, null, requestID, callback);
        }
    }

    public static void addStatusChangeNotifier(Device theDevice, int requestID, Device.RequestCallback callback, StatusChangeCallback jobCallback) {
        if (initialRequestCheck(theDevice, requestID, callback)) {
            // A null jobCallback is rejected straight away with result 3 and nothing is queued. If
            // the request callback is also null, nothing happens at all.
            if (jobCallback != null) {
                theDevice.queueRequest(PRODUCT_STATUS_RESOURCE_TYPE_DYN, PRODUCT_STATUS_COMMAND_ADD_NOTIFY, jobCallback, requestID, callback);
            } else if (callback != null) {
                callback.requestResult(theDevice, Message.obtain(null, requestID, 3, 0, null));
            }
        }
    }

    public static void removeStatusChangeNotifier(Device theDevice, int requestID, Device.RequestCallback callback, StatusChangeCallback jobCallback) {
        if (initialRequestCheck(theDevice, requestID, callback)) {
            if (jobCallback != null) {
                theDevice.queueRequest(PRODUCT_STATUS_RESOURCE_TYPE_DYN, PRODUCT_STATUS_COMMAND_REMOVE_NOTIFY, jobCallback, requestID, callback);
            } else if (callback != null) {
                callback.requestResult(theDevice, Message.obtain(null, requestID, 3, 0, null));
            }
        }
    }


    /**
     * clear the alerts in a clearable alert list. each alert in the alert list that is ok to clear should have
     * an action.
     *
     * @param list the result of a getProductStatus() and its alertTable; a list of alerts consisting of: AlertId, Severity and any
     *             arbitrary AlertDetailEntries (and their namespace strings)
     */
    public static void acknowledgeAlerts(Device theDevice, int requestID, Device.RequestCallback callback, ArrayList<Object> list) {
        if (initialRequestCheck(theDevice, requestID, callback)) {
            // The list is consumed. processRequest removes each entry as it handles it, so pass a
            // copy if the alerts are needed afterwards. Elements must be StatusAlertInfo, as
            // returned in StatusInfo.alertList.
            theDevice.queueRequest(PRODUCT_STATUS_RESOURCE_TYPE_DYN, PRODUCT_STATUS_COMMAND_ACK_ALERTS, list, requestID, callback);
        }
    }

    /**
     * parse the generic object as a StatusAlertInfo to determine if it is clearable
     *
     * @param alert current version is the StatusAlert available by getting a status implementation
     * @return true iff we can clear this alert somehow
     */
    public static boolean isAlertClearable(Object alert) {
        boolean result = false;
        try {
            // A null alert casts to null and gives false. An object of another type throws
            // ClassCastException, which also gives false.
            StatusAlertInfo alertInfo = StatusAlertInfo.class.cast(alert);
            // Clearable means an action was found in the alert's details. That is the first
            // non-empty AlertDetailsUserAction seen during the parse.
            if ((alertInfo != null) && !TextUtils.isEmpty(alertInfo.alertAction)) {
                result = true;
            }
        } catch (ClassCastException e) {
            result = false;
        }
        return result;
    }

    /**
     * @param alert an alert (StatusAlertInfo)
     * @return a list of strings of the alert's clearable actions found in its alert details, if any.
     */
    public static ArrayList<String> alertClearableActions(Object alert) {
        ArrayList<String> returnActions = new ArrayList<String>();
        try {
            StatusAlertInfo alertInfo = (StatusAlertInfo) alert;
            if ((alertInfo != null) && (alertInfo.alertDetails != null)) {
                for (AlertDetails detail : alertInfo.alertDetails) {
                    // Returns every non-empty user action in document order, not just the one
                    // chosen as alertAction.
                    if ((detail != null) && (detail.tag != null) && !TextUtils.isEmpty(detail.data) && XML_TAG__AD__ALERT_DETAILS_USER_ACTION.equals(detail.tag)) {
                        returnActions.add(detail.data);
                    }
                }
            }
        } catch (ClassCastException e) {
        }

        return returnActions;
    }

    /**
     * @param alert  the alert we're adding an action to
     * @param action the clearable action we're setting. if the action is null or empty, the alert's own action is used
     *               when acknowledging
     */
    public static void setAlertAction(Object alert, String action) {
        try {
            StatusAlertInfo alertInfo = StatusAlertInfo.class.cast(alert);
            if (alertInfo != null) {
                // A null or empty action makes acknowledgement fall back to alertAction.
                alertInfo.selectedAction = action;
            }
        } catch (ClassCastException e) {
        }

    }

    /**
     * @param alert our resource specific alert info
     * @return the device assigned alert id
     */
    public static String getAlertID(Object alert) {
        String id = null;
        try {
            StatusAlertInfo alertInfo = StatusAlertInfo.class.cast(alert);
            if (alertInfo != null) {
                id = alertInfo.productStatusAlertID;
            }
        } catch (ClassCastException e) {
        }

        // Never returns null. A missing alert, wrong type or missing id all give "".
        if (id == null) {
            id = "";
        }

        return id;
    }

    /**
     * @param alert our resource specific alert info
     * @return the alert severity as the device assigned, or an empty string if there is none
     */
    public static String getAlertSeverity(Object alert) {
        String severity = null;
        try {
            StatusAlertInfo alertInfo = StatusAlertInfo.class.cast(alert);
            if (alertInfo != null) {
                severity = alertInfo.severity;
            }
        } catch (ClassCastException e) {
        }

        if (severity == null) {
            severity = "";
        }

        return severity;
    }

    /**
     * @param alert our resource specific alert info
     * @return the alert priority as device assigned or derived from the severity. smaller values indicate higher priority
     */
    public static String getAlertPriority(Object alert) {
        String priority = null;
        try {
            StatusAlertInfo alertInfo = StatusAlertInfo.class.cast(alert);
            if (alertInfo != null) {
                priority = alertInfo.alertPriority;
            }
        } catch (ClassCastException e) {
        }

        if (priority == null) {
            priority = "";
        }

        return priority;
    }

    /**
     * @param alert your device/resource type specific alert info
     * @return a formatted string containing the id, severity and priority of the alert info. Does not include details or properties. See getAlertDetails
     */
    public static String getAlertInfo(Object alert) {
        String alertInfo = "";
        try {
            StatusAlertInfo statusAlertInfo = (StatusAlertInfo) alert;
            if (statusAlertInfo != null) {
                // For example " AlertID: 7 Severity: Error Priority: 30", with "" for any missing
                // field.
                alertInfo = " AlertID: " + getAlertID(alert) + " Severity: " + getAlertSeverity(alert) + " Priority: " + getAlertPriority(alert);
            }
        } catch (ClassCastException e) {
        }

        return alertInfo;
    }

    /**
     * @param alert your device/resource type specific alert info
     * @return an arraylist of pairs that consists of alert detail key->value properties.
     * Note, the user action is not included.
     */
    public static ArrayList<Pair<String, String>> getAlertDetails(Object alert) {
        ArrayList<Pair<String, String>> pairList = new ArrayList<>();
        try {
            StatusAlertInfo alertInfo = (StatusAlertInfo) alert;
            if ((alertInfo != null) && (alertInfo.alertDetails != null)) {
                for (AlertDetails detail : alertInfo.alertDetails) {
                    // Detail values may be null when the element had no text.
                    if ((detail != null) && (detail.tag != null) && !XML_TAG__AD__ALERT_DETAILS_USER_ACTION.equals(detail.tag)) {
                        pairList.add(Pair.create(detail.tag, detail.data));
                    }
                }
            }
        } catch (ClassCastException e) {
        }
        return pairList;
    }

    // XML tag handling

    final class AlertDetails {
        public String ns;
        public String tag;
        public String data;

        private AlertDetails(String ns, String tag, String data) {
            this.ns = ns;
            this.tag = tag;
            this.data = data;
        }

        @Override
        public String toString() {
            String toString = " tag: " + tag + " data: " + data;
            return toString;
        }
    }

    /**
     * One alert from the alert table. Filled field by field by the tag handlers while its Alert
     * element is open.
     */
    final class StatusAlertInfo {
        public ArrayList<AlertDetails> alertDetails = null;
        public String resourceURI = null;
        public String resourceType = null;
        public String productStatusAlertID = null;
        public String severity = null;  // as reported by the device
        public String alertPriority = null; // smaller value indicates higher priority
        public String alertAction = null;   // our determined alert action, taken from the alert details user action
        public String selectedAction = null;    // client selected action

        private StatusAlertInfo() {
        }

        @Override
        public String toString() {
            String toString;
            if (alertDetails != null) {
                toString = "\nAlertId: " + productStatusAlertID + " severity: " + severity + " priority: " + alertPriority + " alertDetails: " + alertDetails.toString();
            } else {
                toString = "\nAlertId: " + productStatusAlertID + " severity: " + severity + " priority: " + alertPriority;
            }

            return toString;
        }
    }

    /**
     * Result of a status GET, handed to the request callback as the message obj.
     */
    public final class StatusInfo {
        public ArrayList<String> statusList = null;     // list of current product status categories
        public ArrayList<Object> alertList = null;      // alert table, list of current product alerts
        public String rawXML = null;                    // the XML from the DYN product status

        private StatusInfo() {
        }

        @Override
        public String toString() {
            String statusInfoString = null;
            if (statusList != null) {
                statusInfoString = statusList.toString();
            }
            if (alertList != null) {
                statusInfoString += alertList.toString();
            }
            // Null when neither list is set.
            return statusInfoString;
        }
    }


    /**
     * Each time we come across an alert, it has stashed in it the current alert details between the XML enter and exit. At the end we check to see whether we have a
     * suitable action, and set that in the alert info
     */
    private RestXMLTagHandler.XMLStartTagHandler _psdyn_subfield__start = new RestXMLTagHandler.XMLStartTagHandler() {
        @Override
        public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack tagStack, String ns, String tag, Attributes attr) {
            // create the container for the incoming tag
            if (XML_TAG__PSDYN__ALERT_TABLE.equals(tag)) {
                productStatusInfoHandler.setTagData(XML_TAG__PSDYN__ALERT_TABLE, new ArrayList<Object>());
            } else if (XML_TAG__PSDYN__ALERT.equals(tag)) {
                // A new StatusAlertInfo for every Alert element. Fields from the previous alert
                // cannot leak into it, because its end handler clears the slot.
                productStatusInfoHandler.setTagData(XML_TAG__PSDYN__ALERT, new StatusAlertInfo());
            }
        }
    };

    private RestXMLTagHandler.XMLEndTagHandler _psdyn_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
        @Override
        public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack xmlTagStack, String ns, String tag, String cdata) {

            if (XML_TAG__PSDYN__STATUS_CATEGORY.equals(tag)) {
                ArrayList<String> statusList = (ArrayList<String>) handler.getTagData(XML_TAG__PSDYN__STATUS);
                // StatusCategory elements with no text are not added.
                if (statusList != null && !TextUtils.isEmpty(cdata)) {
                    statusList.add(cdata);
                }
            } else if (XML_TAG__PSDYN__ALERT.equals(tag)) {
                // at the end of the alert tag, add the completed alert to the alert table.
                StatusAlertInfo alertInfo = (StatusAlertInfo) productStatusInfoHandler.getTagData(XML_TAG__PSDYN__ALERT);
                ArrayList<StatusAlertInfo> alertInfoArrayList = (ArrayList<StatusAlertInfo>) productStatusInfoHandler.getTagData(XML_TAG__PSDYN__ALERT_TABLE);

                // An Alert that ends without an open AlertTable is dropped.
                if ((alertInfoArrayList != null) && (alertInfo != null)) {
                    // we should have an alert priority so try to assign one here if the device didn't.
                    if (TextUtils.isEmpty(alertInfo.alertPriority)) {
                        if ("Error".equalsIgnoreCase(alertInfo.severity)) {
                            alertInfo.alertPriority = "30";
                        } else if ("Warning".equalsIgnoreCase(alertInfo.severity) || "StrictWarning".equalsIgnoreCase(alertInfo.severity)) {
                            alertInfo.alertPriority = "65";
                        } else {
                            alertInfo.alertPriority = "100";
                        }
                        if (mIsDebuggable) {
                            deviceContext.log(Log.DEBUG, TAG, "_psdyn_subfield__end:  device status has no alertPriority so assign one based on its alert severity: "
                                            + alertInfo.severity
                                            + " assigned alertPriority: " + alertInfo.alertPriority
                            );
                        }
                    }
                    // stash it anyway
                    alertInfoArrayList.add(alertInfo);
                }
                // we've processed this StatusAlertInfo, clear the current in progress entry.
                productStatusInfoHandler.setTagData(XML_TAG__PSDYN__ALERT, null);
            }
        }
    };

    /**
     * start a new alert details list object and regardless of the alert details contents stash them to the list object
     */
    private RestXMLTagHandler.XMLStartTagHandler _ad_subfield__start = new RestXMLTagHandler.XMLStartTagHandler() {
        @Override
        public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack xmlTagStack, String ns, String tag, Attributes attr) {
            if (XML_TAG__AD__ALERT_DETAILS.equals(tag)) {
                StatusAlertInfo alert = (StatusAlertInfo) handler.getTagData(XML_TAG__PSDYN__ALERT);
                // we have an alert.
                if (alert != null) {
                    // A second AlertDetails in the same alert replaces the earlier list.
                    alert.alertDetails = new ArrayList<AlertDetails>();
                    // stash all the fields in the alert details
                    productStatusInfoHandler.setGenericXMLHandler(null, _alert_details_subfield__end);
                }
            }
        }
    };

    /**
     * we are checking for known useful properties
     */
    private RestXMLTagHandler.XMLEndTagHandler _ad_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
        @Override
        public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack xmlTagStack, String ns, String tag, String cdata) {
            StatusAlertInfo alert = (StatusAlertInfo) handler.getTagData(XML_TAG__PSDYN__ALERT);
            // Matches only the AlertDetails end tag. Ids, severity and priority are taken only
            // while an alert is in progress.
            if (XML_TAG__AD__ALERT_DETAILS.equals(tag)) {
                productStatusInfoHandler.setGenericXMLHandler(null, null);
            } else if (alert != null) {
                if (XML_TAG__AD__PRODUCT_STATUS_ALERT_ID.equals(tag)) {
                    alert.productStatusAlertID = cdata;
                } else if (XML_TAG__AD__SEVERITY.equals(tag)) {
                    alert.severity = cdata;
                } else if (XML_TAG__AD__ALERT_PRIORITY.equals(tag)) {
                    alert.alertPriority = cdata;
                }
            }
        }
    };

    private RestXMLTagHandler.XMLEndTagHandler _dd_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
        @Override
        public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack xmlTagStack, String ns, String tag, String cdata) {
            StatusAlertInfo alert = (StatusAlertInfo) handler.getTagData(XML_TAG__PSDYN__ALERT);
            if (alert != null) {
                if (XML_TAG__DD__RESOURCE_URI.equals(tag)) {
                    alert.resourceURI = cdata;
                } else if (XML_TAG__DD__RESOURCE_TYPE.equals(tag)) {
                    alert.resourceType = cdata;
                }
            }
        }
    };

    /**
     * collects every element inside the alert details, in document order
     */
    private RestXMLTagHandler.XMLEndTagHandler _alert_details_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
        @Override
        public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack xmlTagStack, String ns, String tag, String cdata) {
            StatusAlertInfo alert = (StatusAlertInfo) handler.getTagData(XML_TAG__PSDYN__ALERT);
            if (alert != null) {
                // alertDetails is non-null here, because the generic handler is only installed
                // right after the list is created.
                alert.alertDetails.add(new AlertDetails(ns, tag, cdata));
                // if we find a useable action, set the current action here
                if (XML_TAG__AD__ALERT_DETAILS_USER_ACTION.equals(tag)) {
                    // The first non-empty user action wins. Later ones are kept in the details but
                    // do not replace it.
                    if (TextUtils.isEmpty(alert.alertAction))
                        alert.alertAction = cdata;
                }
            }
        }
    };
}
