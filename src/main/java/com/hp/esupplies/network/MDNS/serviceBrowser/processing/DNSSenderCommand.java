/*
 * Each factory pairs one Action with its data and returns null rather than a command when given
 * null, so whoever queues one must check for null first. The data's type follows from the action:
 * a DNSRequest for kSCHEDULE_REQUEST, a list of DNSRequest for kSCHEDULE_MULTIPLE_REQUESTS, a list
 * of id strings for kREMOVE_MULTIPLE_REQUESTS and a single id string for the other three, so a
 * reader of getData casts by getAction.
 */
package com.hp.esupplies.network.MDNS.serviceBrowser.processing;

import com.hp.esupplies.network.MDNS.serviceBrowser.requests.DNSRequest;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A command queued for the sender thread: an action and its data, a DNSRequest, a collection of
 * them, a request id, or a collection of ids. Collections are copied, so the caller may reuse its
 * own.
 */
final class DNSSenderCommand {

    enum Action {
        kSCHEDULE_REQUEST,
        kSCHEDULE_MULTIPLE_REQUESTS,
        kREMOVE_REQUEST,
        kREMOVE_MULTIPLE_REQUESTS,
        kSUSPEND_REQUEST,
        kRESUME_REQUEST
    }

    private final Action fAction;
    private final Object fData;

    private DNSSenderCommand(Action anAction, Object aData) {
        fAction = anAction;
        fData = aData;
    }

    static DNSSenderCommand scheduleRequestCommand(DNSRequest aRequest) {
        return (aRequest != null) ? new DNSSenderCommand(Action.kSCHEDULE_REQUEST, aRequest) : null;
    }

    /**
     * An empty collection still gives a command holding an empty list; only null gives null.
     */
    static DNSSenderCommand scheduleMultipleRequestsCommand(Collection<? extends DNSRequest> aRequests) {
        return (aRequests != null) ?
            new DNSSenderCommand(Action.kSCHEDULE_MULTIPLE_REQUESTS, new ArrayList<DNSRequest>(aRequests)) : null;
    }

    static DNSSenderCommand removeRequestCommand(String aRequestId) {
        return (aRequestId != null) ? new DNSSenderCommand(Action.kREMOVE_REQUEST, aRequestId) : null;
    }

    static DNSSenderCommand removeMultipleRequestsCommand(Collection<? extends String> aRequestIds) {
        return (aRequestIds != null) ?
            new DNSSenderCommand(Action.kREMOVE_MULTIPLE_REQUESTS, new ArrayList<String>(aRequestIds)) : null;
    }

    static DNSSenderCommand suspendRequestCommand(String aRequestId) {
        return (aRequestId != null) ? new DNSSenderCommand(Action.kSUSPEND_REQUEST, aRequestId) : null;
    }

    static DNSSenderCommand resumeRequestCommand(String aRequestId) {
        return (aRequestId != null) ? new DNSSenderCommand(Action.kRESUME_REQUEST, aRequestId) : null;
    }

    Action getAction() {
        return fAction;
    }

    Object getData() {
        return fData;
    }

    @Override
    public String toString() {
        // The data's own toString follows the action, e.g. DNSSenderCommand{kSCHEDULE_REQUEST
        // MDNSBrowseServicesRequest{Services}} for the browse request.
        return "DNSSenderCommand{" + fAction + " " + fData + "}";
    }
}
