/*
 * Describes a service found by network discovery: its names and type, extra discovery data with
 * its own expiry, and the host, port and lifetime used to reach it.
 */
package com.hp.esupplies.network.MDNS.serviceBrowser;

import java.util.Map;

public interface INetworkService {
	
	/**
	 * DNS-SD service type names for IPP printing and for raw print datastreams, both over TCP in
	 * the .local domain.
	 */
	public static final String kIPP_TCP_SERVICE_TYPE = "_ipp._tcp.local.";
    public static final String kPDL_DATASTREAM_SERVICE_TYPE = "_pdl-datastream._tcp.local.";
    
    public String getName();
    public String getShortName();
    public String getType();
    
    public IDiscoveryInfo getDiscoveryInfo();
    public IServiceInfo getServiceInfo();
    
    //Additional discovery information.
    interface IDiscoveryInfo {
        public Map<String, ? extends String> getData();
        public long getExpirationTime();
    };
    
    //service info.
    interface IServiceInfo {
        public String getHost();
        public int getPort();
        public long getCreationTime();
        public long getExpirationTime();
        
    }
}
