/*
 * Tracks printer services discovered by mDNS, from the first time a name appears until the service
 * is resolved or lost. A name first seen in a packet is staged in fCurrentPacketServices. At the
 * end of the packet it moves to fResolvedServices if both SRV and TXT data are present; otherwise
 * it is parked in fPendingServices while resolve requests for the missing records go out through
 * DNSSender. processAnswers handles each incoming packet in a fixed order: complete the answered
 * requests, dispatch the records by type, purge stale pending entries, then promote or park the
 * staged names. updateExistingServices refreshes stale SRV data and, on a later call, reports as
 * lost the services that did not answer, using a browse listener for found/lost events and
 * one-shot per-name update listeners.
 */
package com.hp.esupplies.network.MDNS.serviceBrowser.processing;

import com.hp.esupplies.network.MDNS.packets.DNSRecord;
import com.hp.esupplies.network.MDNS.serviceBrowser.IMDNSServiceBrowseListener;
import com.hp.esupplies.network.MDNS.serviceBrowser.IMDNSServiceUpdateListener;
import com.hp.esupplies.network.MDNS.serviceBrowser.INetworkService;
import com.hp.esupplies.network.MDNS.serviceBrowser.requests.DNSRequest;
import com.hp.esupplies.network.MDNS.serviceBrowser.requests.MDNSBrowseServicesRequest;
import com.hp.esupplies.network.MDNS.serviceBrowser.requests.MDNSSRVRecordResolveRequest;
import com.hp.esupplies.network.MDNS.serviceBrowser.requests.MDNSTXTRecordResolveRequest;
import com.hp.esupplies.network.MDNS.types.MDNSRecordType;
import com.hp.esupplies.tools.PlatformHelper;
import com.hp.esupplies.tools.debugSupport.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

public class MDNSServicesManager {
    /**
     * Timeout for every resolve request this class builds itself.
     */
    private static final long kRESOLVE_TIMEOUT              = 10000L;
    /**
     * A resolved service whose SRV record is older than this gets a re-resolve request.
     */
    private static final long kSERVICE_UPDATE_TIMEOUT       = 20000L;
    /**
     * Minimum gap between two refresh or expiry-check steps in updateExistingServices.
     */
    private static final long kEXPIRATION_UPDATE_TIMEOUT   = 15000L;
    /**
     * Full instance name to a service. Only services whose SRV and TXT have both been seen are
     * added here, apart from the initial services.
     */
    private final Map<String, MDNSService>                                        fResolvedServices            =
        new HashMap<>();
    /**
     * Services still missing SRV or TXT. Entries are purged 12 s after the service's creation
     * time.
     */
    private final Map<String, MDNSService>                                        fPendingServices             =
        new HashMap<>();
    /**
     * Names staged while one packet is processed. processCurrentPacketServices clears this map at
     * the end of processAnswers.
     */
    private final Map<String, MDNSService>                                        fCurrentPacketServices       =
        new HashMap<>();
    private final AtomicReference<IMDNSServiceBrowseListener>                     fBrowseListener              =
        new AtomicReference<>(null);
    /**
     * Zero until the first updateExistingServices call; after that, the time of the last refresh
     * or check step.
     */
    private long                                                                   fUpdateTimeout               = 0L;
    /**
     * Names whose SRV was re-requested by updateResolvedServices. checkForExpiration consumes and
     * clears this set.
     */
    private final Set<String>                                                     fUpdatingServices            =
        new HashSet<>();
    /**
     * At most one listener per service name; registering again for a name replaces the earlier
     * listener.
     */
    private final ConcurrentMap<String, IMDNSServiceUpdateListener> fUpdateListeners             =
        new ConcurrentHashMap<>();
    private final DNSSender fSender;

    public MDNSServicesManager(DNSSender aSender,
                               Collection<? extends INetworkService> anInitialServices) {
        fSender = aSender;
        if (null != anInitialServices) {
            for (INetworkService theService : anInitialServices) {
                // Only MDNSService instances are kept; other INetworkService implementations are
                // ignored.
                if (theService instanceof MDNSService) {
                    fResolvedServices.put(theService.getName(), (MDNSService) theService);
                }
            }
        }
        MDNSBrowseServicesRequest theBrowseRequest = new MDNSBrowseServicesRequest();
        theBrowseRequest.setSuspended(true);
        fSender.scheduleRequest(theBrowseRequest);
    }

