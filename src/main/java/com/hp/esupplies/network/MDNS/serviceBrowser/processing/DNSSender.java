/*
 * Runs a single loop that owns a table of DNS requests keyed by id, sends each over the channel
 * when it is due and drops it once it has expired. Other threads never touch that table: they
 * queue commands under fLock, and the loop drains the queue, applies the commands in order, then
 * makes one pass over the requests. fRequestIds tracks the live ids on the caller side, so
 * completion calls can skip ids that are gone and an expiry is reported at most once. Between
 * passes the loop waits on fLock until a command arrives or the nearest request falls due.
 */
package com.hp.esupplies.network.MDNS.serviceBrowser.processing;

import com.hp.esupplies.network.MDNS.IDatagramChannel;
import com.hp.esupplies.network.MDNS.serviceBrowser.requests.DNSRequest;
import com.hp.esupplies.tools.PlatformHelper;
import com.hp.esupplies.tools.debugSupport.Logger;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DNSSender implements Runnable {

    // lock object
    private final Object fLock = new Object();
    //commands
    private final List<DNSSenderCommand> fCommands = new LinkedList<DNSSenderCommand>();
    /**
     * Used only by the loop thread, as the batch that receiveCommands hands back.
     */
    private final List<DNSSenderCommand> fReceivedCommands = new LinkedList<DNSSenderCommand>();
    //requests
    private final Map<String, DNSRequest> fRequests = 
    	new HashMap<String, DNSRequest>();
    /**
     * Ids scheduled and not yet completed or expired, guarded by fLock; unlike fRequests, callers
     * update it at once rather than when the loop applies a command.
     */
    private final Set<String> fRequestIds = new HashSet<String>();
    /** time to wait for commands before processing requests again */
    private long fTimeout = Long.MAX_VALUE;
    // private data
    private final IDatagramChannel fChannel;
    private final EventListener fListener;
    
    public DNSSender(IDatagramChannel aChannel, EventListener aListener) 
    throws IllegalArgumentException {
        if (aChannel == null ) {
            throw new IllegalArgumentException();
        }
        fChannel = aChannel;
        fListener = aListener;
    }

    //public operations
    /**
     * Schedule event.
     */
    public void scheduleRequest(DNSRequest aRequest) {
        DNSSenderCommand theCommand = null;
        if (aRequest != null) {
            theCommand = DNSSenderCommand.scheduleRequestCommand(aRequest);
        }
        if (theCommand != null) {
            synchronized (this.fLock) {
                // The loop waits only on an empty queue, so only the first command added needs a
                // notify; later ones are drained together with it.
                boolean theNotifyFlag = this.fCommands.isEmpty();
                this.fCommands.add(theCommand);
                // The id is recorded now, before the loop applies the command, so a
                // completeRequest made right afterwards is not ignored.
                this.fRequestIds.add(aRequest.getId());
                if (theNotifyFlag) {
                    this.fLock.notify();
                }
            }
        }
    }
    
    /**
     * Schedule multiple requests events.
     */
    public void scheduleMultipleRequests(Collection<? extends DNSRequest> aRequests) {
        DNSSenderCommand theCommand = null;
        if (aRequests != null && !aRequests.isEmpty()) {
        	theCommand = DNSSenderCommand.scheduleMultipleRequestsCommand(aRequests);
        }
        
        if (theCommand != null) {
            synchronized (this.fLock) {
                boolean theNotifyFlag = this.fCommands.isEmpty();
                this.fCommands.add(theCommand);
                for (DNSRequest theRequest : aRequests) {
                    this.fRequestIds.add(theRequest.getId());
                }
                
                if (theNotifyFlag) {
                    this.fLock.notify();
                }
            }
        }
    }
    /**
     * Complete request.
     */
    public void completeRequest(String aRequestId) {
    	if (aRequestId != null) {
    		synchronized (this.fLock) {
                // Ignored for ids never scheduled, already completed or already expired.
                if (!this.fRequestIds.contains(aRequestId)) {
                    return;
                }
                DNSSenderCommand theCommand = 
                	DNSSenderCommand.removeRequestCommand(aRequestId);
                if (theCommand != null) {
                    boolean theNotifyFlag = this.fCommands.isEmpty();
                    this.fCommands.add(theCommand);
                    // With the id gone, if the request expires in the loop before this removal is
                    // applied, handleRequestExpired finds no id and sends no expiry event.
                    this.fRequestIds.remove(aRequestId);
                    if (theNotifyFlag) {
                        this.fLock.notify();
                    }
                }
            }
    	}
    }
    /**
     * Complete multiple requests.
     */
    public void completeMultipleRequests(Collection<? extends String> aRequestIds) {
    	if (aRequestIds != null && !aRequestIds.isEmpty()) {
    		synchronized (this.fLock) {
                // removeAll is true if any id was live, and the queued command then removes every
                // given id, which does nothing for absent ones. Example: for {a, b} with only a
                // live, both removals are queued; with neither live, nothing is queued.
                if (this.fRequestIds.removeAll(aRequestIds)) {
                    DNSSenderCommand theCommand = 
                    	DNSSenderCommand.removeMultipleRequestsCommand(aRequestIds);
                    if (theCommand != null) {
                        boolean theNotifyFlag = this.fCommands.isEmpty();
                        this.fCommands.add(theCommand);
                        if (theNotifyFlag) {
                            this.fLock.notify();
                        }
                    }
                    
                }
            }
    	}
    }
    
    /**
     * Suspend Request.
     */
    public void suspendRequest(String aRequestId) {
        DNSSenderCommand theCommand = 
        	DNSSenderCommand.suspendRequestCommand(aRequestId);
        // Not checked against fRequestIds; if no request with that id is in the table when the
        // loop applies it, the command has no effect.
        addCommand(theCommand);
    }
    
    /**
     * Resume Request.
     */
    public void resumeRequest(String aRequestId) {
        DNSSenderCommand theCommand = 
        	DNSSenderCommand.resumeRequestCommand(aRequestId);
        addCommand(theCommand);
    }
    //private operations
    @Override
    public void run() {
    	Logger.trace("MDNS - DNSSender is started");
        if (this.fListener != null) {
            // Listener callbacks run on this sender thread.
            this.fListener.DNSSenderDidStart(this);
        }
        try {
            // The loop ends when the wait in receiveCommands is interrupted (MDNSManager's stop) or
            // processing throws, for example an IOException from send, and that is when
            // DNSSenderDidStop fires.
            while (true) {
                List<DNSSenderCommand> theCommands = receiveCommands();
                if (theCommands != null && !theCommands.isEmpty()) {
                    // Commands are applied before the pass, so a request scheduled in this batch
                    // can be sent in the same iteration if it is already due.
                    for (DNSSenderCommand theCommand : theCommands) {
                    	processCommand(theCommand);
                    }
                    theCommands.clear();
                }
                processRequests();
            }
        } catch (Exception theException) {
        	Logger.trace("MDNS - DNSSender is interrupted" + theException);
            if (this.fListener != null) {
                this.fListener.DNSSenderDidStop(this);
            }
        }
    }
    
    private void handleRequestExpired(DNSRequest aRequest) {
        String theRequestId = null;
        if (aRequest != null) {
            theRequestId = aRequest.getId();
        }
        if (theRequestId != null) {
            boolean theRequestRemovedFlag = false;
            synchronized (this.fLock) {
                // The id is removed under the lock; the listener is called outside it so threads
                // queueing commands are not held up by listener code.
                theRequestRemovedFlag = this.fRequestIds.remove(theRequestId);
            }
            //send event notification
            if (theRequestRemovedFlag && this.fListener != null) {
                // Fires only if the id was still live, so a request completed just before it
                // expired reports nothing.
                this.fListener.scheduledRequestDidExpire(aRequest);
            }
        }
    }
    
    private void processCommand(DNSSenderCommand aCommand) {
        switch (aCommand.getAction()) {
        case kSCHEDULE_REQUEST:
        	DNSRequest theRequestToAdd = (DNSRequest)aCommand.getData();
            // A request whose id is already in the table replaces the old one.
            this.fRequests.put(theRequestToAdd.getId(), theRequestToAdd);
            break;
        //multiple requests
        case kSCHEDULE_MULTIPLE_REQUESTS:
        	Collection<? extends DNSRequest> theRequestsList = 
        		(Collection<? extends DNSRequest>)aCommand.getData();
            for (DNSRequest theRequest : theRequestsList) {
				this.fRequests.put(theRequest.getId(), theRequest);
            }
            break;
        case kREMOVE_MULTIPLE_REQUESTS:
        	Collection<? extends String> theIdsList = 
        		(Collection<? extends String>)aCommand.getData();
            for (String theId : theIdsList) {
            	this.fRequests.remove(theId);
            }
            break;
            
        case kREMOVE_REQUEST:
            this.fRequests.remove((String)aCommand.getData());
            break;
        //suspend/resume
        case kSUSPEND_REQUEST:
        	DNSRequest theRequestToSuspend = 
            	this.fRequests.get((String)aCommand.getData());
            if (theRequestToSuspend != null) {
            	// A suspended request stays in the table, but processRequests skips it, so it
            	// neither sends nor expires until resumed.
            	theRequestToSuspend.setSuspended(true);
            }
            break;
        case kRESUME_REQUEST:
        	DNSRequest theRequestToResume = 
            	this.fRequests.get((String)aCommand.getData());
            if (theRequestToResume != null) {
            	theRequestToResume.setSuspended(false);
            }
            break;

        default: 
            break;
        }
    }
    
    private void processRequests() throws IOException {
    	//set time to be Max by default
        this.fTimeout = Long.MAX_VALUE;
        long theCurrentTime = PlatformHelper.currentTime();
        Collection<DNSRequest> theRequests = this.fRequests.values();
        Iterator<DNSRequest> theIterator = theRequests.iterator();
        while (theIterator.hasNext()) {
        	DNSRequest theRequest = theIterator.next();
            if (theRequest.isSuspended()) {
            	continue;
            }
            
            if (theRequest.isExpired(theCurrentTime)) {
            	handleRequestExpired(theRequest);
                // Removing through the iterator is required while iterating the values view, and
                // it also removes the entry from fRequests.
                theIterator.remove();
                continue;
            }
            long theTime = theRequest.getTimeToProcess();
            //send if final time.
            if (theTime <= theCurrentTime) {
            	// An IOException from send leaves this method and ends the loop through run's
            	// catch.
            	theRequest.send(this.fChannel, theCurrentTime);
                // Read again after sending, so the gap below uses the value as it stands after
                // send.
                theTime = theRequest.getTimeToProcess();
            }
            //timeout until the hightest priority request.
            Long theTimeout = theTime - theCurrentTime;
            // Example: at time 1000 with requests due at 1500 and 1200, the gaps are 500 and 200,
            // so the loop waits 200. A gap of zero or less is not counted.
            if ((theTimeout > 0) && (theTimeout < this.fTimeout)) {
                this.fTimeout = theTimeout;
            }
        }
    }
    
    /**
     * Receives commands from recieving queue.
     */
    private List<DNSSenderCommand> receiveCommands() {
        // The list returned last time is emptied here, so the caller must be done with it first,
        // which holds because only the loop thread calls this.
        this.fReceivedCommands.clear();
        synchronized (this.fLock) {
            // Waiting only on an empty queue means a command added before the lock was taken is
            // never missed.
            if (this.fCommands.isEmpty()) {
                try {
                    // wait counts milliseconds and returns on notify, on timeout or spuriously; in
                    // each case the loop drains whatever is queued, possibly nothing, and runs a
                    // pass.
                    this.fLock.wait(this.fTimeout);
                } catch (InterruptedException anException) {
                    // The unchecked exception ends run's loop and fires DNSSenderDidStop.
                    throw new IllegalStateException("DNSSender interrupted", anException);
                }
            }
            this.fReceivedCommands.addAll(this.fCommands);
            List<DNSSenderCommand> theResult = this.fReceivedCommands;
            this.fCommands.clear();
            return theResult;
        }
    }
    /**
     * Add command to receiving queue.
     */
    private void addCommand(DNSSenderCommand aCommand) {
        // A null command queues nothing.
        if (aCommand != null) {
            DNSSenderCommand theCommand = aCommand;
            synchronized (this.fLock) {
                boolean theNotifyFlag = this.fCommands.isEmpty();
                this.fCommands.add(theCommand);
                if (theNotifyFlag) {
                    this.fLock.notify();
                }
            }
        }
    }
 
    
    
    /**
     * Events section.
     */
    public interface EventListener {
        // sender started
        public void DNSSenderDidStart(DNSSender aSender);
        // sender stopped
        public void DNSSenderDidStop(DNSSender aSender);
        // Scheduled request expired
        public void scheduledRequestDidExpire(DNSRequest aRequest);
        
    }
}
