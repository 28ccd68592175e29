/*
 * Models one discovered mDNS printer service by its full instance name, keeping the latest SRV
 * data (host, port) and TXT data (key/value properties) each in an AtomicReference, so every
 * update swaps in a whole new record object. The constructor uses the given type, or takes it from
 * whichever known type suffix the name ends with, and then forms the short name by cutting ".type"
 * out of the full name. updateSRVRecord and updateTXTRecord build a nested record from a DNSRecord
 * and return false instead of throwing when the record lacks the needed data, which leaves the
 * previous record in place. Each nested record stores its expiry as the current time plus the
 * record TTL converted from seconds to milliseconds.
 */
package com.hp.esupplies.network.MDNS.serviceBrowser.processing;

import com.hp.esupplies.network.MDNS.packets.DNSRecord;
import com.hp.esupplies.network.MDNS.serviceBrowser.INetworkService;
import com.hp.esupplies.tools.debugSupport.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class MDNSService implements INetworkService {
    /**
     * Keys into getDiscoveryInfo().getData(). TXT parsing lowercases property names, so these
     * lowercase keys match whatever case the device sent.
     */
    public static final  String  kPRODUCT_DISCOVERY_KEY = "product";
    public static final  String  kTY_DISCOVERY_KEY      = "ty";
    public static final  String  kUSB_MFG_DISCOVERY_KEY = "usb_mfg";
    public static final  String  kUSB_MDL_DISCOVERY_KEY = "usb_mdl";
    /**
     * getTypeForName tests these suffixes in this order, and the first one that matches is used.
     */
    private static final String[] kKNOWN_SERVICE_TYPES  = {
        "_pdl-datastream._tcp.local.", "_ipp._tcp.local."
    };
    private final String fName;
    private final String fType;
    private final String fShortName;
    /**
     * The manager compares this against the packet time to drop pending services that stay
     * incomplete for more than 12 seconds.
     */
    private final long                                          fCreationTime ;
    private final AtomicReference<IServiceInfo>   fSRVRecord    = new AtomicReference<>(
        null);
    private final AtomicReference<IDiscoveryInfo> fTXTRecord    = new AtomicReference<>(
        null);

    public MDNSService(String aServiceName, String aServiceType,
                       long aCreationTime) throws IllegalArgumentException {
        fName = aServiceName;
        // With a null type, the type comes from the name's suffix: "Printer._ipp._tcp.local."
        // gives "_ipp._tcp.local.".
        fType = (null == aServiceType) ? getTypeForName(aServiceName)
                                       : aServiceType;
        // Rejects a null or empty name, and a name whose type could not be derived. The manager's
        // processAnswers catches the resulting exception for each record.
        if (null == this.fName || (null == this.fType) || (0 ==
                                                           this.fName.length())) {
            Logger.traceFormat("MDNS - incorrect service: %s - %s", (null !=
                                                                     this.fName ? this.fName
                                                                                : "null"), (null !=
                                                                                            this.fType ? this.fType
                                                                                                       : "null"));
            throw new IllegalArgumentException();
        }
        // Example: "Printer._ipp._tcp.local." with type "_ipp._tcp.local." loses
        // "._ipp._tcp.local." and becomes "Printer". replace removes every occurrence, not only
        // the trailing one.
        fShortName = fName.replace("." + fType, "");
        fCreationTime = aCreationTime;
    }

    @Override
    public IServiceInfo getServiceInfo() {
        return fSRVRecord.get();
    }

    @Override
    public IDiscoveryInfo getDiscoveryInfo() {
        return fTXTRecord.get();
    }

    @Override
    public String getName() {
        return fName;
    }

    @Override
    public String getType() {
        return fType;
    }

    @Override
    public String getShortName() {
        return fShortName;
    }

    final long getCreationTime() {
        return fCreationTime;
    }

    /**
     * Only IllegalArgumentException, raised when the record carries no host name, becomes false.
     * Other exceptions from the record constructor propagate to the caller.
     */
    final boolean updateSRVRecord(DNSRecord aRecord,
                                  Long aCurrentTime) {
        boolean theResult = false;
        try {
            fSRVRecord.set(new MDNSSRVRecord(aRecord, aCurrentTime));
            theResult = true;
        } catch (IllegalArgumentException e) {
            theResult = false;
        }
        return theResult;
    }

    /**
     * Returns false when the record has no TXT byte data. The earlier TXT record then stays
     * visible.
     */
    final boolean updateTXTRecord(DNSRecord aRecord,
                                  Long aCurrentTime) {
        boolean theResult = false;
        try {
            fTXTRecord.set(new MDNSTXTRecord(aRecord, aCurrentTime));
            theResult = true;
        } catch (IllegalArgumentException e) {
            theResult = false;
        }
        return theResult;
    }

    private static String getTypeForName(String aServiceName) {
        if ((null == aServiceName) || (0 == aServiceName.length())) {
            return null;
        }
        String theType = null;
        for (String theKnownType : kKNOWN_SERVICE_TYPES) {
            if (aServiceName.endsWith(theKnownType)) {
                return theKnownType;
            }
        }
        return theType;
    }

    @Override
    public String toString() {
        return "MDNSService{" +
               "fName='" + fName + '\'' +
               ", fType='" + fType + '\'' +
               ", fShortName='" + fShortName + '\'' +
               ", fCreationTime=" + fCreationTime +
               ", fSRVRecord=" + fSRVRecord +
               ", fTXTRecord=" + fTXTRecord +
               '}';
    }

    /**
     * Parsed TXT properties of one record, plus the time at which they stop being valid.
     */
    private static class MDNSTXTRecord implements IDiscoveryInfo {
        private final Map<String, String> fData          = new HashMap<>();
        private final long                fExpirationTime;

        MDNSTXTRecord(DNSRecord aRecord,
                      Long aCurrentTime) throws IllegalArgumentException {
            byte[] theTXTData = null;
            DNSRecord.IRecordData theData = (null != aRecord) ? aRecord.getData() : null;
            if (null != theData) {
                theTXTData = (byte[])theData.getData();
            }
            if (null == theTXTData) {
                throw new IllegalArgumentException();
            }
            TXTRecordReader theReader = new TXTRecordReader(theTXTData);
            StringBuilder thePropertyNameBuilder = new StringBuilder();
            StringBuilder thePropertyValueBuilder = new StringBuilder();
            String theName, theValue;
            while (theReader.readNextProperty(thePropertyNameBuilder,
                                              thePropertyValueBuilder)) {
                // A property is dropped when its name or its value is empty. A repeated name keeps
                // the last value read.
                if (0 < thePropertyNameBuilder.length()) {
                    // Names are lowercased with Locale.US, so lookups need lowercase keys and the
                    // result does not depend on the device locale.
                    theName = thePropertyNameBuilder.toString().toLowerCase(Locale.US);
                    if (0 < thePropertyValueBuilder.length()) {
                        theValue = thePropertyValueBuilder.toString();
                        fData.put(theName, theValue);
                    }
                }
            }
            // TTL is in seconds: at time 1,000,000 ms with TTL 120 this gives 1,120,000 ms. A null
            // aCurrentTime fails with NullPointerException on unboxing.
            fExpirationTime = aCurrentTime + aRecord.getTTL() * 1000;
        }

        @Override
        public Map<String, ? extends String> getData() {
            return fData;
        }

        @Override
        public long getExpirationTime() {
            return fExpirationTime;
        }

        @Override
        public String toString() {
            return "MDNSTXTRecord{" +
                   "fData=" + fData +
                   ", fExpirationTime=" + fExpirationTime +
                   '}';
        }
    }

    /**
     * SRV host and port, plus the time this record was parsed. The manager compares that creation
     * time against its refresh and expiry thresholds.
     */
    private static class MDNSSRVRecord implements IServiceInfo {
        private final String fHostName;
        private final int    fPort;
        private final long   fExpirationTime, fCreationTime;

        MDNSSRVRecord(DNSRecord aRecord,
                      Long aCurrentTime) throws IllegalArgumentException {
            DNSRecord.IRecordData theData = (null != aRecord) ? aRecord.getData() : null;
            DNSRecord.IRecordData.IServerInfo theServerInfo = (null != theData) ?
                                                    (DNSRecord.IRecordData.IServerInfo)theData.getData() : null;
            fHostName = (null != theServerInfo) ? theServerInfo.getHostName() : null;
            // A missing record, missing data or missing host name all end here as
            // IllegalArgumentException, which updateSRVRecord turns into false.
            if (null == fHostName) {
                throw new IllegalArgumentException();
            }
            fPort = theServerInfo.getPort();
            // Expiry is the current time plus the TTL in milliseconds. The manager compares it
            // with the packet time before it reports a TXT change.
            fExpirationTime = (aCurrentTime + aRecord.getTTL() * 1000);
            fCreationTime = aCurrentTime;
        }

        @Override
        public String getHost() {
            return fHostName;
        }

        @Override
        public int getPort() {
            return fPort;
        }

        @Override
        public long getExpirationTime() {
            return fExpirationTime;
        }

        @Override
        public long getCreationTime() {
            return fCreationTime;
        }

        @Override
        public String toString() {
            return "MDNSSRVRecord{" +
                   "fHostName='" + fHostName + '\'' +
                   ", fPort=" + fPort +
                   ", fExpirationTime=" + fExpirationTime +
                   ", fCreationTime=" + fCreationTime +
                   '}';
        }
    }
}
