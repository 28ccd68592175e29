/*
 * Wires one datagram channel to a DNS receiver and a DNS sender, each on its own thread, and to a
 * service manager and an address manager that both send through the sender. run builds all four
 * and starts only the receiver thread. The receiver's start callback starts the sender thread, and
 * the sender's start callback reports MDNSManagerDidStart. Each batch of received records goes to
 * both managers, and so does each request the sender expires. The browse, update and resolve
 * methods call the managers directly, so they belong between run and stop, while those fields are
 * set.
 */
package com.hp.esupplies.network.MDNS.serviceBrowser;

import android.util.Log;

import com.hp.esupplies.network.MDNS.IDatagramChannel;
import com.hp.esupplies.network.MDNS.packets.DNSRecord;
import com.hp.esupplies.network.MDNS.serviceBrowser.processing.DNSReceiver;
import com.hp.esupplies.network.MDNS.serviceBrowser.processing.DNSSender;
import com.hp.esupplies.network.MDNS.serviceBrowser.processing.MDNSAddressManager;
import com.hp.esupplies.network.MDNS.serviceBrowser.processing.MDNSServicesManager;
import com.hp.esupplies.network.MDNS.serviceBrowser.requests.DNSRequest;

import java.util.Collection;

public class MDNSManager {
    //senders/receivers
    private DNSSender fSender = null;
    private Thread fSenderThread = null;
    private DNSReceiver fReceiver = null;
    private Thread fReceiverThread = null;
    //MDNS managers
    private MDNSServicesManager fServicesManager = null;
    private MDNSAddressManager fAddressManager = null;
    //channel
    private final IDatagramChannel fChannel;
    //listener
    private final IStatusListener fStatusListener;

    public MDNSManager(IDatagramChannel aChannel, IStatusListener aListener) {
        fChannel = aChannel;
        fStatusListener = aListener;
    }

    /**
     * Runs Receiver and Senders threads. Create Service and Address MDNS manager objects.
     */
    public void run() {
    	run(null);
    }
    
    public void run(Collection<? extends INetworkService> anInitialServices) {
        // A second run while running does nothing, so anInitialServices only counts on the first
        // call after construction or after stop.
        if (fReceiverThread == null) {
            fReceiver = new DNSReceiver(fChannel, fDNSReceiverListener);
            fSender = new DNSSender(fChannel, fDNSSenderListener);
            fServicesManager = new MDNSServicesManager(fSender, anInitialServices);
            fAddressManager = new MDNSAddressManager(fSender);

            fReceiverThread = new Thread(fReceiver);
            // A new thread takes its creator's priority, so both loops run one step below the
            // thread that calls run.
            fReceiverThread.setPriority(fReceiverThread.getPriority() - 1);

            fSenderThread = new Thread(fSender);
            fSenderThread.setPriority(fSenderThread.getPriority() - 1);

            // The sender thread is started later, by DNSReceiverDidStart, so requests go out only
            // after the receiver reports it is running.
            fReceiverThread.start();
        }
        
    }
    
    /**
     * Checks if MDNS manager is running( was called run procedure)
     */
    public boolean isRunning() {
    	// True from run until stop; it does not tell whether the threads are still alive.
    	return fReceiverThread != null;
    }
    /**
     * Stops MDNS manager. Closes channels, stops threads.
     */
    public void stop() {
    	if (fReceiverThread != null) {
    		// The shared channel is closed before the receiver is interrupted; the receiver's stop
    		// callback then interrupts and joins the sender.
    		fChannel.close();
    		
            try {
                if (fReceiverThread != null) {
                    fReceiverThread.interrupt();
                    // Waits at most 5 seconds; a timeout or any exception is ignored and the
                    // fields are cleared regardless, so a later run builds a new set.
                    fReceiverThread.join(5000);
                }
            } catch (Exception e) {
            }
            fSenderThread = null;
            fReceiverThread = null;
            fServicesManager = null;
            fAddressManager = null;
            fSender = null;
            fReceiver = null;
    	}
    }

