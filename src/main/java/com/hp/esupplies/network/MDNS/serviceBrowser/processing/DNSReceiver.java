package com.hp.esupplies.network.MDNS.serviceBrowser.processing;

import com.hp.esupplies.network.MDNS.IDatagramChannel;
import com.hp.esupplies.network.MDNS.packets.DNSMessage;
import com.hp.esupplies.network.MDNS.packets.DNSRecord;
import com.hp.esupplies.network.MDNS.types.MDNSConstants;
import com.hp.esupplies.tools.debugSupport.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketTimeoutException;
import java.util.Collection;

/**
 * Opens the channel, then reads datagrams until the channel closes or the thread is interrupted.
 * Every readable message is reported, the answers of a response or null for a query, so the
 * listener sees all traffic. A message that cannot be parsed is skipped.
 */
public class DNSReceiver implements Runnable {

    private final IDatagramChannel fChannel;
    private final EventListener fListener;

    public DNSReceiver(IDatagramChannel aChannel, EventListener aListener)
    throws IllegalArgumentException {
        if (aChannel == null) {
            throw new IllegalArgumentException();
        }
        fChannel = aChannel;
        fListener = aListener;
    }

    @Override
    public void run() {
        Logger.trace("MDNS - DNSReceiver is started");
        try {
            fChannel.open();
        } catch (IOException anException) {
            Logger.trace("MDNS - DNSReceiver cannot open the channel", anException);
            notifyStop();
            return;
        }
        if (fListener != null) {
            fListener.DNSReceiverDidStart(this);
        }
        final byte[] theBuffer = new byte[MDNSConstants.kMAX_MESSAGE_SIZE];
        final DatagramPacket thePacket = new DatagramPacket(theBuffer, theBuffer.length);
        while (!Thread.currentThread().isInterrupted()) {
            try {
                thePacket.setData(theBuffer, 0, theBuffer.length);
                fChannel.receive(thePacket);
            } catch (SocketTimeoutException anException) {
                continue;
            } catch (IOException anException) {
                Logger.trace("MDNS - DNSReceiver channel closed " + anException);
                break;
            }
            final DNSMessage theMessage = parse(thePacket);
            if (theMessage != null && fListener != null) {
                final boolean theResponseFlag = (theMessage.getFlags() & MDNSConstants.kFLAGS_QR_MASK) != 0;
                final Collection<? extends DNSRecord> theAnswers = theResponseFlag ? theMessage.getAllAnswers() : null;
                fListener.DNSReceiverDidObtainData(this, theAnswers);
            }
        }
        notifyStop();
    }

    /**
     * Null for a message shorter than its header or one whose entries run past its end.
     */
    static DNSMessage parse(DatagramPacket aPacket) {
        if (aPacket.getLength() < MDNSConstants.kHEADER_SIZE) {
            Logger.trace("MDNS - skipping short packet from " + aPacket.getSocketAddress());
            return null;
        }
        try {
            return new DNSMessage(aPacket);
        } catch (RuntimeException anException) {
            Logger.trace("MDNS - skipping malformed packet from " + aPacket.getSocketAddress() + ": " + anException);
            return null;
        }
    }

    private void notifyStop() {
        Logger.trace("MDNS - DNSReceiver is stopped");
        if (fListener != null) {
            fListener.DNSReceiverDidStop(this);
        }
    }

    /**
     * Events section. All are called on the receiver thread.
     */
    public interface EventListener {
        // receiver started: the channel is open
        public void DNSReceiverDidStart(DNSReceiver aReceiver);
        // receiver stopped
        public void DNSReceiverDidStop(DNSReceiver aReceiver);
        // a message arrived; anAnswers holds all its records, or null
        public void DNSReceiverDidObtainData(DNSReceiver aReceiver, Collection<? extends DNSRecord> anAnswers);
    }
}
