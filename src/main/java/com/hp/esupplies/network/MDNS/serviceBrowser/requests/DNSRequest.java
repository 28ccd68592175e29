package com.hp.esupplies.network.MDNS.serviceBrowser.requests;

import com.hp.esupplies.network.MDNS.IDatagramChannel;
import com.hp.esupplies.network.MDNS.packets.DNSMessage;
import com.hp.esupplies.network.MDNS.types.MDNSConstants;
import com.hp.esupplies.tools.PlatformHelper;

import java.io.IOException;

/**
 * A query the sender repeats until it is completed, removed or expired. Sends follow RFC 6762
 * section 5.2: the first at once, the next one second later, then at doubling intervals up to
 * the request's longest interval. Times are PlatformHelper.currentTime() milliseconds. Only the
 * sender thread sends; suspending and resuming also happen there, except before scheduling.
 */
public abstract class DNSRequest {

    /** the first interval between two sends */
    private static final long kFIRST_INTERVAL = 1000L;

    private final String fId;
    private final String fServiceName;
    private final long fExpirationTime;
    private final long fMaxInterval;
    private long fTimeToProcess;
    private long fInterval = kFIRST_INTERVAL;
    private boolean fSuspended = false;

    /**
     * @param anId          unique id; a request scheduled under an id replaces the earlier one
     * @param aServiceName  the name the managers report on expiry, or null
     * @param aTimeout      milliseconds until the request expires; 0 or less never expires
     * @param aMaxInterval  the longest wait between two sends
     */
    protected DNSRequest(String anId, String aServiceName, long aTimeout, long aMaxInterval) {
        final long theCurrentTime = PlatformHelper.currentTime();
        fId = anId;
        fServiceName = aServiceName;
        fExpirationTime = (aTimeout > 0) ? theCurrentTime + aTimeout : Long.MAX_VALUE;
        fMaxInterval = aMaxInterval;
        fTimeToProcess = theCurrentTime;
    }

    public final String getId() {
        return fId;
    }

    public final String getServiceName() {
        return fServiceName;
    }

    public final boolean isSuspended() {
        return fSuspended;
    }

    /**
     * Resuming a suspended request starts its sends over: the next is due at once.
     */
    public final void setSuspended(boolean isSuspended) {
        if (fSuspended && !isSuspended) {
            fTimeToProcess = PlatformHelper.currentTime();
            fInterval = kFIRST_INTERVAL;
        }
        fSuspended = isSuspended;
    }

    public final boolean isExpired(long aCurrentTime) {
        return aCurrentTime >= fExpirationTime;
    }

    /** When the next send is due. */
    public final long getTimeToProcess() {
        return fTimeToProcess;
    }

    /**
     * Sends the request's questions as one multicast query and sets the next send time.
     */
    public final void send(IDatagramChannel aChannel, long aCurrentTime) throws IOException {
        final DNSMessage theMessage = new DNSMessage(MDNSConstants.kFLAGS_QUERY, 0);
        addQuestions(theMessage);
        aChannel.send(theMessage.getData());
        fTimeToProcess = aCurrentTime + fInterval;
        fInterval = Math.min(fInterval * 2, fMaxInterval);
    }

    protected abstract void addQuestions(DNSMessage aMessage);

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + fId + (fSuspended ? " suspended" : "") + "}";
    }
}