    public void setServiceBrowseListener(
        IMDNSServiceBrowseListener aListener) {
        fBrowseListener.set(aListener);
    }

    /**
     * Does nothing if the listener is null or the name array is null or empty. Each name gets one
     * SRV and one TXT resolve request with the caller's timeout.
     */
    public void scheduleUpdateServices(String[] aServiceNames,
                                       IMDNSServiceUpdateListener aListener, long aTimeout) {
        if ((null != aListener) && (null != aServiceNames) && (0 <
                                                               aServiceNames.length)) {
            Map<String, IMDNSServiceUpdateListener> theListeners = new HashMap<>();
            List<DNSRequest> theRequests = new LinkedList<>();
            for (String theService : aServiceNames) {
                theListeners.put(theService, aListener);
                theRequests.add(new MDNSSRVRecordResolveRequest(theService, aTimeout));
                theRequests.add(new MDNSTXTRecordResolveRequest(theService, aTimeout));
            }
            fSender.scheduleMultipleRequests(theRequests);
            // Listeners are registered only after the requests are handed to the sender. This
            // replaces any listener already waiting on the same names.
            fUpdateListeners.putAll(theListeners);
        }
    }

    /**
     * With a listener, the entry is removed only if it is still that listener
     * (ConcurrentMap.remove(key, value)). With null, whatever is registered for the name is
     * removed.
     */
    public void removeUpdateListener(String aServiceName,
                                     IMDNSServiceUpdateListener aListener) {
        if (null != aServiceName) {
            if (null != aListener) {
                fUpdateListeners.remove(aServiceName, aListener);
            } else {
                fUpdateListeners.remove(aServiceName);
            }
        }
    }

