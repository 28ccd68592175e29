package com.hp.esupplies.switcher.client;

import java.io.IOException;

/**
 * SFSPrinterController treats any call that returns without an IOException as sent.
 */
public interface ISwitcherWebClient {
    /**
     * Send XML message to switcher service.
     * @return true if the message was sent; false if some other error occurred
     * @throws IOException if something went wrong
     */
    boolean sendUpdateUsage(String aData) throws IOException;
}
