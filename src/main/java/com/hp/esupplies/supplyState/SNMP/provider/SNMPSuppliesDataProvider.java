/*
 * Tries the printer's addresses in order, opening one request processor per address, asking the
 * Printer MIB loader and then the PML loader on the same processor, and closing it before moving
 * on. The first address that yields a state ends the loop. Completion is reported once, with that
 * state or with the last error seen.
 */
package com.hp.esupplies.supplyState.SNMP.provider;

import com.hp.esupplies.supplyState.SNMP.ISNMPRequestProcessor;
import com.hp.esupplies.supplyState.SNMP.SNMPRequestProcessor;
import com.hp.esupplies.supplyState.SuppliesDataProvider;
import com.hp.esupplies.supplyState.SuppliesState;
import com.hp.esupplies.tools.debugSupport.Logger;

import java.net.InetAddress;
import java.util.Arrays;

/**
 * Reads the supplies state over SNMP: the Printer MIB prtMarkerSuppliesTable first and, when that
 * gives no usable supply, HP's PML objects. The printer's addresses are tried in turn until one
 * gives a state.
 */
public class SNMPSuppliesDataProvider extends SuppliesDataProvider {

    public SNMPSuppliesDataProvider(InetAddress[] anAddresses) {
        super(anAddresses);
    }

    @Override
    protected void loadSuppliesData() {
        SuppliesState theState = null;
        Exception theError = null;
        for (InetAddress theAddress : getAddresses()) {
            ISNMPRequestProcessor theProcessor = null;
            try {
                theProcessor = new SNMPRequestProcessor(theAddress);
                theState = PrinterMIBSuppliesDataLoader.loadSuppliesState(theProcessor);
                // A null from the Printer MIB loader means no usable supply, so the PML objects
                // are read through the same open socket.
                if (theState == null) {
                    theState = PMLSuppliesDataLoader.loadSuppliesState(theProcessor);
                }
            }
            catch (Exception e) {
                Logger.trace("SNMPSuppliesData - error loading from " + theAddress, e);
                theError = e;
            }
            finally {
                // The processor is null when its constructor threw, so there is no socket to
                // close.
                if (theProcessor != null) {
                    theProcessor.close();
                }
            }
            if (theState != null) {
                break;
            }
        }
        // Reached when every address answered without a state or an exception, or when there were
        // no addresses, so the consumer still gets an error to report.
        if (theState == null && theError == null) {
            theError = new Exception("No supplies data over SNMP from " + Arrays.toString(getAddresses()));
        }
        notyfyLoadingCompleted(theState, theState != null ? null : theError);
    }
}
