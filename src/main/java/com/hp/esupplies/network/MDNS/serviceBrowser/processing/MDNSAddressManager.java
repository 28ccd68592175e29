/*
 * Resolves host names to IPv4 and IPv6 addresses from mDNS answers. sheduleResolveAddress keeps
 * one listener per host, with a later call replacing the earlier one, and schedules a resolve
 * request on the sender. processAnswers is fed every received batch: it records A and AAAA
 * addresses by host, completes the matching requests and notifies the listeners for hosts named in
 * that batch. processRequestExpiration reports a timeout instead. Each listener is removed from
 * the concurrent map before it is called, so a registration gets either a result or a timeout, not
 * both.
 */
package com.hp.esupplies.network.MDNS.serviceBrowser.processing;

import com.hp.esupplies.network.MDNS.packets.DNSRecord;
import com.hp.esupplies.network.MDNS.serviceBrowser.IMDNSAddressResolveListener;
import com.hp.esupplies.network.MDNS.serviceBrowser.requests.DNSRequest;
import com.hp.esupplies.network.MDNS.serviceBrowser.requests.MDNSHostAddressResolveRequest;
import com.hp.esupplies.network.MDNS.types.MDNSRecordType;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MDNSAddressManager {
    //private data
    private final Map<String, InetAddress> fIPV4Addresses = 
    		new HashMap<String, InetAddress>();
    private final Map<String, InetAddress> fIPV6Addresses = 
    		new HashMap<String, InetAddress>();
    /**
     * Hosts named in the current batch only; cleared at the end of processAnswers.
     */
    private final Set<String> fHosts = new HashSet<String>();
    private final ConcurrentMap<String, IMDNSAddressResolveListener> fListeners = 
        new ConcurrentHashMap<String, IMDNSAddressResolveListener>();
    private final DNSSender fSender;

    public MDNSAddressManager(DNSSender aSender) {
        fSender = aSender;
    }
    //public operations
    /**
     * Shedules hosts address resolve.
     * 
     * @param aHostName Host name of interest.
     * @param aListener Listener.
     * @param aTimeout Timeout.
     */
    public void sheduleResolveAddress(String aHostName, IMDNSAddressResolveListener aListener, 
    		long aTimeout) {
    	// A null host or listener schedules nothing.
    	if (aHostName != null && aListener != null) { 
    		fListeners.put(aHostName, aListener);
            fSender.scheduleRequest(new MDNSHostAddressResolveRequest(aHostName, aTimeout));
    	}
    }
    
    /**
     * Processes answers.
     */
    public final void processAnswers(Collection<? extends DNSRecord> anAnswers) {
    	Map<String, InetAddress> theAddressMap = null;
    	InetAddress theAddress = null;
        //interested id's to remove
        Set<String> theCompleteRequests = new HashSet<String>(); 
        Iterator theIterator = anAnswers.iterator();
        while (theIterator.hasNext()) {
        	DNSRecord theRecord = (DNSRecord)theIterator.next();
            if (theRecord == null) {
            	continue;
            }
            MDNSRecordType theType = theRecord.getRecordType();
            theAddressMap = null;
            if (theType == MDNSRecordType.TYPE_A) {
            	theAddressMap = fIPV4Addresses;
            } else if (theType == MDNSRecordType.TYPE_AAAA) {
            	theAddressMap = fIPV6Addresses;
            }
            //interested in this types only
            if (theAddressMap == null) {
            	continue;
            }
            
            DNSRecord.IRecordData theData = theRecord.getData();
            String theHostName = theRecord.getName();
            if (theData != null && theHostName != null) {
            	try {
					// getByAddress accepts 4 bytes for IPv4 or 16 for IPv6; any other length
					// throws UnknownHostException and the record is skipped.
					theAddress = InetAddress.getByAddress((byte[])theData.getData());
					// A later record for the same host and family overwrites the earlier address.
					theAddressMap.put(theHostName, theAddress);
					theCompleteRequests.add(MDNSHostAddressResolveRequest.getRequestId(theHostName));
					fHosts.add(theHostName);
				} catch (UnknownHostException anException) {
				}
            }
        }
        //complete requests
        if (!theCompleteRequests.isEmpty()) {
        	// Ids with no live request do no harm, because the sender queues a removal only when
        	// at least one id is live.
        	fSender.completeMultipleRequests(theCompleteRequests);
        }

        theIterator = fHosts.iterator();
        while (theIterator.hasNext()) {
        	String theHost = (String)theIterator.next();
        	//return and remove from map to free memory
        	IMDNSAddressResolveListener theListener = 
        		fListeners.remove(theHost);
            if (theListener != null) {
            	//notify some addresses are resolved.
            	InetAddress theIpv4 = null;
            	InetAddress theIpv6 = null;
            	InetAddress[] theAddresses = null;
            	
                theIpv4 = fIPV4Addresses.get(theHost);
                // With no IPv4 address, the IPv6 one takes the first slot. Example: a host with
                // only an AAAA record yields [v6]; with both, it yields [v4, v6], even if the A
                // and AAAA records came in different batches.
                if (theIpv4 == null) {
                	theIpv4 = fIPV6Addresses.get(theHost);
                } else {
                	theIpv6 = fIPV6Addresses.get(theHost);
                }
                
                if (theIpv4 != null) {
                    if (theIpv6 != null) {
                    	theAddresses = new InetAddress[]{theIpv4, theIpv6};
                    } else {
                    	theAddresses = new InetAddress[]{theIpv4};
                    }
                } 
                
            	// theAddresses is never null here, since every host in fHosts had an address
            	// stored in one of the maps.
            	theListener.MDNSHostAddressDidResolve(theHost, theAddresses);
           }
        }
        fHosts.clear();
    }
    
    /**
     * Processes request expiration.
     */
    public final void processRequestExpiration(DNSRequest aRequest) {
    	// The request's service name is used as the host key; a request with no listener under
    	// that name is ignored.
    	String theHost = aRequest.getServiceName();
    	if (theHost != null) {
    		//return and remove from map to free memory
    		IMDNSAddressResolveListener theListener = 
    			fListeners.remove(theHost);
        	if (theListener != null) {
        		theListener.MDNSHostAddressDidResolveTimeoutDidExpire(theHost);
        	}
    		
    	}
    }
}
