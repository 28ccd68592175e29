/*
 * Handles a device's internal-print resources. processResource learns the capability and dynamic
 * URIs from a manifest, from direct resource entries or from a saved Bundle, then registers this
 * handler under a synthetic resource type. The static request methods queue commands under that
 * type, and processRequest runs them: it fetches and caches the supported job types and job URL
 * from the capability resource, posts a JobType document to start a job, or reads the current job
 * type from the dynamic resource. The two tag handlers built in init parse the responses. The
 * cached jobTypes and jobURL are shared across commands and carried through saveInstanceState.
 */
package com.hp.sdd.nerdcomm.devcom2;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class InternalPrint extends LEDMBase
{
    // keys for save instance bundle
    private static final String BUNDLE_KEY__DYN_URI = "dynURI";
    private static final String BUNDLE_KEY__CAP_URI = "capURI";
    private static final String BUNDLE_KEY__JOB_URL = "jobURL";
    private static final String BUNDLE_KEY__JOB_TYPES = "jobTypes";

    /**
     * Empty until a manifest, a direct resource entry or a saved Bundle supplies it;
     * GET_CURRENT_JOB reads it, and SUBMIT_JOB posts to it when jobURL is empty.
     */
    private String internalPrintDynURI = "";
    private String internalPrintCapURI = "";
    /**
     * Taken from the JobUrl tag of the capability response; when non-empty it replaces the dynamic
     * URI as the POST target for job submission.
     */
    private String jobURL = "";
    /**
     * Null means the capability resource has not been fetched yet; once created the list is kept,
     * even when empty, and reused by later GET_JOB_TYPES and SUBMIT_JOB requests.
     */
    private ArrayList<String> jobTypes = null;
    private RestXMLTagHandler internalPrintCapHandler;
    private RestXMLTagHandler internalPrintDynHandler;
    private boolean mIsDebuggable;
    private static final String TAG = "InternalPrint";
    private static final String XML_TAG__IPCAP__JOB_URL = "JobUrl";
    private static final String XML_TAG__IPCAP__JOB_TYPES_SUPPORT = "JobTypesSupport";
    private static final String XML_TAG__IPDYN__JOB_TYPE = "JobType";

    private static final String INTERNAL_PRINT_CONTENT_TYPE = "text/xml";
    private static final String INTERNAL_PRINT_CAP_RESOURCE_TYPE = "InternalPrintCap";
    private static final String INTERNAL_PRINT_DYN_RESOURCE_TYPE = "InternalPrintDyn";
    private static final String INTERAL_PRINT_RESOURCE_TYPE_CAP = "ledm:hpLedmInternalPrintCap";
    private static final String INTERAL_PRINT_RESOURCE_TYPE_DYN = "ledm:hpLedmInternalPrintDyn";
    private static final String INTERNAL_PRINT_RESOURCE_TYPE_MANIFEST = "ledm:hpLedmInternalPrintManifest";
    /**
     * Synthetic resource type under which this handler registers itself once its URIs are known;
     * the static request methods queue their commands under it.
     */
    private static final String INTERAL_PRINT_RESOURCE_TYPE_FAKE = "devcom:InternalPrint";

    private static final String XML_TAG__IPDYN__INTERNAL_PRINT_DYN = "InternalPrintDyn";
    private static final String XML_SCHEMA__IPDYN = "ipdyn,http://www.hp.com/schemas/imaging/con/ledm/internalprintdyn/*,";

    /**
     * Command codes carried from the static request methods through queueRequest to
     * processRequest.
     */
    private static final int INTERNAL_PRINT_COMMAND_GET_JOB_TYPES = 0;
    private static final int INTERNAL_PRINT_COMMAND_SUBMIT_JOB = 1;
    private static final int INTERNAL_PRINT_COMMAND_GET_CURRENT_JOB = 2;

    InternalPrint()
    {

    }

    @Override String[] getSupportedResources()
    {
        return new String[] { INTERNAL_PRINT_RESOURCE_TYPE_MANIFEST, INTERAL_PRINT_RESOURCE_TYPE_DYN, INTERAL_PRINT_RESOURCE_TYPE_CAP };
    }

    @Override String[] getEventNotifiers()
    {
        return new String[0];
    }

    /**
     * Builds the two tag handlers only when the base init returns INIT_OK; on
     * INIT_ALREADY_INITIALIZED or an error, any handlers from an earlier init stay in place.
     */
    @Override int init(Device deviceContext)
    {
        final int result = super.init(deviceContext);
        if (result == LEDMBase.INIT_OK)
        {
            internalPrintCapHandler = new RestXMLTagHandler();
            // The capability handler catches JobUrl and every JobType end tag; JobType values are
            // appended to the list that processRequest attaches under the JobTypesSupport key
            // before parsing.
            internalPrintCapHandler.setXMLHandler(XML_TAG__IPCAP__JOB_URL, null, internalPrintCapEndTagHandler);
            internalPrintCapHandler.setXMLHandler(XML_TAG__IPDYN__JOB_TYPE, null, internalPrintCapEndTagHandler);

            internalPrintDynHandler = new RestXMLTagHandler();
            // The dynamic handler keeps a single JobType value, overwritten by each JobType end
            // tag.
            internalPrintDynHandler.setXMLHandler(XML_TAG__IPDYN__JOB_TYPE, null, internalPrintDynEndTagHandler);

        }
        return result;
    }

    @Override void notifyEvent(final String event_in)
    {
        //notifyEvent is not really used here
    }

    @Override Bundle saveInstanceState()
    {
        final Bundle saveState = new Bundle();

        saveState.putString(BUNDLE_KEY__DYN_URI, internalPrintDynURI);
        saveState.putString(BUNDLE_KEY__CAP_URI, internalPrintCapURI);
        // jobURL and jobTypes are written only when non-null, so processResource restores them
        // only if present and otherwise leaves them to be fetched.
        if (jobURL != null)
        {
            saveState.putString(BUNDLE_KEY__JOB_URL, jobURL);
        }
        if (jobTypes != null)
        {
            saveState.putStringArrayList(BUNDLE_KEY__JOB_TYPES, jobTypes);
        }

        return saveState;
    }

    /**
     * Returns 0 when the URI or URIs needed for the given resource type are known, registering the
     * synthetic type; otherwise it returns the FAILED code.
     */
    @Override int processResource(final String resourceTypeName_in, final String resourcePath_in,
            final ManifestParser manifestParser_in,
            Bundle savedInstanceState)
    {
        boolean result = false;
        if (INTERNAL_PRINT_RESOURCE_TYPE_MANIFEST.equals(resourceTypeName_in))
        {
            // The saved Bundle is tried first; the manifest is parsed only if the Bundle lacks
            // either URI.
            if (savedInstanceState != null)
            {
                internalPrintDynURI = savedInstanceState.getString(BUNDLE_KEY__DYN_URI);
                internalPrintCapURI = savedInstanceState.getString(BUNDLE_KEY__CAP_URI);
                result = !TextUtils.isEmpty(internalPrintDynURI) && !TextUtils.isEmpty(internalPrintCapURI);
            }
            if (!result && manifestParser_in != null)
            {
                // Each manifest node typed InternalPrintDyn or InternalPrintCap overwrites the
                // matching URI, so a later duplicate wins.
                manifestParser_in.parseManifest(resourcePath_in, new ManifestParser.ManifestResourceCallback() {

                    @Override public void resourceNode(boolean element_in, String resourceType_in, String resourceRelativeUri_in,
                                                       String resourceFullUri_in)
                    {
                        if (!TextUtils.isEmpty(resourceType_in))
                        {
                            if (INTERNAL_PRINT_DYN_RESOURCE_TYPE.equals(resourceType_in))
                            {
                                internalPrintDynURI = resourceFullUri_in;
                            }
                            else if (INTERNAL_PRINT_CAP_RESOURCE_TYPE.equals(resourceType_in))
                            {
                                internalPrintCapURI = resourceFullUri_in;
                            }
                        }
                    }
                });
            }
            // On the manifest path both URIs must be non-empty to succeed, whichever source
            // supplied them.
            result = !TextUtils.isEmpty(internalPrintDynURI) && !TextUtils.isEmpty(internalPrintCapURI);
        }
        else if (INTERAL_PRINT_RESOURCE_TYPE_DYN.equals(resourceTypeName_in))
        {
            // A direct dynamic or capability entry sets only its own URI, so each can succeed on
            // its own.
            internalPrintDynURI = resourcePath_in;
            result = !TextUtils.isEmpty(internalPrintDynURI);
        }
        else if (INTERAL_PRINT_RESOURCE_TYPE_CAP.equals(resourceTypeName_in))
        {
            internalPrintCapURI = resourcePath_in;
            result = !TextUtils.isEmpty(internalPrintCapURI);
        }
        // The cached job URL and job types come back from saved state for every resource type, so
        // a restored instance skips the capability GET.
        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey(BUNDLE_KEY__JOB_URL))
            {
                this.jobURL = savedInstanceState.getString(BUNDLE_KEY__JOB_URL);
            }
            if (savedInstanceState.containsKey(BUNDLE_KEY__JOB_TYPES))
            {
                this.jobTypes = savedInstanceState.getStringArrayList(BUNDLE_KEY__JOB_TYPES);
            }
        }
        if (result)
        {
            deviceContext.addSupportedResource(INTERAL_PRINT_RESOURCE_TYPE_FAKE, this);
        }
        return result ? 0 : Device.LEDM_HANDLER_PROCESS_RESULT__FAILED;
    }

    @Override void debug()
    {
        if (mIsDebuggable)
        {
            deviceContext.log(3, TAG, String.format("InternalPrint\n\tdynURI: %s\n\tcapURI: %s", this.internalPrintDynURI,
                    this.internalPrintCapURI));
        }
    }

    /**
     * Replies with the request ID as what and a status as arg1; obj holds the job type list, the
     * current job type or null, depending on the command.
     */
    @Override Message processRequest(int command_in, Object requestParams, int requestID_in)
    {
        Message msg = null;

        switch (command_in)
        {
            case INTERNAL_PRINT_COMMAND_GET_JOB_TYPES:
            {
                //cap uri is in this.internalPrintCapURI
                if (this.jobTypes == null)
                {
                    //need to hit the printer
                    if (mIsDebuggable)
                    {
                        Log.d(TAG, "InternalPrint: internalPrintCapURI " + this.internalPrintCapURI);
                    }

                    //we cache based on the jobTypes list
                    this.jobTypes = new ArrayList<>();

                    Device.HttpRequestResponsePair response = deviceContext
                            .doHttpGet(this.internalPrintCapURI, null, 0);
                    // Stays 9 when there is no response or the status code is not 200.
                    int status = 9;
                    if (response.response != null)
                    {
                        switch (response.response.getStatusLine().getStatusCode())
                        {
                            case HttpURLConnection.HTTP_OK:
                            {
                                // The list must be attached before parsing so the end tag handler
                                // can append each JobType to it.
                                internalPrintCapHandler.setTagData(XML_TAG__IPCAP__JOB_TYPES_SUPPORT, jobTypes);

                                deviceContext.parseXMLResponse(response, internalPrintCapHandler, 0);

                                this.jobURL = (String) internalPrintCapHandler.getTagData(XML_TAG__IPCAP__JOB_URL);

                                // Example: a capability document with JobType values A and B gives
                                // [A, B] and status 0; one with no JobType gives status 10.
                                status = jobTypes.isEmpty() ? 10 : 0;

                                break;
                            }
                            default:
                            {
                                //@TODO NEED TO HANDLE THIS MESSAGE BETTER THAN THIS
                                break;
                            }
                        }
                        // Runs after any response, OK or not, before the shared handler is used by
                        // a later request.
                        internalPrintCapHandler.cleanupData();
                        deviceContext.httpConsumeContent();
                    }

                    // The list is returned as obj even when the fetch failed, so callers must
                    // check arg1.
                    msg = Message.obtain(null, requestID_in, status, 0, jobTypes);
                }
                else
                {
                    // Cached path: no network call, and the same 10 or 0 rule as a fresh fetch.
                    final int status = jobTypes.isEmpty() ? 10 : 0;
                    msg = Message.obtain(null, requestID_in, status, 0, jobTypes);
                }

                break;
            }
            case INTERNAL_PRINT_COMMAND_SUBMIT_JOB:
            {
                //to submit a job we will need the jobType types for validation
                if (this.jobTypes == null)
                {
                    // Same fetch as GET_JOB_TYPES, needed here because the requested type is
                    // checked against the list.
                    this.jobTypes = new ArrayList<>();

                    Device.HttpRequestResponsePair response = deviceContext
                            .doHttpGet(this.internalPrintCapURI, null, 0);
                    int status = 9;
                    if (response.response != null)
                    {
                        switch (response.response.getStatusLine().getStatusCode())
                        {
                            case HttpURLConnection.HTTP_OK:
                            {
                                internalPrintCapHandler.setTagData(XML_TAG__IPCAP__JOB_TYPES_SUPPORT, jobTypes);

                                deviceContext.parseXMLResponse(response, internalPrintCapHandler, 0);

                                this.jobURL = (String) internalPrintCapHandler.getTagData(XML_TAG__IPCAP__JOB_URL);

                                status = jobTypes.isEmpty() ? 10 : 0;

                                break;
                            }
                            default:
                            {
                                //@TODO NEED TO HANDLE THIS MESSAGE BETTER THAN THIS
                                break;
                            }
                        }
                        internalPrintCapHandler.cleanupData();
                        deviceContext.httpConsumeContent();
                    }

                    //if jobTypes are not found then we can't print anything
                    if (status != 0)
                    {
                        // Without job types the request ends with the fetch status, 9 or 10, and a
                        // null obj.
                        msg = Message.obtain(null, requestID_in, status, 0, null);
                        break;
                    }
                }
                // Make sure the jobType is valid
                final String inputJobType = (String)requestParams;
                // The type must be one the capability resource listed; an empty, null or unlisted
                // type answers status 3 without contacting the device. Example: with [A, B]
                // cached, "C" gives 3.
                if (!TextUtils.isEmpty(inputJobType) && jobTypes.contains(inputJobType))
                {
                    int status = 9;
                    // The body is an InternalPrintDyn element holding one JobType element with the
                    // requested type.
                    RestXMLWriter xmlWriter = new RestXMLWriter(deviceContext.deviceXMLNSHandler, XML_SCHEMA__IPDYN);
                    xmlWriter.writeStartTag(XML_SCHEMA__IPDYN, XML_TAG__IPDYN__INTERNAL_PRINT_DYN, null);
                    xmlWriter.writeTag(XML_SCHEMA__IPDYN, XML_TAG__IPDYN__JOB_TYPE, null, "%s", inputJobType);
                    xmlWriter.writeEndTag(XML_SCHEMA__IPDYN, XML_TAG__IPDYN__INTERNAL_PRINT_DYN);

                    // Prefers the JobUrl from the capability response and falls back to the
                    // dynamic URI.
                    final String uriToUse = !TextUtils.isEmpty(this.jobURL) ? this.jobURL : this.internalPrintDynURI;
                    Device.HttpRequestResponsePair response = deviceContext
                            .doHttpPost(uriToUse, null,
                                        INTERNAL_PRINT_CONTENT_TYPE,
                                        xmlWriter.getXMLPayload(), 0);
                    if (response.response != null)
                    {
                        switch (response.response.getStatusLine().getStatusCode())
                        {
                            // 202, 201 and 200 all count as a started job, giving status 0; any
                            // other code keeps 9.
                            case HttpURLConnection.HTTP_ACCEPTED:
                            case HttpURLConnection.HTTP_CREATED:
                            case HttpURLConnection.HTTP_OK:
                            {
                                //TODO we should be saving job info here and allow callbacks for job W/R/Fail ...
                                status = 0;
                                break;
                            }
                            default:
                            {
                                //@TODO log Job Status here
                                break;
                            }
                        }
                        deviceContext.httpConsumeContent();
                    }
                    msg = Message.obtain(null, requestID_in, status, 0, null);
                }
                else
                {
                    msg = Message.obtain(null, requestID_in, 3, 0, null);
                }

                break;
            }
            case INTERNAL_PRINT_COMMAND_GET_CURRENT_JOB:
            {
                //dyn uri is in this.internalPrintDynURI
                int status = 9;
                String retString = null;
                // Always fetched fresh; nothing about the current job is cached.
                Device.HttpRequestResponsePair response = deviceContext
                        .doHttpGet(this.internalPrintDynURI, null, 0);
                if (response.response != null)
                {
                    switch (response.response.getStatusLine().getStatusCode())
                    {
                        // A 404 counts as success: the body is not parsed, yet the status is still
                        // 0.
                        case HttpURLConnection.HTTP_NOT_FOUND: //if there is no current job this will be returned
                        case HttpURLConnection.HTTP_OK:
                        {
                            if (response.response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK)
                            {
                                deviceContext.parseXMLResponse(response, internalPrintDynHandler, 0);
                            }
                            retString = (String) internalPrintDynHandler.getTagData(XML_TAG__IPDYN__JOB_TYPE);

                            status = 0;
                            break;
                        }
                        default:
                        {
                            //@TODO NEED TO HANDLE THIS MESSAGE BETTER THAN THIS
                            break;
                        }
                    }
                    internalPrintDynHandler.cleanupData();
                    deviceContext.httpConsumeContent();
                }
                msg = Message.obtain(null, requestID_in, status, 0, retString);

                break;
            }
            // Unknown command codes leave msg null and fall through to the WTF reply below.
            default:
            {
                break;
            }
        }

        if (msg == null)
        {
            // Unknown commands end here with REQUEST_RETURN_CODE__WTF.
            msg = Message.obtain(null, requestID_in, Device.REQUEST_RETURN_CODE__WTF, 0, null);
        }
        return msg;
    }

    /**
     * Each static request method checks the Device first, then queues its command under the
     * synthetic type that processResource registered.
     */
    public static void getSupportedJobTypes(Device deviceContext, int requestID, Device.RequestCallback callback)
    {
        if (LEDMBase.initialRequestCheck(deviceContext, requestID, callback))
        {
            deviceContext.queueRequest(INTERAL_PRINT_RESOURCE_TYPE_FAKE, INTERNAL_PRINT_COMMAND_GET_JOB_TYPES, null, requestID, callback);
        }
    }

    /**
     * jobType travels as requestParams and must match one of the listed job types.
     */
    public static void submitJob(Device deviceContext, int requestID, Device.RequestCallback callback, String jobType)
    {
        if (LEDMBase.initialRequestCheck(deviceContext, requestID, callback))
        {
            deviceContext.queueRequest(INTERAL_PRINT_RESOURCE_TYPE_FAKE, INTERNAL_PRINT_COMMAND_SUBMIT_JOB, jobType, requestID, callback);
        }
    }

    //this may need a return reference to get the job id/ref
    public static void getCurrentJob(Device deviceContext, int requestID, Device.RequestCallback callback)
    {
        if (LEDMBase.initialRequestCheck(deviceContext, requestID, callback))
        {
            deviceContext.queueRequest(INTERAL_PRINT_RESOURCE_TYPE_FAKE, INTERNAL_PRINT_COMMAND_GET_CURRENT_JOB, null, requestID, callback);
        }
    }

    //XML parsers for the two different XML structures for InternalPrint
    private RestXMLTagHandler.XMLEndTagHandler internalPrintCapEndTagHandler = new RestXMLTagHandler.XMLEndTagHandler() {
        // Stores JobUrl as tag data and appends each non-empty JobType to the list under
        // JobTypesSupport; with no list attached, the values are dropped.
        @Override
        public void process(RestXMLTagHandler tagHandler_in, RestXMLParser.XMLTagStack xmlTagStack_in, String uri_in, String localName_in, String data_in)
        {
            if (XML_TAG__IPCAP__JOB_URL.equals(localName_in))
            {
                tagHandler_in.setTagData(XML_TAG__IPCAP__JOB_URL, data_in);
            }
            else if (XML_TAG__IPDYN__JOB_TYPE.equals(localName_in))
            {
                @SuppressWarnings("unchecked") ArrayList<String> dataTagsArray
                         = (ArrayList<String>) tagHandler_in.getTagData(XML_TAG__IPCAP__JOB_TYPES_SUPPORT);

                if (dataTagsArray != null && !TextUtils.isEmpty(data_in))
                {
                    dataTagsArray.add(data_in);
                }
            }
        }
    };

    private RestXMLTagHandler.XMLEndTagHandler internalPrintDynEndTagHandler = new RestXMLTagHandler.XMLEndTagHandler() {
        // Each JobType end tag overwrites the stored value, so the last one in the document wins.
        @Override
        public void process(RestXMLTagHandler tagHandler_in, RestXMLParser.XMLTagStack xmlTagStack_in, String uri_in, String localName_in, String data_in)
        {
            if (XML_TAG__IPDYN__JOB_TYPE.equals(localName_in))
            {
                tagHandler_in.setTagData(XML_TAG__IPDYN__JOB_TYPE, data_in);
            }
        }
    };

}