    /**
     * Sets the services browse listener.
     * 
     * @param aListener Listener to set.
     */
    public void setServiceBrowseListener(IMDNSServiceBrowseListener aListener) {
    	fServicesManager.setServiceBrowseListener(aListener);
    }
    //start - MDNS service manager functionality
    public void startServiceBrowser() {
    	// Queues a resume for the sender request whose id is Services; it has effect only if that
    	// request is in the sender's table when the command is applied.
    	fSender.resumeRequest("Services");
    }
    public void stopServiceBrowser() {
    	// Unlike startServiceBrowser, this is harmless before run or after stop.
    	if (fSender != null) {
    		fSender.suspendRequest("Services");
    	}
    }
    public void scheduleUpdateServices(
    		String[] aServiceNames, IMDNSServiceUpdateListener aListener, long aTimeout) {
    	fServicesManager.scheduleUpdateServices(aServiceNames, aListener, aTimeout);
    }
    public void removeUpdateListener(String aServiceName, IMDNSServiceUpdateListener aListener) {
    	fServicesManager.removeUpdateListener(aServiceName, aListener);
    }
    //end - MDNS service manager functionality
    
    //start - MDNS address manager functionality
    public void sheduleResolveAddress(
    		String aHostName, IMDNSAddressResolveListener aListener, long aTimeout) {
    	fAddressManager.sheduleResolveAddress(aHostName, aListener, aTimeout);
    }
    //end - MDNS address manager functionality
    /**
     * MDNS processing status listener
     *
     */
    public interface IStatusListener {
    	public void MDNSManagerDidStart(MDNSManager aManager);
    	public void MDNSManagerDidStop(MDNSManager aManager);
    }
    /**
     * DNSReceiverListener
     */
    private final DNSReceiver.EventListener fDNSReceiverListener = new DNSReceiver.EventListener() {

        @Override
        public void DNSReceiverDidStart(DNSReceiver aReceiver) {
            // Runs on the receiver thread once it is up, which keeps the start order receiver
            // first, then sender.
            fSenderThread.start();

        }
        
        @Override
        public void DNSReceiverDidStop(DNSReceiver aReceiver) {
            // MDNSManagerDidStop reaches the status listener from here only when the sender thread
            // never started; otherwise the sender's own stop callback reports it.
            Thread senderThread = fSenderThread;
            boolean senderStarted = senderThread != null && senderThread.getState() != Thread.State.NEW;
            try {
                if (fSenderThread != null) {
                    fSenderThread.interrupt();
                    fSenderThread.join(5000);
                }
            } catch (InterruptedException e) {
            }
            if (fStatusListener != null && !senderStarted) {
            	Log.i("HPSureSupply", "DiscoveryTrace DNSReceiverDidStop()");
            	fStatusListener.MDNSManagerDidStop(MDNSManager.this);
            }
        }

        @Override
        public void DNSReceiverDidObtainData(DNSReceiver aReceiver, Collection<? extends DNSRecord> anAnswers) {
            // A null or empty batch skips both managers, but existing services are still updated.
            if (anAnswers != null && !anAnswers.isEmpty()) {
                fServicesManager.processAnswers(anAnswers);
                fAddressManager.processAnswers(anAnswers);
            }
            //update services every time when receive some data.
            fServicesManager.updateExistingServices();
        }
    };
    
    /**
     * DNSSenderListener
     */
    private final DNSSender.EventListener fDNSSenderListener = new DNSSender.EventListener() {

        @Override
        public void DNSSenderDidStart(DNSSender aSender) {
            if (fStatusListener != null) {
            	// Fires on the sender thread, so by then both threads have started.
            	fStatusListener.MDNSManagerDidStart(MDNSManager.this);
            }
        }
        
        @Override
        public void DNSSenderDidStop(DNSSender aSender) {
            if (fStatusListener != null) {
            	fStatusListener.MDNSManagerDidStop(MDNSManager.this);
            }
        }
        
        @Override
        public void scheduledRequestDidExpire(DNSRequest aRequest) {
            // Both managers see every expired request; the address manager acts only when it holds
            // a listener under the request's service name.
            fServicesManager.processRequestExpiration(aRequest);
            fAddressManager.processRequestExpiration(aRequest);
        }
    };
}
