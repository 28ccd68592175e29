/*
 * Tracks whether a device exposes a job list. processResource takes the JobList URI from a saved
 * Bundle or from the jobs manifest, and the single HAS_JOB_LIST command reports whether one is
 * known without any network call. hasJobList queues that command under the manifest resource type
 * itself. saveInstanceState carries the URI, so a restored instance skips parsing the manifest.
 */
package com.hp.sdd.nerdcomm.devcom2;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

public final class Jobs extends LEDMBase
{

    private static final String JOBS_RESOURCE_TYPE_MANIFEST = "ledm:hpLedmJobsManifest";
    private static final String JOB_LIST_RESOURCE_TYPE = "JobList";
    private static final String TAG = "Jobs";
    /**
     * Empty until set; HAS_JOB_LIST treats empty as no job list.
     */
    private String jobListURI = "";

    //for saved instance bundle
    private static final String BUNDLE_KEY__JOB_LIST_URI = "jobListURI";

    private static final int JOBS_COMMAND_HAS_JOB_LIST = 0;


    Jobs()
    {
        //nothing to do in ctor
    }

    @Override String[] getSupportedResources()
    {
        return new String[] { JOBS_RESOURCE_TYPE_MANIFEST };
    }

    @Override String[] getEventNotifiers()
    {
        // Registers for JobEvent notifications, though notifyEvent here does nothing with them.
        return new String[] {"JobEvent"};
    }

    @Override int init(Device deviceContext)
    {
        return super.init(deviceContext);
    }

    @Override Bundle saveInstanceState()
    {
        final Bundle saveState = new Bundle();

        saveState.putString(BUNDLE_KEY__JOB_LIST_URI, jobListURI);

        return saveState;
    }

    @Override void notifyEvent(final String event_in)
    {
    }

    @Override int processResource(final String resourceTypeName_in, final String resourcePath_in,
                                final ManifestParser manifestParser_in,
                                Bundle savedInstanceState)
    {

        boolean result = false;

        if (JOBS_RESOURCE_TYPE_MANIFEST.equals(resourceTypeName_in))
        {
            if (savedInstanceState != null)
            {
                // A saved Bundle wins outright: the manifest is not parsed even if the saved URI
                // is empty or missing.
                jobListURI = savedInstanceState.getString(BUNDLE_KEY__JOB_LIST_URI);
            }
            else if (manifestParser_in != null)
            {
                manifestParser_in.parseManifest(resourcePath_in, new ManifestParser.ManifestResourceCallback() {

                    @Override public void resourceNode(final boolean element_in,
                                                       final String resourceType_in,
                                                       final String resourceRelativeUri_in,
                                                       final String resourceFullUri_in)
                    {
                        // only the first JobList resource is taken
                        if (TextUtils.isEmpty(jobListURI) && resourceType_in != null
                                && JOB_LIST_RESOURCE_TYPE.equals(resourceType_in))
                        {
                            jobListURI = resourceFullUri_in;
                        }
                    }
                });
            }

            // Success needs only a non-null URI; an empty one still returns 0, but HAS_JOB_LIST
            // then reports false.
            result = jobListURI != null;

        }
        return result ? 0 : Device.LEDM_HANDLER_PROCESS_RESULT__FAILED;
    }

    @Override void debug()
    {
        if (mIsDebuggable)
        {
            deviceContext.log(3, TAG, String.format("\tJobList URI: %s", this.jobListURI));
        }
    }

    /**
     * The only known command is HAS_JOB_LIST; any other code gets the WTF reply with a null
     * payload.
     */
    @Override Message processRequest(int command_in, final Object inputParam, int requestID_in)
    {
        Message msg = null;

        switch (command_in)
        {
            case JOBS_COMMAND_HAS_JOB_LIST:
            {
                // Answers 0 at once without contacting the device; the payload tells whether a JobList URI is known.
                msg = Message.obtain(null, requestID_in, 0, 0, !TextUtils.isEmpty(jobListURI));
                break;
            }
            default:
            {
                break;
            }
        }

        if (msg == null)
        {
            msg = Message.obtain(null, requestID_in, Device.REQUEST_RETURN_CODE__WTF, 0, null);
        }
        return msg;
    }

    public static void hasJobList(Device deviceContext_in, int requestID_in, Device.RequestCallback callback_in) {
        if (LEDMBase.initialRequestCheck(deviceContext_in, requestID_in, callback_in)) {
            // Queued under the manifest type, since this handler registers no synthetic type of
            // its own.
            deviceContext_in.queueRequest(JOBS_RESOURCE_TYPE_MANIFEST, JOBS_COMMAND_HAS_JOB_LIST, null, requestID_in, callback_in);
        }
    }

}
