package com.hp.sdd.nerdcomm.devcom2;

import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;

class LEDMBase
{

    //init return codes
    static final int INIT_OK = 0;
    static final int INIT_ERROR = -1;
    static final int INIT_ALREADY_INITIALIZED = 1;
    static final int INIT_NOT_DONE = 99;
    static final int INIT_SHUTDOWN = 100;

    /**
     * Copied once when LEDMBase is initialized, so later changes to Device.mIsDebuggableS are not
     * seen here.
     */
    static boolean mIsDebuggableS = Device.mIsDebuggableS;

    private int initialized = INIT_NOT_DONE;
    protected Device deviceContext = null;

    //this is always ok to set here. Actual use is up to the subclasses
    protected boolean mIsDebuggable = true;

    void shutdown()
    {
        initialized = INIT_SHUTDOWN;
    }

    String[] getSupportedResources()
    {
        return new String[0];
    }

    String[] getEventNotifiers()
    {
        return new String[0];
    }

    int init(Device deviceContext)
    {
        int result = INIT_ERROR;

        if (deviceContext != null)
        {
            // Taken before the state check, so even a rejected or repeated init updates the flag.
            mIsDebuggable = deviceContext.mIsDebuggable;
        }

        //logic is to init, retry a failed init with a non-null deviceContext, or fail attempting to init twice
        //shutdown is handled like an error condition
        switch (initialized)
        {
            case INIT_ERROR:
            {
                if (deviceContext == null)
                {
                    result = initialized;
                    break;
                }
                // a failed init is retried with the given deviceContext
            }
            case INIT_NOT_DONE:
            {
                this.deviceContext = deviceContext;

                if (this.deviceContext != null)
                {
                    result = INIT_OK;
                }
                this.initialized = result;

                break;
            }
            // With a different deviceContext the result stays INIT_ERROR and the current context
            // is kept.
            case INIT_OK:
            {
                if (this.deviceContext == deviceContext)
                {
                    result = INIT_ALREADY_INITIALIZED;
                }
                break;
            }
            // After shutdown every init returns INIT_SHUTDOWN; init never leaves this state.
            default:
            {
                result = initialized;
                break;
            }
        }

        return result;
    }

    final boolean isInitialized()
    {
        return (initialized == INIT_OK);
    }

    int processResource(final String resourceTypeName_in, final String resourcePath_in,
                        final ManifestParser manifestParser_in, Bundle savedInstanceState)
    {
        return Device.LEDM_HANDLER_PROCESS_RESULT__FAILED;
    }

    void postDiscoveryProcessing()
    {
        //this method allows the LEDM module to process any hooks that need to be available once discovery is complete
        //default is to do nothing
    }

    Message processRequest(int command_in, final Object inputParam, int requestID_in)
    {
        return Message.obtain(null, requestID_in, 8, 0, null);
    }

    void debug()
    {
        //TODO some sort of debug Message
    }

    void notifyEvent(final String event_in)
    {
        //event_in is the event that is coming at the address of the supported events
        //if you register for the event then you may need to use the data here for maps or what not
    }

    //SHOULD THIS ONLY WORK FOR THE ALERTS THAT THIS MODULE IS REPORTING TO ????
    int acknowledgeAlerts(final ArrayList<ProductStatus.StatusAlertInfo> alertsList)
    {
        return 2;
    }

    Bundle saveInstanceState()
    {
        return null;
    }

    @Override
    public boolean equals(final Object o)
    {
        // Only the supported resources are compared
        if (o != null && o instanceof LEDMBase)
        {
            LEDMBase that = (LEDMBase)o;
            // Instances whose supported-resource arrays match are equal even across different
            // subclasses.
            return Arrays.equals(this.getSupportedResources(), that.getSupportedResources());
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // Only the supported resources are hashed
        return Arrays.hashCode(getSupportedResources());
    }

    protected static boolean initialRequestCheck(final Device deviceContext, int requestID_in, Device.RequestCallback callback_in)
    {
        boolean doRequest = false;

        if (deviceContext != null)
        {
            //nothing to do but allow the request to continue on
            doRequest = true;
        }
        else
        {
            //no Device was given so the request is reported as a bad parameter
            if (callback_in != null)
            {
                // The callback gets a null Device and status 3. When this returns false, the
                // request has already been answered.
                callback_in.requestResult(deviceContext, Message.obtain(null, requestID_in, 3, 0, null));
            }
        }

        return doRequest;
    }

}