    public final void processAnswers(
        Collection<? extends DNSRecord> anAnswers) {
        // One timestamp for the whole packet, so every record parsed from it shares the same
        // creation and expiry base.
        long theCurrentTime = PlatformHelper.currentTime();
        // Marks the SRV/TXT requests answered by this packet as complete before any record is
        // processed.
        completeRequests(anAnswers);
        IMDNSServiceBrowseListener theListener = fBrowseListener.get();
        if (null != theListener) {
            theListener.MDNSAnswerDidStart();
        }
        for (DNSRecord theAnswer : anAnswers) {
            if (null != theAnswer) {
                // Errors are swallowed per record, so one bad record does not stop the rest.
                // Examples are a failed cast of the record data or a null record type in the
                // switch.
                try {
                    MDNSRecordType theType = theAnswer.getRecordType();
                    switch (theType) {
                        case TYPE_SRV:
                            processSRVRecord(theAnswer, theCurrentTime);
                            break;
                        case TYPE_TXT:
                            processTXTRecord(theAnswer, theCurrentTime);
                            break;
                        case TYPE_PTR:
                            processPTRRecord(theAnswer, theCurrentTime);
                            break;
                        default:
                            break;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        // Runs before the staged names are parked, so a service parked in this packet survives at
        // least until the next one.
        cleanupPendingServices(theCurrentTime);
        processCurrentPacketServices();
        if (null != theListener) {
            theListener.MDNSAnswerDidFinish();
        }
    }

    /**
     * The first call only stores the time. Example: first call at 100,000 ms; a call at 116,000 ms
     * (more than 15,000 later) with nothing queued sends refreshes; a call at 132,000 ms then
     * checks those services for expiry.
     */
    public void updateExistingServices() {
        long theCurrentTime = PlatformHelper.currentTime();
        IMDNSServiceBrowseListener theListener = fBrowseListener.get();
        if (0 == fUpdateTimeout) {
            fUpdateTimeout = theCurrentTime;
        } else if ((theCurrentTime - fUpdateTimeout) > kEXPIRATION_UPDATE_TIMEOUT) {
            if (!fUpdatingServices.isEmpty()) {
                Logger.trace("MDNS - checking expiration");
                checkForExpiration(theListener);
            } else {
                Logger.trace("MDNS - updating services for expiration");
                updateResolvedServices(theCurrentTime);
            }
            fUpdateTimeout = theCurrentTime;
        }
    }

    /**
     * SRV and TXT requests for one name share a single listener, so the first expiry consumes it
     * and the second finds none.
     */
    public final void processRequestExpiration(DNSRequest aRequest) {
        String theServiceName = aRequest.getServiceName();
        if (null != theServiceName) {
            Logger.traceFormat("MDNS - Request expired: %s", aRequest.getId());
            IMDNSServiceUpdateListener theListener = fUpdateListeners.remove(theServiceName);
            if (null != theListener) {
                theListener.MDNSServiceUpdateTimeoutDidExpire(theServiceName);
            }
        }
    }

    private void updateResolvedServices(long aCurrentTime) {
        Logger.traceFormat("MDNS - updating services for expiration %d", fResolvedServices
                .size());
        // Example: at 200,000 ms the threshold is 180,000 ms, so an SRV created at 170,000 ms is
        // refreshed. A service with no SRV at all is refreshed too.
        long theTime = (aCurrentTime - kSERVICE_UPDATE_TIMEOUT);
        List<DNSRequest> theRequests = new LinkedList<>();
        for (Map.Entry<String, MDNSService> theEntry : fResolvedServices
                .entrySet()) {
            MDNSService theService = theEntry.getValue();
            String theName = theEntry.getKey();
            INetworkService.IServiceInfo theServiceInfo = theService.getServiceInfo();
            if (null == theServiceInfo || (theServiceInfo.getCreationTime() < theTime)) {
                theRequests.add(new MDNSSRVRecordResolveRequest(theName,
                                                                kRESOLVE_TIMEOUT));
                fUpdatingServices.add(theName);
            }
        }
        if (!theRequests.isEmpty()) {
            fSender.scheduleMultipleRequests(theRequests);
        }
    }

    private void checkForExpiration(
        IMDNSServiceBrowseListener aListener) {
        if (fUpdatingServices.isEmpty()) {
            Logger.trace("MDNS - no services to check expiration");
        } else {
            // fUpdateTimeout still holds the time of the refresh step that queued these names,
            // because updateExistingServices updates it only after this call. An SRV parsed after
            // that time counts as refreshed.
            long theTime = fUpdateTimeout;
            List<INetworkService> theExpiredServices = new LinkedList<>();
            MDNSService theService;
            INetworkService.IServiceInfo theServiceInfo;
            for (String theName : fUpdatingServices) {
                theService = fResolvedServices.get(theName);
                if (null == theService) {
                    Logger.traceFormat("MDNS - no service for expiration %s", theName);
                } else {
                    theServiceInfo = theService.getServiceInfo();
                    // A service whose SRV record was not refreshed since the last check is lost
                    if ((null != theServiceInfo) && (theServiceInfo.
                            getCreationTime() >= theTime)) {
                        continue;
                    }
                    theExpiredServices.add(theService);
                    // The loop iterates fUpdatingServices, so removing the entry from
                    // fResolvedServices does not disturb it.
                    fResolvedServices.remove(theName);
                    Logger.traceFormat("MDNS - service expiration: %s", theName);
                }
            }
            // Cleared for every queued name, including names no longer resolved, so the next step
            // starts a fresh refresh round.
            fUpdatingServices.clear();
            if (!theExpiredServices.isEmpty() && (null != aListener)) {
                aListener.MDNSServicesDidLost(theExpiredServices);
            }
        }
    }

    /**
     * A staged service with both records becomes resolved and is reported as found. Otherwise only
     * its missing records are requested, and the service replaces any pending entry under its
     * name.
     */
    private void processCurrentPacketServices() {
        LinkedList<DNSRequest> theResolveRequests = new LinkedList<>();
        for (Map.Entry<String, MDNSService> theEntry : fCurrentPacketServices
                .entrySet()) {
            MDNSService theService = theEntry.getValue();
            String theName = theEntry.getKey();
            boolean theSRVResolvedFlag = (null != theService.getServiceInfo());
            boolean theTXTResolvedFlag = (null != theService.getDiscoveryInfo());
            if (theSRVResolvedFlag && theTXTResolvedFlag) {
                fResolvedServices.put(theName, theService);
                notifyServiceAdded(theService);
            } else {
                if (!theSRVResolvedFlag) {
                    theResolveRequests.add(new MDNSSRVRecordResolveRequest(theName,
                                                                           kRESOLVE_TIMEOUT));
                }
                if (!theTXTResolvedFlag) {
                    theResolveRequests.add(new MDNSTXTRecordResolveRequest(theName,
                                                                           kRESOLVE_TIMEOUT));
                }
                fPendingServices.put(theName, theService);
            }
        }
        fCurrentPacketServices.clear();
        if (!theResolveRequests.isEmpty()) {
            fSender.scheduleMultipleRequests(theResolveRequests);
        }
    }

    /**
     * Request ids are built from the record name and the record type. PTR and other types complete
     * nothing, and the set merges duplicate answers.
     */
    private void completeRequests(Collection<? extends DNSRecord> aRecords) {
        Set<String> theCompleteRequests = new HashSet<>();
        for (DNSRecord theRecord : aRecords) {
            String theName = (null != theRecord) ? theRecord.getName() : null;
            if (null != theName) {
                MDNSRecordType theType = theRecord.getRecordType();
                if (MDNSRecordType.TYPE_SRV == theType) {
                    theCompleteRequests.add(MDNSSRVRecordResolveRequest.getRequestId(
                        theName));
                } else if (MDNSRecordType.TYPE_TXT == theType) {
                    theCompleteRequests.add(MDNSTXTRecordResolveRequest.getRequestId(
                        theName));
                }
            }
        }
        if (!theCompleteRequests.isEmpty()) {
            fSender.completeMultipleRequests(theCompleteRequests);
        }
    }

    /**
     * A pending service is promoted only when its TXT data is already present; it then fires both
     * found and the one-shot update listener. A resolved service fires only the update listener.
     * An unknown name is staged for this packet.
     */
    private void processSRVRecord(DNSRecord aRecord, long aCurrentTime) {
        String theServiceName = (null != aRecord) ? aRecord.getName() : null;
        if (isServiceNameCorrect(theServiceName)) {
            MDNSService theService = fPendingServices.get(theServiceName);
            if (null != theService) {
                if (theService.updateSRVRecord(aRecord, aCurrentTime) &&
                    (null != theService.getDiscoveryInfo())) {
                    fResolvedServices.put(theServiceName, theService);
                    fPendingServices.remove(theServiceName);
                    notifyServiceAdded(theService);
                    notifyServiceUpdated(theService);
                }
            } else {
                MDNSService theResolvedService = fResolvedServices.get(theServiceName);
                if (null != theResolvedService) {
                    if (theResolvedService.updateSRVRecord(aRecord, aCurrentTime)) {
                        notifyServiceUpdated(theResolvedService);
                    }
                } else {
                    MDNSService theCurrentPacketService = fCurrentPacketServices.get(
                        theServiceName);
                    if (null == theCurrentPacketService) {
                        // The name already passed isServiceNameCorrect, so its suffix is one of
                        // the two known types and the constructor can derive the type without
                        // throwing.
                        theCurrentPacketService = new MDNSService(theServiceName, null, aCurrentTime);
                        fCurrentPacketServices.put(theServiceName, theCurrentPacketService);
                    }
                    theCurrentPacketService.updateSRVRecord(aRecord, aCurrentTime);
                }
            }
        }
    }

    private void processTXTRecord(DNSRecord aRecord, long aCurrentTime) {
        String theServiceName = (null != aRecord) ? aRecord.getName() : null;
        if (isServiceNameCorrect(theServiceName)) {
            MDNSService theService = fPendingServices.get(theServiceName);
            if (null != theService) {
                // Mirrors the SRV path: promotion requires SRV data to be present already.
                if (theService.updateTXTRecord(aRecord, aCurrentTime) &&
                    (null != theService.getServiceInfo())) {
                    fResolvedServices.put(theServiceName, theService);
                    fPendingServices.remove(theServiceName);
                    notifyServiceAdded(theService);
                    notifyServiceUpdated(theService);
                }
            } else {
                MDNSService theResolvedService = fResolvedServices.get(theServiceName);
                if (null != theResolvedService) {
                    if (theResolvedService.updateTXTRecord(aRecord, aCurrentTime)) {
                        INetworkService.IServiceInfo theSRV = theResolvedService.getServiceInfo();
                        // The update listener fires only while the SRV is unexpired. Example: an
                        // SRV at 0 ms with TTL 120 s expires at 120,000 ms, so a TXT record
                        // arriving at 130,000 ms updates the data silently.
                        if ((null != theSRV) && (theSRV.getExpirationTime() >=
                                                 aCurrentTime)) {
                            notifyServiceUpdated(theResolvedService);
                        }
                    }
                    Logger.traceFormat("MDNS - TXT record updated for %s (2)", theServiceName);
                    theResolvedService.updateTXTRecord(aRecord, aCurrentTime);
                } else {
                    MDNSService theCurrentPacketService = fCurrentPacketServices.get(
                        theServiceName);
                    if (null == theCurrentPacketService) {
                        theCurrentPacketService = new MDNSService(theServiceName, null, aCurrentTime);
                        fCurrentPacketServices.put(theServiceName, theCurrentPacketService);
                    }
                    theCurrentPacketService.updateTXTRecord(aRecord, aCurrentTime);
                }
            }
        }
    }

    /**
     * For PTR records the record name is the service type and the data is the instance name. A
     * service is staged only if the type matches exactly and the name is not already pending,
     * resolved or staged.
     */
    private void processPTRRecord(DNSRecord aRecord, long aCurrentTime) {
        String theServiceName = null;
        DNSRecord.IRecordData theData = (null != aRecord) ? aRecord.getData() : null;
        if (null != theData) {
            theServiceName = (String)theData.getData();
        }
        if (isServiceNameCorrect(theServiceName)) {
            String theType = aRecord.getName();
            if (isServiceTypeCorrect(theType) && !fPendingServices.containsKey(
                theServiceName) && !fResolvedServices.containsKey(theServiceName) &&
                !fCurrentPacketServices.containsKey(theServiceName)) {
                fCurrentPacketServices.put(theServiceName, new MDNSService(theServiceName, aRecord.getName(), aCurrentTime));
            }
        }
    }

    /**
     * Age is counted from the service's creation, not its last update. Example: created at 50,000
     * ms and checked at 62,001 ms gives 12,001, which is more than 12,000, so the entry is
     * removed.
     */
    private void cleanupPendingServices(long aCurrentTime) {
        long theLiveTime = 12000L;
        Iterator<Map.Entry<String, MDNSService>> theIterator =
            fPendingServices.entrySet().iterator();
        while (theIterator.hasNext()) {
            Map.Entry<String, MDNSService> theEntry = theIterator.next();
            if ((aCurrentTime - theEntry.getValue().getCreationTime()) > theLiveTime) {
                theIterator.remove();
            }
        }
    }

    private void notifyServiceAdded(MDNSService aService) {
        IMDNSServiceBrowseListener theListener = fBrowseListener.get();
        if (null != theListener) {
            theListener.MDNSServiceDidFound(aService);
        }
    }

    /**
     * The update listener is removed as it fires, so each scheduleUpdateServices call gets at most
     * one callback per name.
     */
    private void notifyServiceUpdated(MDNSService aService) {
        String theName = (null != aService) ? aService.getName() : null;
        if (null != theName) {
            IMDNSServiceUpdateListener theListener = fUpdateListeners.remove(
                theName);
            if (null != theListener) {
                theListener.MDNSServiceDidUpdate(aService);
            }
        }
    }

    /**
     * Instance names are accepted by suffix, while isServiceTypeCorrect below requires an exact
     * match with the type.
     */
    private boolean isServiceNameCorrect(String aServiceName) {
        return ((null != aServiceName) && (aServiceName.endsWith(
            "_ipp._tcp.local.") || aServiceName.endsWith("_pdl-datastream._tcp.local.")));
    }

    private boolean isServiceTypeCorrect(String aServiceType) {
        return ((null != aServiceType) && (aServiceType.equals(
            "_ipp._tcp.local.") || aServiceType.equals("_pdl-datastream._tcp.local.")));
    }
}
