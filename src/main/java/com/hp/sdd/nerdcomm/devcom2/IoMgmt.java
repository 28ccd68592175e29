/*
 * Implements the handler for a printer's IoMgmt and IoConfigDyn LEDM resources. processResource
 * learns the resource URIs, either from the device manifest or from a Bundle written earlier by
 * saveInstanceState. The static request methods queue numbered commands on a Device, and
 * processRequest later runs each one as an HTTP GET or PUT. Replies are parsed by
 * RestXMLTagHandler callbacks into small result objects, which are returned in the obj of an
 * android.os.Message. init must build the tag handlers and processResource must fill the URI
 * fields before any request runs. Each request seeds its handler with a fresh result object
 * through setTagData and clears it with cleanupData afterwards.
 */
package com.hp.sdd.nerdcomm.devcom2;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.hp.sdd.nerdcomm.devcom.SSIDAssosiationJobCreator;

import java.util.Locale;
import java.util.Vector;

import org.apache.http.HttpStatus;
import org.xml.sax.Attributes;

/**
 * <pre>
 * This class has limited functionality: it can get configuration information, set ADAPTER_WIFI0 power, and set SSID.
 * <p>
 * It can get adapter, IoMgmt, IoConfigDyn information (with only a few fields), it can set adapter power, and associate with SSID
 * <p>
 * It determines the capabilities that are supported by a given printer from the device manifest.
 * <p>IoMgmt implements support for the following resources:
 * <ul>
 * <li>ledm:hpLedmIoMgmt</li>
 * <li>ledm:hpLedmIoConfigDyn</li>
 * </ul>
 * <p>
 * IoMgmt defines the following commands and provides a static method for
 * submitting the respective request to a Device instance:
 * <ul>
 * <li>DEVMGMT_COMMAND_GET_IOCONFIG_DYN : {@link IoMgmt#getIoConfigDynInfo(Device, int, Device.RequestCallback)}</li>
 * <li>IOMGMT_COMMAND_GET_IOCONFIG_INFO {@link IoMgmt#getIoConfigInfo(Device, int, Device.RequestCallback)}</li>
 * <li>IOMGMT_COMMAND_ADAPTER_INFO {@link IoMgmt#getAdapterInfo(Device, int, Device.RequestCallback)}</li>
 * <li>IOMGMT_COMMAND_ACTIVE_PROFILE_INFO {@link IoMgmt#getActiveProfileInfo(Device, int, String, Device.RequestCallback)}</li>
 * <li>IOMGMT_COMMAND_SET_ADAPTER_POWER {@link IoMgmt#setAdapterPower(Device, int, Device.RequestCallback)}</li>
 * <li>IOMGMT_COMMAND_SET_SSID_ASSOCIATION {@link IoMgmt#setSSIDAssocation(Device, int, String, String, String, Device.RequestCallback)}</li>
 * <li>IOMGMT_COMMAND_PROTOCOL_INFO {@link IoMgmt#getProtocolInfo(Device, int, String, Device.RequestCallback)}</li>
 * </ul>
 * </pre>
 */
public class IoMgmt extends LEDMBase
{
	/**
     * DEVMGMT_COMMAND_GET_IOCONFIG_DYN - dynamic IoConfig fetch
     */
    private final static int DEVMGMT_COMMAND_GET_IOCONFIG_DYN                = 6;

    /**
     * ledm resource type of the IoMgmt resources supported by this class
     */
    private static final String IOMGMT_RESOURCE_TYPE_MANIFEST = "ledm:hpLedmIoMgmt";
    
    /**
     * fake resource type used for indexing IoMgmt commands into the Device's
     * supported resources
     */
    private static final String IOMGMT_RESOURCE_TYPE_FAKE = "devcom:IoMgmtResource";
    
    /**
     * ledm resource type of the IoConfigDyn resources for devcom dyn value lookup
     */
    private static final String IO_CONFIG_RESOURCE_TYPE_DYN = "ledm:hpLedmIoConfigDyn";

    /**
     * IoMgmt commands supported in this class
     */
    final static int IOMGMT_COMMAND_GET_IOCONFIG_INFO               = 0;
    /**
     * The command codes 0 to 5 here and DEVMGMT_COMMAND_GET_IOCONFIG_DYN (6) are all case labels
     * of the one switch in processRequest. A new command needs a value not used by any of them,
     * because duplicate case labels do not compile.
     */
    final static int IOMGMT_COMMAND_ADAPTER_INFO                    = 1;
    final static int IOMGMT_COMMAND_ACTIVE_PROFILE_INFO             = 2;
    final static int IOMGMT_COMMAND_SET_ADAPTER_POWER               = 3;
    final static int IOMGMT_COMMAND_SET_SSID_ASSOCIATION            = 4;
    final static int IOMGMT_COMMAND_PROTOCOL_INFO                   = 5;
    
    
    /**
     * The content type used by the HTTP methods when "setting" values in the IoMgmt resource:  "text/xml"
     */
    public static final String IOMGMT_CONTENT_TYPE                    = "text/xml";

    /**
     * ledm resource types that can be returned by the IoMgmt resource ledm:hpLedmIoMgmt.
     */
    private static final String IOMGMT_WIFI_ADAPTER_RESOURCE_TYPE = "WifiAdapter";
    /**
     * processResource compares these names with equalsIgnoreCase against each manifest resource
     * type, so the mixed case of "usbAdapter" has no effect on matching. Each match stores that
     * adapter's full URI.
     */
    private static final String IOMGMT_ACCESS_POINT_ADAPTER_RESOURCE_TYPE = "AccessPointAdapter";
    private static final String IOMGMT_ETHERNET_ADAPTER_RESOURCE_TYPE = "EthernetAdapter";
    private static final String IOMGMT_USB_ADAPTER_RESOURCE_TYPE = "usbAdapter";
    
    
    /**
     * A Profiles entry in the manifest is not tied to an adapter by its type. processResource
     * gives it to whichever already known adapter URI it contains.
     */
    private static final String IOMGMT_PROFILES_RESOURCE_TYPE = "Profiles";
    
    /**
     * This name also serves as XML_TAG__IOMGMT__ADAPTERS, the key under which getIoAdapters stores
     * the AdaptersInfo that the adapter end handler appends to.
     */
    private static final String IOMGMT_ADAPTERS_RESOURCE_TYPE = "Adapters";

    
    
    /**
     * log tag - this is the TAG for logging messages
     */
    private static final String TAG = "IoMgmt";

    
    /**
     * These three names do two jobs. They are matched against manifest resource types, and through
     * the XML_TAG aliases below they are the tag-data keys under which each request stores its
     * result object for the handlers.
     */
    private static final String IOMGMT_IO_CONFIG_RESOURCE_TYPE = "IoConfig";
    private static final String IOMGMT_ACTIVE_PROFILES_RESOURCE_TYPE = "ActiveProfile";
    private static final String IOMGMT_PROTOCOLS_RESOURCE_TYPE = "Protocols";
    
    
    /**
     * XML resource - for example "IoConfig"
     */
    private static final String XML_TAG__IOMGMT__IO_CONFIG = IOMGMT_IO_CONFIG_RESOURCE_TYPE;
    
    /**
     * XML resource - IoMgmt resource type
     */
    private static final String XML_TAG__IO_RESOURCE_TYPE = "IoMgmtResourceType";
    
    /**
     * XML resource - IoConfigDyn (devcom)
     */
    private static final String XML_TAG__IOMGMT__IO_CONFIG_DYN = "IoConfigDyn";
    
    /**
     * XML resource - for example "Adapters" - see manifest
     */
    private static final String XML_TAG__IOMGMT__ADAPTERS = IOMGMT_ADAPTERS_RESOURCE_TYPE;
    
    /**
     * XML resource - for example "Adapter" - standard tag
     */
    private static final String XML_TAG__IOMGMT__ADAPTER = "Adapter";
    
    /**
     * XML resource - for example "ActiveProfile" - see manifest
     */
    private static final String XML_TAG__IOMGMT__ACTIVE_PROFILES = IOMGMT_ACTIVE_PROFILES_RESOURCE_TYPE;
    
    /**
     * XML resource - for example "Protocols" - see manifest
     */
    private static final String XML_TAG__IOMGMT__PROTOCOLS = IOMGMT_PROTOCOLS_RESOURCE_TYPE;
    
    
    /**
     * XML start/end tag - namespace: io, main tag: Adapter - it is {http://www.hp.com/schemas/imaging/con/ledm/iomgmt/2008/11/30}Adapter
     */
    private static final String XML_TAG__IO__ADAPTER = "Adapter";
    /**
     * This key is not an XML element name. It holds the AdapterHardwareConfig being filled between
     * an Adapter start tag and its end tag.
     */
    private static final String STORAGE__TAG__ADAPTER = "Store_ADAPTER";
    /**
     * The Protocols handler copies this element into ipV4Address. Through the
     * XML_TAG__DD_IPADDRESS alias, the IoConfigDyn handler instead routes it by the last
     * IPVersionSupport value it saw.
     */
    private static final String XML_TAG__IOMGMT__IPADDRESS = "IPAddress";
    
    

    /**
     * The IoConfigDyn handler does not store the values of IPVersionSupport and ApplicationSupport
     * in the result. It keeps them as tag data so it can decide where the IPAddress or
     * ApplicationServiceName that follows belongs.
     */
    private static final String XML_TAG__DD_IPVERSION = "IPVersionSupport";
    private static final String XML_TAG__DD_APPLICATION_SERVICE_NAME = "ApplicationServiceName";
    private static final String XML_TAG__DD_APPLICATION_SUPPORT = "ApplicationSupport";
    
    private static final String XML_TAG__DD__IPV6ADDRESS = "IPv6Address";
    private static final String XML_TAG__DD__IPV4ADDRESS = "IPv4Address";
    private static final String XML_TAG__DD__POWER = "Power";
    /**
     * Both Power constants hold the same text and therefore match the same element. The init
     * registration and the power payload both use XML_TAG__DD_POWER.
     */
    private static final String XML_TAG__DD_POWER = "Power";

    private static final String XML_TAG__DD_IPADDRESS = XML_TAG__IOMGMT__IPADDRESS;
    /**
     * The element name IsConnected is matched exactly as spelled here. Its text is stored in
     * AdapterHardwareConfig.isConnected unparsed.
     */
    private static final String XML_TAG__DD_CONNECTON = "IsConnected";
    private static final String XML_TAG__DD_NAME = "Name";
    private static final String XML_TAG__DD_MACADDRESS = "MacAddress";
    /**
     * ResourceURI, IoMgmtResourceType and SignalStrength are read from each Adapter element of the
     * Adapters response, alongside the name, power and MAC address tags.
     */
    private static final String XML_TAG__DD_DEVICE_PORT_TYPE = "DeviceConnectivityPortType";
    private static final String XML_TAG__DD_RESOURCE_URI = "ResourceURI";
    private static final String XML_TAG__DD_HARDWARE_ADDR = "HardwareAddress";
    
    /**
     * Only these two Hostname constants are registered for the IoConfig response, so they alone
     * feed Info.hostName and Info.defaultHostName.
     */
    private static final String XML_TAG__DD__HOSTNAME = "Hostname";
    private static final String XML_TAG__DD__DEFAULTHOSTNAME = "DefaultHostname";
    private static final String XML_TAG__IO__HARDWARE_CONFIG = "HardwareConfig";

    private static final String XML_TAG__DD3__HOSTNAME = "Hostname";
    
    private static final String XML_TAG__DD3__DEFAULTHOSTNAME = "DefaultHostname";

    /**
     * CurrentHostname is read from the IoConfigDyn response into IOConfigDynInfo.hostName. That
     * response's other host name tags are not registered and are not read.
     */
    private static final String XML_TAG__DD3_CURRENT_HOSTNAME = "CurrentHostname";

    /**
     * These are the active-profile elements. SSID and PassPhrase are kept both as received and as
     * text decoded by convertHexToString, while EncryptionType is kept as received.
     */
    private static final String XML_TAG__WIFI_SSID = "SSID";
    private static final String XML_TAG__WIFI_ENCRYPTION = "EncryptionType";
    private static final String XML_TAG__WIFI_PASSPHRASE = "PassPhrase";

    private static final String XML_TAG__WIFI_SIGNAL_STRENGTH = "SignalStrength";
  
    
    /**
     * Closes, in reverse order, the three elements that PRE_JOB_STATEMENTS opens. getSwitchOnXML
     * joins them as ...<dd:Power>on</dd:Power></io:HardwareConfig></io:Adapter>.
     */
    private static final String POST_JOB_STATEMENTS = "</dd:Power></io:HardwareConfig></io:Adapter>";
    /**
     * The root Adapter element declares both namespace prefixes, so the nested HardwareConfig and
     * Power elements resolve without declarations of their own.
     */
    private static final String PRE_JOB_STATEMENTS =
            "<io:Adapter " +
                "xmlns:io=\"http://www.hp.com/schemas/imaging/con/ledm/iomgmt/2008/11/30\" " +
                "xmlns:dd=\"http://www.hp.com/schemas/imaging/con/dictionaries/1.0/\">" +
              "<io:HardwareConfig><dd:Power>";
    private static final String ON = "on";
    
    
    /**
     * Only getSwitchOnXML prepends this declaration. The RestXMLWriter path in createPowerPayload
     * does not add it itself.
     */
    private final static String XML_PROCESSING_STATEMENT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";    
    /**
     * These strings are passed both to the RestXMLWriter constructor and as the schema argument of
     * every write call in createPowerPayload. The constructor arguments and the write calls must
     * therefore use the same strings.
     */
    private final static String XML_SCHEMA__ADAPTER = "io,http://www.hp.com/schemas/imaging/con/ledm/iomgmt/*,"; // used for start tag below
    private final static String XML_SCHEMA__DD = "dd,http://www.hp.com/schemas/imaging/con/dictionaries/*,1.0";
    
    
    
    /**
     * saveInstanceState writes these keys and processResource reads them back. If a key is changed
     * on only one side, Bundle.getString returns null for the missing key and that URI field
     * becomes null after a restore.
     */
    private static final String BUNDLE_KEY__IO_CONFIG_URI = "ioConfigURI";
    private static final String BUNDLE_KEY__ADAPTERS_URI = "adaptersURI";
    
    
    /**
     * Each adapter kind has four keys: adapter, profiles, active profile and protocol URI. The
     * other three groups below follow the same pattern.
     */
    private static final String BUNDLE_KEY__WIFI_ADAPTER_URI = "wifiAdaptersURI";
    private static final String BUNDLE_KEY__WIFI_PROFILES_URI = "profilesURI";
    private static final String BUNDLE_KEY__WIFI_ACTIVE_PROFILES_URI = "ActiveProfilesURI";
    private static final String BUNDLE_KEY__WIFI_PROTOCOL_URI = "protocolURI";

    private static final String BUNDLE_KEY__USB_ADAPTER_URI = "usbAdaptersURI";
    private static final String BUNDLE_KEY__USB_PROFILES_URI = "usbProfilesURI";
    private static final String BUNDLE_KEY__USB_ACTIVE_PROFILES_URI = "UsbActiveProfilesURI";
    private static final String BUNDLE_KEY__USB_PROTOCOL_URI = "usbProtocolURI";

    private static final String BUNDLE_KEY__ACCESS_POINT_PROFILES_URI = "accessPointProfilesURI";
    private static final String BUNDLE_KEY__ACCESS_POINT_ADAPTER_URI = "accessPointAdaptersURI";
    private static final String BUNDLE_KEY__ACCESS_POINT_ACTIVE_PROFILES_URI = "AccessPointActiveProfilesURI";
    private static final String BUNDLE_KEY__ACCESS_POINT_PROTOCOL_URI = "accessPointProtocolURI";
    
    private static final String BUNDLE_KEY__ETHERNET_ADAPTER_URI = "ethernetAdaptersURI";
    private static final String BUNDLE_KEY__ETHERNET_PROFILES_URI = "ethernetProfilesURI";
    private static final String BUNDLE_KEY__ETHERNET_ACTIVE_PROFILES_URI = "EthernetActiveProfilesURI";
    private static final String BUNDLE_KEY__ETHERNET_PROTOCOL_URI = "ethernetProtocolURI";
    
    		
    /**
     * XML processing - handler for tag data
     */
    private RestXMLTagHandler devMgmtIOConfigDynInfoHandler;
    /**
     * init creates one handler per response kind and reuses it for every request. Each request
     * sets a new result object on it before parsing and calls cleanupData afterwards, so no result
     * leaks into the next request.
     */
    private RestXMLTagHandler ioMgmtInfoHandler;
    private RestXMLTagHandler ioMgmtActiveProfileHandler;
    private RestXMLTagHandler ioMgmtAdapterInfoHandler;
    
    private RestXMLTagHandler ioMgmtProtocolInfoHandler;
    /**
     * This is an instance field. getWifiMacAddress, getAdapterInfo and getIoAdapters each declare
     * a local variable of the same name, which hides the field inside those methods.
     */
    AdaptersInfo adaptersInfo = null;
    
    

    /**
     * Resource URIs found in the device manifest (or restored from the saved instance state).
     */
    private String ioMgmtIoConfigURI = "";
    /**
     * Empty until processResource sets it. getIoAdapters issues its GET against this value, and
     * processResource returns 1 when both it and the IoConfig URI are empty.
     */
    private String ioMgmtAdaptersURI = ""; 
    
    
    /**
     * An empty string means the manifest did not list that adapter. The contains checks in
     * processResource skip empty adapter URIs, because every string contains "".
     */
    private String ioMgmtWifiAdapterUri = ""; 
    private String ioMgmtAccessPointAdapterUri = ""; 
    private String ioMgmtEthernetAdapterUri = ""; 
    private String ioMgmtUsbAdapterUri = ""; 
    
    
    /**
     * Each of these fields is set only when a Profiles entry's URI contains the matching adapter
     * URI. They are assigned in the order wifi, access point, Ethernet, USB, and the first match
     * wins.
     */
    private String ioMgmtWifiProfileUri = "";
    private String ioMgmtAccessPointProfileUri = "";
    private String ioMgmtEthernetProfileUri = "";
    private String ioMgmtUsbProfileUri = "";
    
    
    /**
     * getAdapterActiveProfileUri chooses among these fields. The SSID association PUT always
     * targets the wifi one.
     */
    private String ioMgmtWifiActiveProfileUri = "";
    
    private String ioMgmtAccessPointActiveProfileUri = "";
    private String ioMgmtEthernetActiveProfileUri = "";
    private String ioMgmtUsbActiveProfileUri = "";
    
    /**
     * getAdapterProtocolUri chooses among these fields. When the chosen one is empty, the protocol
     * request falls back to the matching active-profile URI.
     */
    private String ioMgmtWifiProtocolUri = "";
    
    private String ioMgmtAccessPointProtocolUri = "";
    private String ioMgmtEthernetProtocolUri = "";
    private String ioMgmtUsbProtocolUri = "";
    
    /**
     * This field comes from its own manifest entry, ledm:hpLedmIoConfigDyn, and is not among the
     * values saveInstanceState stores.
     */
    private String devMgmtIOConfigDynlUri = "";

    /**
     * Adapter names are compared after toUpperCase(Locale.US) everywhere in this class, so "WIFI0"
     * and "wifi0" both select Wifi0. These fields are static but not final.
     */
    public static String ADAPTER_WIFI0 = "Wifi0";
    public static String ADAPTER_WIFI1 = "Wifi1";
    public static String ADAPTER_USB = "Usb0";
    public static String ADAPTER_ETH0 = "eth0";
    public static String ADAPTER_WIFIUAP = "wifiUAP";
     
    /**
     * A ResourceURI value is kept on an adapter only if it contains this path fragment. Any other
     * ResourceURI text leaves resourceURI null.
     */
    static String IOMGMT_ADAPTERS = "/IoMgmt/Adapters/";
     
    /**
     * true if the manifest lists an IoConfig resource
     */
    Boolean mIsIoConfigSupported = false;
    
    /**
     * true if all URIs needed for wireless setup were found in the manifest
     */
    Boolean mIsWirelessSetupSupported = false;

    /**
     * Collects Hostname and DefaultHostname from the IoConfig resource.
     */
    private RestXMLTagHandler.XMLEndTagHandler _dd_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {

        // The Info is found under the IoConfig key, where the IoConfig GET stored it before
        // parsing. If nothing is stored there, the value is dropped.
        @Override
        public void process(RestXMLTagHandler h, RestXMLParser.XMLTagStack tagStack,
                String uri, String localName, String fieldText) {
            Info info = (Info)h.getTagData(XML_TAG__IOMGMT__IO_CONFIG);
            if (info != null) {
                // Empty element text is ignored, so a blank Hostname does not replace a value
                // already set by an earlier element of the same name.
                if(!TextUtils.isEmpty(fieldText)) {
                if (XML_TAG__DD__HOSTNAME.equals(localName))
                    info.hostName = fieldText;
                else if (XML_TAG__DD__DEFAULTHOSTNAME.equals(localName))
                    info.defaultHostName = fieldText;
                }
            }
        }
    };
    
   
    /**
     * Collects the IPv4 and IPv6 addresses from the Protocols resource.
     */
    private RestXMLTagHandler.XMLEndTagHandler _protocol_dd_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {

        @Override
        public void process(RestXMLTagHandler h, RestXMLParser.XMLTagStack tagStack,
                String uri, String localName, String fieldText) {
            if (mIsDebuggable) {
                Log.d(TAG,"XMLEndTagHandler Protocol localName"  +  localName  + " data: " + fieldText);
            }
            // getIoCommandProtocol stores this ProtocolInfo before parsing. Both the secure
            // attempt and the plain retry seed a new object.
            ProtocolInfo info = (ProtocolInfo)h.getTagData(XML_TAG__IOMGMT__PROTOCOLS);
            if (info != null) {
            
                if(!TextUtils.isEmpty(fieldText)) {
                // IPv4Address and IPAddress both write ipV4Address. If a response carries both,
                // the one that closes later in the document wins.
                if (XML_TAG__DD__IPV4ADDRESS.equals(localName))
                    info.ipV4Address = fieldText;
                else if (XML_TAG__IOMGMT__IPADDRESS.equals(localName))
                    info.ipV4Address = fieldText;
                else if(XML_TAG__DD__IPV6ADDRESS.equals(localName))
                    info.ipV6Address = fieldText;
                }
            }
        }
    };
    
    /**
     * Collects SSID, encryption type and pass phrase from the active profile.
     * SSID and pass phrase are hex encoded and are also kept as decoded text.
     */
    private RestXMLTagHandler.XMLEndTagHandler _active_profile_dd_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {

        @Override
        public void process(RestXMLTagHandler h, RestXMLParser.XMLTagStack tagStack,
                String uri, String localName, String wifiServiceHRef) {
            // getAdapterActiveProfile stores this ActiveProfileInfo before parsing. The last
            // parameter, despite its name, carries the element text.
            ActiveProfileInfo info = (ActiveProfileInfo)h.getTagData(XML_TAG__IOMGMT__ACTIVE_PROFILES);
            if (info != null) {
                if(!TextUtils.isEmpty(wifiServiceHRef)) {
                if (XML_TAG__WIFI_SSID.equals(localName)) {
                	info.ssid = wifiServiceHRef;
                	// Keeps the hex string as received and also its decoding into one char per
                	// digit pair. A string with 6 hex digits decodes to 3 characters.
                	info.ssidAscii = convertHexToString(info.ssid);
                }
                else if(XML_TAG__WIFI_ENCRYPTION.equals(localName))
                    info.encryptionType = wifiServiceHRef;
                else if(XML_TAG__WIFI_PASSPHRASE.equals(localName)) {
                	info.passPhrase = wifiServiceHRef;
                	// The pass phrase is decoded the same way. The request log in
                	// getAdapterActiveProfile prints only ssid and encryptionType, not the pass
                	// phrase.
                	info.passPhraseAscii = convertHexToString(info.passPhrase);
                }
                }
            }
        }
    };

    /**
     * Starts a new AdapterHardwareConfig for each Adapter element of the Adapters resource.
     */
    private RestXMLTagHandler.XMLStartTagHandler _adapter_dd_subfield__start = new RestXMLTagHandler.XMLStartTagHandler() {

        @Override
        public void process(RestXMLTagHandler h, RestXMLParser.XMLTagStack tagStack,
                String uri, String localName, Attributes attr) {
          
            // A new object is made for each Adapter element and replaces any earlier one under the
            // storage key. Fields from one adapter therefore never carry into the next.
            if (XML_TAG__IO__ADAPTER.equals(localName)) {
                AdapterHardwareConfig adapterInfo = new AdapterHardwareConfig();
                h.setTagData(STORAGE__TAG__ADAPTER, adapterInfo);
            }
        }
    };
   
    /**
     * Fills the current AdapterHardwareConfig and adds it to the AdaptersInfo when the Adapter element ends.
     */
    private RestXMLTagHandler.XMLEndTagHandler _adapter_dd_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {

        @Override
        public void process(RestXMLTagHandler h, RestXMLParser.XMLTagStack tagStack,
                String uri, String localName, String fieldText) {
            // Inner elements close before their Adapter does, so their values reach the current
            // object first. The closing Adapter tag then files the object.
            AdapterHardwareConfig adapterInfo = (AdapterHardwareConfig)h.getTagData(STORAGE__TAG__ADAPTER);
            if (adapterInfo != null) {
            	
            	// The closing Adapter tag appends the finished object to the list and clears the
            	// storage key. Fields that close outside any Adapter then find null and are
            	// dropped.
            	if (XML_TAG__IO__ADAPTER.equals(localName)) {
            		// the collection set by getIoAdapters before parsing
                    AdaptersInfo currentConfig = (AdaptersInfo)h.getTagData(XML_TAG__IOMGMT__ADAPTERS);
                    
                    if (mIsDebuggable) {
                        deviceContext.log(Log.DEBUG, TAG, adapterInfo.toString());
                    }
                    currentConfig.mAdapterHWConfig.add(adapterInfo);
                    
                    if (mIsDebuggable) {
                        deviceContext.log(Log.DEBUG, TAG, currentConfig.toString());
                    }
                    // Clearing the key here means a stray field after this Adapter cannot change
                    // the object that was just appended.
                    h.setTagData(STORAGE__TAG__ADAPTER, null); // clear the tag (it was used during processing)
                } else if (XML_TAG__DD_POWER.equals(localName) && !TextUtils.isEmpty(fieldText))
                    adapterInfo.power = fieldText;
                else if (XML_TAG__DD_CONNECTON.equals(localName) && !TextUtils.isEmpty(fieldText))
                    adapterInfo.isConnected = fieldText;
                else if (XML_TAG__DD_NAME.equals(localName) && !TextUtils.isEmpty(fieldText))
                    adapterInfo.name = fieldText;
                else if (XML_TAG__DD_MACADDRESS.equals(localName) && !TextUtils.isEmpty(fieldText))
                    adapterInfo.macAddress = fieldText;
                else if (XML_TAG__DD_DEVICE_PORT_TYPE.equals(localName) && !TextUtils.isEmpty(fieldText))
                    adapterInfo.deviceConnectivityPortType = fieldText;
                else if (XML_TAG__DD_RESOURCE_URI.equals(localName) && !TextUtils.isEmpty(fieldText)) {
                    // For example, a value under /IoMgmt/Adapters/ is kept, while a value outside
                    // that path leaves resourceURI null.
                    if (fieldText.contains(IOMGMT_ADAPTERS)) {
                        adapterInfo.resourceURI = fieldText;
                    }
                } else if (XML_TAG__IO_RESOURCE_TYPE.equals(localName) && !TextUtils.isEmpty(fieldText))
                    adapterInfo.resourceType = fieldText;
                else if (XML_TAG__WIFI_SIGNAL_STRENGTH.equals(localName) && !TextUtils.isEmpty(fieldText)) {
                    // SignalStrength is stored as received. Nothing here converts it to a number.
                    adapterInfo.signalStrength = fieldText;
                }
            }
        }
    };

    /**
     * Collects host name, hardware address, Bonjour name and IP addresses from the IoConfigDyn resource.
     * ApplicationSupport and IPVersionSupport are stored so the following value can be assigned.
     */
    private RestXMLTagHandler.XMLEndTagHandler _io_config_dyn_dd_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {

        @Override
        public void process(RestXMLTagHandler h, RestXMLParser.XMLTagStack tagStack,
                String uri, String localName, String fieldText) {
            if (mIsDebuggable) {
                Log.d(TAG, "XMLEndTagHandler devMgmtIOConfigDynInfoHandler localName" + localName + " data: " + fieldText);
            }
            // The IoConfigDyn GET stores this object before parsing. Its protocolInfo is created
            // in the constructor, so the address branches below can write into it directly.
            IOConfigDynInfo info = (IOConfigDynInfo)h.getTagData(XML_TAG__IOMGMT__IO_CONFIG_DYN);
            if (info != null) {
                if (!TextUtils.isEmpty(fieldText)) {
                if (XML_TAG__DD3_CURRENT_HOSTNAME.equals(localName))
                    info.hostName = fieldText;
                else if (XML_TAG__DD_HARDWARE_ADDR.equals(localName))
                    info.macAddress = fieldText;
                else if (XML_TAG__DD_APPLICATION_SUPPORT.equals(localName))
                    h.setTagData(XML_TAG__DD_APPLICATION_SUPPORT, fieldText);
                else if (XML_TAG__DD_APPLICATION_SERVICE_NAME.equals(localName)) {
                    // bonjourName is set only when the remembered ApplicationSupport equals the
                    // literal compared here. A service name that arrives before any
                    // ApplicationSupport compares against null and is skipped.
                    if ("Bonjour".equals((String)h.getTagData(XML_TAG__DD_APPLICATION_SUPPORT)))
                        info.bonjourName = fieldText;
                }
                else if (XML_TAG__DD_IPVERSION.equals(localName))
                    h.setTagData(XML_TAG__DD_IPVERSION, fieldText);
                else if (XML_TAG__DD_IPADDRESS.equals(localName)) {
                    // Relies on an IPVersionSupport element having been seen earlier in the same
                    // response. "IPv4" and "IPV6" match regardless of case, and any other version
                    // value stores neither address.
                    String ipVersion = (String)h.getTagData(XML_TAG__DD_IPVERSION);
                    if (ipVersion.equalsIgnoreCase("ipv4"))
                        info.protocolInfo.ipV4Address = fieldText;
                    if (ipVersion.equalsIgnoreCase("ipv6"))
                        info.protocolInfo.ipV6Address = fieldText;
                }
                }
            }
        }
    };

    /**
     * Package-private, so only code in this package can create the instance that Device later
     * calls through init, processResource and processRequest.
     */
    IoMgmt() {
    }

    /**
     * the containing class for parsing the IoConfig tag for hostname and default hostname fields
     */
    public final class Info {
        /**
         * Both fields stay null unless the IoConfig response contains non-empty elements of those
         * names.
         */
        public String hostName = null;
        public String defaultHostName = null;

        /**
         * Info is a non-static inner class with a private constructor, so only this class, through
         * the IoConfig request, creates it.
         */
        private Info() {

        }

        @Override
		public String toString() {
            return " hostName: " + hostName  + " defaultHostName: " + defaultHostName;
        }
    }

    /**
     * containing class for parsing results in the active profile.
     */
    public final class ActiveProfileInfo {
        /**
         * ssid keeps the hex text from the device, and ssidAscii keeps its pair-by-pair decoding.
         */
        public String ssid = null;
        public String ssidAscii = null;

        /**
         * Stored exactly as the device sends it, with no decoding.
         */
        public String encryptionType = null;

        public String passPhrase = null;
        public String passPhraseAscii = null;
        private ActiveProfileInfo() {

        }

        @Override
		public String toString() {
            return " ssid: " + ssid +  " ssidAscii: " + ssidAscii +  " encryption Type: " + encryptionType +  " passPhrase " + passPhrase +  " passPhraseAscii: " + passPhraseAscii ;
        }
    }

    /**
     * containing class for parsing results of the Protocols resource (IPv4 and IPv6 address).
     */
    public final class ProtocolInfo {
        /**
         * ipV4Address is filled from either IPv4Address or IPAddress, and ipV6Address from
         * IPv6Address. Both stay null when absent.
         */
        public String ipV4Address = null;
        public String ipV6Address = null;

        private ProtocolInfo() {

        }

        @Override
		public String toString() {
            return " ipV4Address: " + ipV4Address +  " ipv6Address " + ipV6Address ;
        }
    }

    /**
     * Holds the result of the IoConfigDyn GET. It is returned only when that GET answers 200;
     * otherwise the message obj is null.
     */
    public final class IOConfigDynInfo {
    	public ProtocolInfo protocolInfo = null;
    	
        public String hostName = null;
        public String bonjourName = null;
        public String macAddress = null;
        

        private IOConfigDynInfo() {
        	// Created eagerly, so the IoConfigDyn handler and toString can use protocolInfo
        	// without a null check.
        	protocolInfo = new ProtocolInfo();
        	
        	// This log runs on every construction, not only when mIsDebuggable is set.
        	Log.d(TAG,"IOConfigDynInfo constructor");
        }

        @Override
		public String toString() {
            return " hostName: " + hostName +  " bonjourName: " + bonjourName +  " macAddress: " + macAddress + protocolInfo.toString() ;
        }
    }

    @Override
    String[] getSupportedResources() {
        // Device calls processResource once for each of these two manifest types. Each type fills
        // its own URI fields.
        return new String[] { IOMGMT_RESOURCE_TYPE_MANIFEST, IO_CONFIG_RESOURCE_TYPE_DYN };
    }

    /**
     * sets up the XML tag handlers used for parsing the responses
     */
    @Override
    int init(Device device) {
        // The handlers are built only when the base init returns 0. Otherwise they stay null and
        // the base result is passed back unchanged.
        int result = super.init(device);
        if (result == 0) {
            // Only Hostname and DefaultHostname are registered, so the IoConfig end handler sees
            // no other element.
            ioMgmtInfoHandler = new RestXMLTagHandler();
            ioMgmtInfoHandler.setXMLHandler(XML_TAG__DD__HOSTNAME, null, _dd_subfield__end);
            ioMgmtInfoHandler.setXMLHandler(XML_TAG__DD__DEFAULTHOSTNAME, null, _dd_subfield__end);

            // The three active-profile elements share one end callback, which decides by localName
            // what to store.
            ioMgmtActiveProfileHandler = new RestXMLTagHandler();
            ioMgmtActiveProfileHandler.setXMLHandler(XML_TAG__WIFI_SSID, null, _active_profile_dd_subfield__end);
            ioMgmtActiveProfileHandler.setXMLHandler(XML_TAG__WIFI_ENCRYPTION, null, _active_profile_dd_subfield__end);
            ioMgmtActiveProfileHandler.setXMLHandler(XML_TAG__WIFI_PASSPHRASE, null, _active_profile_dd_subfield__end);

            ioMgmtAdapterInfoHandler = new RestXMLTagHandler();
            // The Adapters element is registered with no start or end callback.
            ioMgmtAdapterInfoHandler.setXMLHandler(XML_TAG__IOMGMT__ADAPTERS, null, null);
            // Adapter alone gets a start callback, to create the per-adapter object. All the field
            // elements share the end callback that also finishes the Adapter.
            ioMgmtAdapterInfoHandler.setXMLHandler(XML_TAG__IO__ADAPTER, _adapter_dd_subfield__start, _adapter_dd_subfield__end);
            ioMgmtAdapterInfoHandler.setXMLHandler(XML_TAG__DD_NAME, null, _adapter_dd_subfield__end);
            ioMgmtAdapterInfoHandler.setXMLHandler(XML_TAG__DD_POWER, null, _adapter_dd_subfield__end);
            ioMgmtAdapterInfoHandler.setXMLHandler(XML_TAG__DD_CONNECTON, null, _adapter_dd_subfield__end);
            ioMgmtAdapterInfoHandler.setXMLHandler(XML_TAG__DD_MACADDRESS, null, _adapter_dd_subfield__end);
            ioMgmtAdapterInfoHandler.setXMLHandler(XML_TAG__DD_DEVICE_PORT_TYPE, null, _adapter_dd_subfield__end);
            ioMgmtAdapterInfoHandler.setXMLHandler(XML_TAG__DD_RESOURCE_URI, null, _adapter_dd_subfield__end);
            ioMgmtAdapterInfoHandler.setXMLHandler(XML_TAG__IO_RESOURCE_TYPE, null, _adapter_dd_subfield__end);
            ioMgmtAdapterInfoHandler.setXMLHandler(XML_TAG__WIFI_SIGNAL_STRENGTH, null, _adapter_dd_subfield__end);

            // IPAddress is registered for the Protocols response as well as for IoConfigDyn, so
            // either response shape yields an IPv4 address.
            ioMgmtProtocolInfoHandler = new RestXMLTagHandler();
            ioMgmtProtocolInfoHandler.setXMLHandler(XML_TAG__DD__IPV4ADDRESS, null, _protocol_dd_subfield__end);
            ioMgmtProtocolInfoHandler.setXMLHandler(XML_TAG__DD__IPV6ADDRESS, null, _protocol_dd_subfield__end);
            ioMgmtProtocolInfoHandler.setXMLHandler(XML_TAG__IOMGMT__IPADDRESS, null, _protocol_dd_subfield__end);

            // ApplicationSupport and IPVersionSupport must be registered here, or the service name
            // and IP address branches would never see the context values they depend on.
            devMgmtIOConfigDynInfoHandler = new RestXMLTagHandler();
            devMgmtIOConfigDynInfoHandler.setXMLHandler(XML_TAG__DD3_CURRENT_HOSTNAME, null, _io_config_dyn_dd_subfield__end);
            devMgmtIOConfigDynInfoHandler.setXMLHandler(XML_TAG__DD_HARDWARE_ADDR, null, _io_config_dyn_dd_subfield__end);
            devMgmtIOConfigDynInfoHandler.setXMLHandler(XML_TAG__DD_IPVERSION, null, _io_config_dyn_dd_subfield__end);
            devMgmtIOConfigDynInfoHandler.setXMLHandler(XML_TAG__DD_IPADDRESS, null, _io_config_dyn_dd_subfield__end);
            devMgmtIOConfigDynInfoHandler.setXMLHandler(XML_TAG__DD_APPLICATION_SUPPORT, null, _io_config_dyn_dd_subfield__end);
            devMgmtIOConfigDynInfoHandler.setXMLHandler(XML_TAG__DD_APPLICATION_SERVICE_NAME, null, _io_config_dyn_dd_subfield__end);
        }
        return result;
    }

    /**
     * assists getting/restoring instance state
     */
    @Override
	Bundle saveInstanceState() {
        // Stores all 18 adapter-related URIs: IoConfig, Adapters and four per adapter kind.
        // processResource restores them when it is passed a non-null Bundle.
        Bundle saveState = new Bundle();
        saveState.putString(BUNDLE_KEY__IO_CONFIG_URI, ioMgmtIoConfigURI);
        saveState.putString(BUNDLE_KEY__ADAPTERS_URI,  ioMgmtAdaptersURI);

        saveState.putString(BUNDLE_KEY__WIFI_ADAPTER_URI,  ioMgmtWifiAdapterUri);
        saveState.putString(BUNDLE_KEY__WIFI_PROFILES_URI,  ioMgmtWifiProfileUri);
        
        
        saveState.putString(BUNDLE_KEY__WIFI_ACTIVE_PROFILES_URI,  ioMgmtWifiActiveProfileUri);
        saveState.putString(BUNDLE_KEY__WIFI_PROTOCOL_URI,  ioMgmtWifiProtocolUri);
 
        saveState.putString(BUNDLE_KEY__ACCESS_POINT_ADAPTER_URI,  ioMgmtAccessPointAdapterUri);
        saveState.putString(BUNDLE_KEY__ACCESS_POINT_PROFILES_URI,  ioMgmtAccessPointProfileUri);
        
        
        saveState.putString(BUNDLE_KEY__ACCESS_POINT_ACTIVE_PROFILES_URI,  ioMgmtAccessPointActiveProfileUri);
        saveState.putString(BUNDLE_KEY__ACCESS_POINT_PROTOCOL_URI,  ioMgmtAccessPointProtocolUri);
      
        
        saveState.putString(BUNDLE_KEY__ETHERNET_ADAPTER_URI,  ioMgmtEthernetAdapterUri);
        saveState.putString(BUNDLE_KEY__ETHERNET_PROFILES_URI,  ioMgmtEthernetProfileUri);
        
        
        saveState.putString(BUNDLE_KEY__ETHERNET_ACTIVE_PROFILES_URI,  ioMgmtEthernetActiveProfileUri);
        saveState.putString(BUNDLE_KEY__ETHERNET_PROTOCOL_URI,  ioMgmtEthernetProtocolUri);
        
        saveState.putString(BUNDLE_KEY__USB_ADAPTER_URI,  ioMgmtUsbAdapterUri);
        saveState.putString(BUNDLE_KEY__USB_PROFILES_URI,  ioMgmtUsbProfileUri);
        saveState.putString(BUNDLE_KEY__USB_ACTIVE_PROFILES_URI,  ioMgmtUsbActiveProfileUri);
        saveState.putString(BUNDLE_KEY__USB_PROTOCOL_URI,  ioMgmtUsbProtocolUri);
        return saveState;
    }

    /**
     * Checks the supported resources in this LEDM service instance.
     * <p>
     * For ledm:hpLedmIoMgmt the adapter, profile, active profile and protocol URIs are read
     * from the manifest (or the saved instance state); the profile, active profile and protocol
     * URIs are assigned to the adapter whose URI they contain.
     */
    @Override
	int processResource(String name, String uri, ManifestParser pullParser, Bundle savedInstanceState) {
    	if (mIsDebuggable) {
			Log.d(TAG," processResource entry: " +  " resourceType " + name + " resourceURI: " + uri);
		}
        // Reset on every call. Only the IoMgmt branch recomputes it, so after a call for the
        // IoConfigDyn entry it reads false.
        mIsIoConfigSupported = false;

        // A resource name matching neither supported type leaves this failure code in place.
        int returnCode = Device.LEDM_HANDLER_PROCESS_RESULT__FAILED;
        if (IO_CONFIG_RESOURCE_TYPE_DYN.equals(name)) {  //entry for:  ledm:hpLedmIoConfigDyn
        	// The URI is accepted as given. A non-null value is enough for success, even if it is
        	// empty.
        	devMgmtIOConfigDynlUri = uri;
        	if (devMgmtIOConfigDynlUri != null)
        		returnCode = 0;
        	else
        		returnCode = Device.LEDM_HANDLER_PROCESS_RESULT__FAILED;
            if (mIsDebuggable) {
        		if (returnCode == 0) {
        			deviceContext.log(Log.ERROR, TAG, "devMgmtIOConfigDynlUri: " + devMgmtIOConfigDynlUri);
        			Log.e(TAG, "devMgmtIOConfigDynlUri: " + devMgmtIOConfigDynlUri);
        		}
        		else {
        			deviceContext.log(Log.ERROR, TAG, "devMgmtIOConfigDynlUri: not supported (fine typically supported in Laserjet ");
        			Log.e(TAG, "devMgmtIOConfigDynlUri: not supported (fine typically supported in Laserjet ");
        		}
            }
        }
        else if (IOMGMT_RESOURCE_TYPE_MANIFEST.equals(name)) {
            // A saved Bundle takes precedence, and the manifest is not parsed at all in that case.
            // Keys missing from the Bundle leave the matching fields null.
            if (savedInstanceState != null) {
                ioMgmtIoConfigURI = savedInstanceState.getString(BUNDLE_KEY__IO_CONFIG_URI);
                ioMgmtAdaptersURI = savedInstanceState.getString(BUNDLE_KEY__ADAPTERS_URI);

                
                ioMgmtWifiAdapterUri = savedInstanceState.getString(BUNDLE_KEY__WIFI_ADAPTER_URI);
                ioMgmtWifiProfileUri = savedInstanceState.getString(BUNDLE_KEY__WIFI_PROFILES_URI);
                ioMgmtWifiActiveProfileUri = savedInstanceState.getString(BUNDLE_KEY__WIFI_ACTIVE_PROFILES_URI);
                ioMgmtWifiProtocolUri = savedInstanceState.getString(BUNDLE_KEY__WIFI_PROTOCOL_URI);
                
                
                ioMgmtAccessPointAdapterUri = savedInstanceState.getString(BUNDLE_KEY__ACCESS_POINT_ADAPTER_URI);
                ioMgmtAccessPointProfileUri = savedInstanceState.getString(BUNDLE_KEY__ACCESS_POINT_PROFILES_URI);
                ioMgmtAccessPointActiveProfileUri = savedInstanceState.getString(BUNDLE_KEY__ACCESS_POINT_ACTIVE_PROFILES_URI);
                ioMgmtAccessPointProtocolUri = savedInstanceState.getString(BUNDLE_KEY__ACCESS_POINT_PROTOCOL_URI);
                
                
                ioMgmtEthernetAdapterUri = savedInstanceState.getString(BUNDLE_KEY__ETHERNET_ADAPTER_URI);
                ioMgmtEthernetProfileUri = savedInstanceState.getString(BUNDLE_KEY__ETHERNET_PROFILES_URI);
                ioMgmtEthernetActiveProfileUri = savedInstanceState.getString(BUNDLE_KEY__ETHERNET_ACTIVE_PROFILES_URI);
                ioMgmtEthernetProtocolUri = savedInstanceState.getString(BUNDLE_KEY__ETHERNET_PROTOCOL_URI);
                
                ioMgmtUsbAdapterUri = savedInstanceState.getString(BUNDLE_KEY__USB_ADAPTER_URI);
                ioMgmtUsbProfileUri = savedInstanceState.getString(BUNDLE_KEY__USB_PROFILES_URI);
                ioMgmtUsbActiveProfileUri = savedInstanceState.getString(BUNDLE_KEY__USB_ACTIVE_PROFILES_URI);
                ioMgmtUsbProtocolUri = savedInstanceState.getString(BUNDLE_KEY__USB_PROTOCOL_URI);
            }
            else if (pullParser != null) {
                // The callback runs once per manifest resource node. Adapter nodes must be
                // reported before their Profiles, ActiveProfile or Protocols nodes, because those
                // are assigned by containment in an adapter URI that is already known.
                pullParser.parseManifest(uri, new ManifestParser.ManifestResourceCallback() {
                    @Override
                    public void resourceNode(boolean isIncremental, String resourceType,
                                             String relativeURI, String fullURI) {
                        if (resourceType != null) {
                        	// Resource types are compared with equalsIgnoreCase. A null
                        	// resourceType is skipped entirely.
                        	if (XML_TAG__IOMGMT__IO_CONFIG.equalsIgnoreCase(resourceType)) {
                                ioMgmtIoConfigURI = fullURI;
                                if (mIsDebuggable) deviceContext.log(Log.WARN, TAG, "! processResource:ioMgmtIoConfigURI: " + ioMgmtIoConfigURI);
                            } 
                        	else if (XML_TAG__IOMGMT__ADAPTERS.equalsIgnoreCase(resourceType)) {
                                ioMgmtAdaptersURI = fullURI;
                                if (mIsDebuggable) deviceContext.log(Log.WARN, TAG, "! processResource:ioMgmtAdaptersURI: " + ioMgmtAdaptersURI);
                            }
                        	else if (IOMGMT_WIFI_ADAPTER_RESOURCE_TYPE.equalsIgnoreCase(resourceType)) {
                                ioMgmtWifiAdapterUri = fullURI;
                                if (mIsDebuggable) deviceContext.log(Log.WARN, TAG, "! processResource:ioMgmtWifiAdapterUri: " + ioMgmtWifiAdapterUri);
                            } 
                        	else if (IOMGMT_ACCESS_POINT_ADAPTER_RESOURCE_TYPE.equalsIgnoreCase(resourceType)) {
                                ioMgmtAccessPointAdapterUri = fullURI;
                                if (mIsDebuggable) deviceContext.log(Log.WARN, TAG, "! processResource:ioMgmtAccessPointAdapterUri: " + ioMgmtAccessPointAdapterUri);
                            }
                        	else if (IOMGMT_ETHERNET_ADAPTER_RESOURCE_TYPE.equalsIgnoreCase(resourceType)) {
                                ioMgmtEthernetAdapterUri = fullURI;
                                if (mIsDebuggable) deviceContext.log(Log.WARN, TAG, "! processResource:ioMgmtEthernetAdapterUri: " + ioMgmtEthernetAdapterUri);
                            }
                        	else if (IOMGMT_USB_ADAPTER_RESOURCE_TYPE.equalsIgnoreCase(resourceType)) {
                                ioMgmtUsbAdapterUri = fullURI;
                                if (mIsDebuggable) deviceContext.log(Log.WARN, TAG, "! processResource:ioMgmtUsbAdapterUri: " + ioMgmtUsbAdapterUri);
                            }
                            else if (IOMGMT_PROFILES_RESOURCE_TYPE.equalsIgnoreCase(resourceType)) {
                            	// For example, if the wifi adapter URI is .../Adapters/Wifi0, a
                            	// Profiles URI of .../Adapters/Wifi0/Profiles contains it and
                            	// becomes the wifi profile URI. The adapters are checked in the
                            	// order wifi, access point, Ethernet, USB.
                            	if (!TextUtils.isEmpty(ioMgmtWifiAdapterUri) && fullURI.contains(ioMgmtWifiAdapterUri)) {
                            		ioMgmtWifiProfileUri = fullURI;
                            		if (mIsDebuggable) deviceContext.log(Log.WARN, TAG, "! ioMgmtWifiProfileUri: " + ioMgmtWifiProfileUri);
                            	}
                            	else if (!TextUtils.isEmpty(ioMgmtAccessPointAdapterUri) && fullURI.contains(ioMgmtAccessPointAdapterUri)) {
                            		ioMgmtAccessPointProfileUri = fullURI;
                            	}
                            	else if (!TextUtils.isEmpty(ioMgmtEthernetAdapterUri) && fullURI.contains(ioMgmtEthernetAdapterUri)) {
                            		ioMgmtEthernetProfileUri = fullURI;
                            	}
                            	else if (!TextUtils.isEmpty(ioMgmtUsbAdapterUri) && fullURI.contains(ioMgmtUsbAdapterUri)) {
                            		ioMgmtUsbProfileUri = fullURI;
                            	}
                            	else {
                            		if (mIsDebuggable) deviceContext.log(Log.WARN, TAG, "! fullURI does not contain adapterUri" + fullURI);
                            	}
                            	
                            	
                            } else if (IOMGMT_ACTIVE_PROFILES_RESOURCE_TYPE.equalsIgnoreCase(resourceType)) { // get "activeProfiles"
                            	// ActiveProfile URIs are attributed with the same containment
                            	// checks and in the same adapter order as Profiles.
                            	if (!TextUtils.isEmpty(ioMgmtWifiAdapterUri) && fullURI.contains(ioMgmtWifiAdapterUri)) {
                            		ioMgmtWifiActiveProfileUri= fullURI;
                            		if (mIsDebuggable) deviceContext.log(Log.WARN, TAG, "! ioMgmtWifiActiveProfileUri: " + ioMgmtWifiActiveProfileUri);
                            	}
                            	else if (!TextUtils.isEmpty(ioMgmtAccessPointAdapterUri) && fullURI.contains(ioMgmtAccessPointAdapterUri)) {
                            		ioMgmtAccessPointActiveProfileUri = fullURI;
                            	}
                            	else if (!TextUtils.isEmpty(ioMgmtEthernetAdapterUri) && fullURI.contains(ioMgmtEthernetAdapterUri)) {
                            		ioMgmtEthernetActiveProfileUri = fullURI;
                            	}
                            	else if (!TextUtils.isEmpty(ioMgmtUsbAdapterUri) && fullURI.contains(ioMgmtUsbAdapterUri)) {
                            		ioMgmtUsbActiveProfileUri = fullURI;
                            	}
                            	else {
                            		if (mIsDebuggable) deviceContext.log(Log.WARN, TAG, "!ioMgmtWifiActiveProfileUri fullURI does not contain adapterUri" + fullURI);
                            	}
                            	
                            } else if (IOMGMT_PROTOCOLS_RESOURCE_TYPE.equalsIgnoreCase(resourceType)) {
                            	
                            	
                            	// Protocols URIs are attributed the same way. The first adapter
                            	// URI found inside fullURI decides which protocol field is set.
                            	if (!TextUtils.isEmpty(ioMgmtWifiAdapterUri) && fullURI.contains(ioMgmtWifiAdapterUri)) {
                            		ioMgmtWifiProtocolUri = fullURI;
                            	}
                            	else if (!TextUtils.isEmpty(ioMgmtAccessPointAdapterUri) && fullURI.contains(ioMgmtAccessPointAdapterUri)) {
                            		ioMgmtAccessPointProtocolUri = fullURI;
                            	}
                            	else if (!TextUtils.isEmpty(ioMgmtEthernetAdapterUri) && fullURI.contains(ioMgmtEthernetAdapterUri)) {
                            		ioMgmtEthernetProtocolUri = fullURI;
                            	}
                            	else if (!TextUtils.isEmpty(ioMgmtUsbAdapterUri) && fullURI.contains(ioMgmtUsbAdapterUri)) {
                            		ioMgmtUsbProtocolUri = fullURI;
                            	}
                            	else {
                            		if (mIsDebuggable) deviceContext.log(Log.WARN, TAG, "! ioMgmtWifiProtocolUri: " + ioMgmtWifiProtocolUri);
                            	}
                            	
                            	
                            	
                            }
                        }
                    }

                });
            }
            
            
            
            // IoConfig support depends only on whether its URI was found or restored.
            mIsIoConfigSupported = ! TextUtils.isEmpty(ioMgmtIoConfigURI);
           
            // The ternary yields true only when all six URIs needed for wifi setup are non-empty.
            // For example, a manifest without a wifi Protocols entry leaves this false.
            mIsWirelessSetupSupported = TextUtils.isEmpty(ioMgmtIoConfigURI) 
            											|| TextUtils.isEmpty(ioMgmtAdaptersURI)
            											|| TextUtils.isEmpty(ioMgmtWifiAdapterUri)
            											|| TextUtils.isEmpty(ioMgmtWifiProfileUri)
            											|| TextUtils.isEmpty(ioMgmtWifiActiveProfileUri)
            											|| TextUtils.isEmpty(ioMgmtWifiProtocolUri) ? 
            										false: true;
        	if (mIsWirelessSetupSupported && mIsDebuggable) {
        		deviceContext.log(Log.ERROR, TAG, "IoMgmt: processResource: ioConfigSupported -  ioMgmtIoConfigURI : " + ioMgmtIoConfigURI + 
        				"\n  ioMgmtAdaptersURI: " + ioMgmtAdaptersURI + 
        				"\n  ioMgmtWifiAdapterUri: " + ioMgmtWifiAdapterUri + 
        				"\n  ioMgmtWifiProfileUri: " + ioMgmtWifiProfileUri + 
        				"\n  ioMgmtWifiActiveProfileUri: " + ioMgmtWifiActiveProfileUri + 
        				"\n  ioMgmtWifiProtocolUri: " + ioMgmtWifiProtocolUri);
        	}
            if (mIsDebuggable) {
	            	
	            deviceContext.log(Log.ERROR, TAG, "IoMgmt: processResource AccessPointAdapter : ioConfigSupported -  ioMgmtIoConfigURI : " + ioMgmtIoConfigURI + 
	    				"\n  ioMgmtAdaptersURI: " + ioMgmtAdaptersURI + 
	    				"\n  ioMgmtAccessPointAdapterUri: " + ioMgmtAccessPointAdapterUri + 
	    				"\n  ioMgmtAccessPointProfileUri: " + ioMgmtAccessPointProfileUri + 
	    				"\n  ioMgmtAccessPointActiveProfileUri: " + ioMgmtAccessPointActiveProfileUri + 
	    				"\n  ioMgmtAccessPointProtocolUri: " + ioMgmtAccessPointProtocolUri);
	            }
        	
        	if (mIsDebuggable) {
        		deviceContext.log(Log.ERROR, TAG, "IoMgmt: processResource EthernetAdapter : ioConfigSupported -  ioMgmtIoConfigURI : " + ioMgmtIoConfigURI + 
        				"\n  ioMgmtAdaptersURI: " + ioMgmtAdaptersURI + 
        				"\n  ioMgmtEthernetAdapterUri: " + ioMgmtEthernetAdapterUri + 
        				"\n  ioMgmtEthernetProfileUri: " + ioMgmtEthernetProfileUri + 
        				"\n  ioMgmtEthernetActiveProfileUri: " + ioMgmtEthernetActiveProfileUri + 
        				"\n  ioMgmtEthernetProtocolUri: " + ioMgmtEthernetProtocolUri);
        	}
            if (mIsDebuggable) {
		     	
		         deviceContext.log(Log.ERROR, TAG, "IoMgmt: processResource UsbAdapter : ioConfigSupported -  ioMgmtIoConfigURI : " + ioMgmtIoConfigURI + 
		 				"\n  ioMgmtAdaptersURI: " + ioMgmtAdaptersURI + 
		 				"\n  ioMgmtUsbAdapterUri: " + ioMgmtUsbAdapterUri + 
		 				"\n  ioMgmtUsbProfileUri: " + ioMgmtUsbProfileUri + 
		 				"\n  ioMgmtUsbActiveProfileUri: " + ioMgmtUsbActiveProfileUri + 
		 				"\n  ioMgmtUsbProtocolUri: " + ioMgmtUsbProtocolUri);
		       }
        	// Repeats the debug URI dumps through android.util.Log, in addition to
        	// deviceContext.log.
        	logMgmtUri();
        	
            // Returns 1 only when neither the IoConfig URI nor the Adapters URI is known. If
            // either is present, the stub type is registered and the result is 0.
            if (!mIsIoConfigSupported && TextUtils.isEmpty(ioMgmtAdaptersURI)) {
                returnCode = 1;
                if (mIsDebuggable)
                	deviceContext.log(Log.WARN, TAG, "processResource: ioMgmtIoConfig not supported " +  " (ok as not all device supported this");
            }
            else {
                if (mIsDebuggable)
                	Log.d(TAG, "IoMgmt: processResource: ioConfigSupported -  ioMgmtIoConfigURI : " + ioMgmtIoConfigURI + 			
							" ioMgmtAdaptersURI " + ioMgmtAdaptersURI  );
                // The static request methods queue IoMgmt commands under
                // IOMGMT_RESOURCE_TYPE_FAKE. This call ties that type to this instance, so those
                // commands reach its processRequest.
                deviceContext.addSupportedResource(IOMGMT_RESOURCE_TYPE_FAKE, this);
                returnCode = 0;
            }
        }
        

  
        if (mIsDebuggable)
    		Log.d(TAG,"processResource " +  " returnCode " + returnCode);
        return returnCode;
    }

    /**
     * Emits the same URI summaries as processResource's deviceContext.log calls, but through
     * Log.e. It changes no state.
     */
    private void logMgmtUri() {
        if (mIsWirelessSetupSupported && mIsDebuggable) {
            Log.e(TAG, "IoMgmt: processResource: ioConfigSupported -  ioMgmtIoConfigURI : " + ioMgmtIoConfigURI +
                    "\n  ioMgmtAdaptersURI: " + ioMgmtAdaptersURI +
                    "\n  ioMgmtWifiAdapterUri: " + ioMgmtWifiAdapterUri +
                    "\n  ioMgmtWifiProfileUri: " + ioMgmtWifiProfileUri +
                    "\n  ioMgmtWifiActiveProfileUri: " + ioMgmtWifiActiveProfileUri +
                    "\n  ioMgmtWifiProtocolUri: " + ioMgmtWifiProtocolUri);
        }
        if (mIsDebuggable) {
            Log.e(TAG, "IoMgmt: processResource AccessPointAdapter : ioConfigSupported -  ioMgmtIoConfigURI : " + ioMgmtIoConfigURI +
                    "\n  ioMgmtAdaptersURI: " + ioMgmtAdaptersURI +
                    "\n  ioMgmtAccessPointAdapterUri: " + ioMgmtAccessPointAdapterUri +
                    "\n  ioMgmtAccessPointProfileUri: " + ioMgmtAccessPointProfileUri +
                    "\n  ioMgmtAccessPointActiveProfileUri: " + ioMgmtAccessPointActiveProfileUri +
                    "\n  ioMgmtAccessPointProtocolUri: " + ioMgmtAccessPointProtocolUri);
        }
        if (mIsDebuggable) {
            Log.e(TAG, "IoMgmt: processResource EthernetAdapter : ioConfigSupported -  ioMgmtIoConfigURI : " + ioMgmtIoConfigURI +
                    "\n  ioMgmtAdaptersURI: " + ioMgmtAdaptersURI +
                    "\n  ioMgmtEthernetAdapterUri: " + ioMgmtEthernetAdapterUri +
                    "\n  ioMgmtEthernetProfileUri: " + ioMgmtEthernetProfileUri +
                    "\n  ioMgmtEthernetActiveProfileUri: " + ioMgmtEthernetActiveProfileUri +
                    "\n  ioMgmtEthernetProtocolUri: " + ioMgmtEthernetProtocolUri);
        }
        if (mIsDebuggable) {
            Log.e(TAG, "IoMgmt: processResource UsbAdapter : ioConfigSupported -  ioMgmtIoConfigURI : " + ioMgmtIoConfigURI +
                    "\n  ioMgmtAdaptersURI: " + ioMgmtAdaptersURI +
                    "\n  ioMgmtUsbAdapterUri: " + ioMgmtUsbAdapterUri +
                    "\n  ioMgmtUsbProfileUri: " + ioMgmtUsbProfileUri +
                    "\n  ioMgmtUsbActiveProfileUri: " + ioMgmtUsbActiveProfileUri +
                    "\n  ioMgmtUsbProtocolUri: " + ioMgmtUsbProtocolUri);
        }
    }

    /**
     * @return the MAC address of the last adapter named ADAPTER_WIFI0, or "" if there is none
     */
    public static String getWifiMacAddress(Object adapter) {
    	// Returns "" when the argument is null or not an AdaptersInfo, because a null Class.cast
    	// result and a caught ClassCastException both leave adaptersInfo null.
    	String macAddress = "";
    	
    	AdaptersInfo adaptersInfo = null;
    	
    	try { adaptersInfo = AdaptersInfo.class.cast(adapter); } catch (ClassCastException ignore) { }
    	if (adaptersInfo != null) {
    		if (mIsDebuggableS) Log.e("IoMgmt", "IoMgmt.getWifiMacAddress Got getAdapterPowerState info (Ui thread): " +  adaptersInfo.toString());
    	Vector<AdapterHardwareConfig> adapterHWConfig = adaptersInfo.mAdapterHWConfig;
    	int adSize = adapterHWConfig.size();
    	
    	// The loop has no break, so each matching name overwrites macAddress. A match whose
    	// macAddress is null returns null.
    	for(int i=0;i<adSize;i++) {
    		if (mIsDebuggableS) Log.d(TAG, "getWifiMacAddress: " + adapterHWConfig.get(i).name);
    		// A null name is skipped before upper-casing. Upper-casing with Locale.US keeps the
    		// match independent of the device language.
    		if (adapterHWConfig.get(i).name != null && adapterHWConfig.get(i).name.toUpperCase(Locale.US).equals(ADAPTER_WIFI0.toUpperCase(Locale.US))) {
    			if (mIsDebuggableS) Log.d(TAG, "getWifiMacAddress: Found Wifi0 power: " + adapterHWConfig.get(i).power);
    			macAddress = adapterHWConfig.get(i).macAddress;
    		}
    	}
	 
    	}
    	
    	
    	return(macAddress); 
    }
    
    /**
     * Delegates to getAdapterInfo, so it returns the first adapter named Wifi0 in any letter case,
     * or null.
     */
    public static AdapterHardwareConfig getWifi0AdapterInfo(Object adapter) {
    	return getAdapterInfo(adapter, ADAPTER_WIFI0);
    }
    
    /**
     * Looks for Wifi1 first and falls back to wifiUAP. A null argument returns null without any
     * lookup.
     */
    public static AdapterHardwareConfig getWifi1AdapterInfo(Object adapter) {
    	AdapterHardwareConfig ahcWifiUAP = null;
    	if (adapter != null) {
    		ahcWifiUAP = getAdapterInfo(adapter, ADAPTER_WIFI1);
    		if (ahcWifiUAP == null)
    			ahcWifiUAP = getAdapterInfo(adapter, ADAPTER_WIFIUAP);
    	}
    	return ahcWifiUAP;
    }
    
    public static AdapterHardwareConfig getEth0AdapterInfo(Object adapter) {
    	return getAdapterInfo(adapter, ADAPTER_ETH0);
    }
    
    /**
     * @return the first adapter whose name matches connection (ignoring case), or null
     */
    public static AdapterHardwareConfig getAdapterInfo(Object adapter,String connection) {
    	// Unlike getWifiMacAddress, this method stops at the first match. Adapters with a null or
    	// empty name are skipped.
    	AdapterHardwareConfig retAdapter = null;
    	AdaptersInfo adaptersInfo = null;
    	
    	try { adaptersInfo = AdaptersInfo.class.cast(adapter); } catch (ClassCastException ignore) { }
    	if (adaptersInfo == null)
    		retAdapter = null;
    	else {
    	
    		if (mIsDebuggableS) Log.e("IoMgmt", "IoMgmt.getAdapterInfo info adapterInfo: " +  adaptersInfo.toString());
    		Vector<AdapterHardwareConfig> adapterHWConfig = adaptersInfo.mAdapterHWConfig;
    		int adSize = adapterHWConfig.size();
    		if (mIsDebuggableS) Log.e("IoMgmt","IoMgmt.getAdapterInfo info for connection: " + connection.toUpperCase(Locale.US));
    		for(int i=0;i<adSize;i++) {
    			if (!TextUtils.isEmpty(adapterHWConfig.get(i).name)) {
    				if (mIsDebuggableS) Log.d(TAG, "getAdapterInfo: " + adapterHWConfig.get(i).name.toUpperCase(Locale.US).toUpperCase(Locale.US));
    				// Both sides are upper-cased with Locale.US. For example, "usb0" matches
    				// ADAPTER_USB ("Usb0") regardless of the device locale.
    				if (adapterHWConfig.get(i).name.toUpperCase(Locale.US).equals(connection.toUpperCase(Locale.US))) {
    					if (mIsDebuggableS) Log.d(TAG, "getAdapterInfo: Found adapter power: " + adapterHWConfig.get(i).power + " isConnected: " + adapterHWConfig.get(i).isConnected);
    					retAdapter = adapterHWConfig.get(i);
    					break;
    				}
    				
    			}
    		}
    		if (retAdapter == null)
    			if (mIsDebuggableS) Log.d(TAG,"getAdapterInfo:No adapter found for : " + connection.toUpperCase(Locale.US)); 
    		
    	
    	
    	}
    	return retAdapter;
    }
    
    /**
     * IoMgmt.getIoConfigDynInfo - queues a GET of the IoConfigDyn resource
     * 
     * @param device - the Device to operate on
     * @param requestID - existing ID - provided by caller
     * @param callback - callback - also provided by caller.
     */
    public static void getIoConfigDynInfo(Device device, int requestID, final Device.RequestCallback callback) {
    	if (mIsDebuggableS) Log.e(TAG, " IoMgmt - getIoConfigDynInfo entry  RequestID: " + requestID);
    	// The request is queued only when initialRequestCheck passes. It is queued under the
    	// IoConfigDyn manifest type rather than IOMGMT_RESOURCE_TYPE_FAKE, and only this request
    	// method logs a failed check.
    	if (initialRequestCheck(device, requestID, callback))
    		device.queueRequest(IO_CONFIG_RESOURCE_TYPE_DYN, DEVMGMT_COMMAND_GET_IOCONFIG_DYN, null, requestID, callback);
    	else
    		Log.e(TAG, " IoMgmt - getIoConfigDynInfo called  RequestID: " + requestID + " queue check failed:") ;
    }
    /**
     * IoMgmt.getIoConfigInfo - queues a GET of the IoConfig resource (host name and default host name)
     * 
     * @param device - the Device to operate on
     * @param requestID - existing ID - provided by caller
     * @param callback - callback - also provided by caller.
     */
      public static void getIoConfigInfo(Device device, int requestID, final Device.RequestCallback callback) {
        // No parameters are passed. processRequest reads the IoConfig URI that processResource
        // stored.
        if (initialRequestCheck(device, requestID, callback))
            device.queueRequest(IOMGMT_RESOURCE_TYPE_FAKE, IOMGMT_COMMAND_GET_IOCONFIG_INFO, null, requestID, callback);
      }

      /**
       * IoMgmt.getAdapterInfo - wrapper -  getIoAdapters GET
       * @param device - the Device to operate on
       * @param requestID - existing ID - provided by caller
       * @param callback - callback - also provided by caller.
       */
      public static void getAdapterInfo(Device device, int requestID, final Device.RequestCallback callback) {
      	if (mIsDebuggableS) Log.e(TAG, " IoMgmt - getAdapterInfo called  RequestID: " + requestID);
          // processRequest turns this command into the Adapters GET, trying HTTPS first and plain
          // HTTP second.
          if (initialRequestCheck(device, requestID, callback))
              device.queueRequest(IOMGMT_RESOURCE_TYPE_FAKE, IOMGMT_COMMAND_ADAPTER_INFO, null, requestID, callback);
        }
      
      /**
       * IoMgmt.getActiveProfileInfo - get active profile information
       * @param device - the Device to operate on
       * @param requestID - the request ID (an int)
       * @param adapterType - the adaptertype of interest - String - for example ADAPTER_WIFI0
       * @param callback - the callback
       */
      public static void getActiveProfileInfo(Device device, int requestID, String adapterType, final Device.RequestCallback callback) {
            // adapterType travels as requestParams. getAdapterActiveProfileUri maps it to a stored
            // URI when the request runs, not when it is queued.
            if (initialRequestCheck(device, requestID, callback))
                device.queueRequest(IOMGMT_RESOURCE_TYPE_FAKE, IOMGMT_COMMAND_ACTIVE_PROFILE_INFO, adapterType, requestID, callback);
          }
      
      /**
       * IoMgmt.getProtocolInfo - get protocol information - IP4 and IP6 address
       * 
       * @param device - the Device to operate on
       * @param requestID - the request ID (an int)
       * @param adapterType - the adaptertype of interest - String - for example ADAPTER_WIFI0
       * @param callback - the callback
       */
      public static void getProtocolInfo(Device device, int requestID, String adapterType, final Device.RequestCallback callback) {
          // adapterType picks the protocol URI when the request runs, with a fallback to that
          // adapter's active-profile URI.
          if (initialRequestCheck(device, requestID, callback))
              device.queueRequest(IOMGMT_RESOURCE_TYPE_FAKE, IOMGMT_COMMAND_PROTOCOL_INFO, adapterType, requestID, callback);
        }
      
      /**
       * IoMgmt.setAdapterPower - queues a PUT that switches the wifi adapter power on
       */
      public static void setAdapterPower(Device device, int requestID, final Device.RequestCallback callback) {
          // There is no power argument. The payload built in processRequest always sets power to
          // "on" and is always sent to the wifi adapter URI.
          if (initialRequestCheck(device, requestID, callback))
              device.queueRequest(IOMGMT_RESOURCE_TYPE_FAKE, IOMGMT_COMMAND_SET_ADAPTER_POWER, null, requestID, callback);
        }


      /**
       * setSSIDAssocation - queues a PUT of the association XML to the wifi active profile.
       *
       * @param device
       * @param requestID  - an id for this call so that caller can keep matching up calls if desired.
       * @param SSID - the ssid to associate to
       * @param passPhrase - the pass phrase, passed through as given
       * @param encryption - for example WPA2-PSK
       * @param callback - the callback to handle this request
       */
      public static void setSSIDAssocation(Device device, int requestID,  String SSID, String passPhrase, String encryption, final Device.RequestCallback callback) {
      	// Packs the three strings into one object because queueRequest carries a single
      	// requestParams value. processRequest casts it back.
      	AssociationInfo associationInfo = new AssociationInfo(SSID, passPhrase, encryption);
            if (mIsDebuggableS) Log.e(TAG, " IoMgmt - getIoConfigInfo called  RequestID: " + requestID + associationInfo.toString());
            if (initialRequestCheck(device, requestID, callback))
                device.queueRequest(IOMGMT_RESOURCE_TYPE_FAKE, IOMGMT_COMMAND_SET_SSID_ASSOCIATION, associationInfo, requestID, callback);
          }


      /**
       * AssociationInfo - parameters of an SSID association request
       */
      private static final class AssociationInfo {
        public String SSID;
        public String passPhrase;
        public String encryption;
          public AssociationInfo(String SSID, String passPhrase, String encryption) {
              this.SSID = SSID ;
              this.passPhrase = passPhrase;
              this.encryption = encryption;
          }

        @Override
		public String toString() {
            // The pass phrase is masked as *** (or shown as null), so logging this object does not
            // print it.
            return " SSID: " + SSID +  " passPhrase: " + (passPhrase == null ? null : "***") +  " encryption: " + encryption ;
        }
      }
      /**
       * convertHexToString - converts a string of hex digit pairs to text,
       * for example 416e64726f6964 gives "Android".
       * <p>
       * A trailing odd digit is ignored.
       * @param hex
       * @return String values
       */
      public String convertHexToString(String hex){

        // The bound hex.length()-1 keeps i+2 within the string. A 5-digit input yields 2
        // characters, and an empty input yields "". A pair that is not hex makes Integer.parseInt
        // throw NumberFormatException.
        StringBuilder sb = new StringBuilder();

        //split into two characters 49, 20, 4c...
        for( int i=0; i<hex.length()-1; i+=2 ){

            //grab the hex in pairs
            String output = hex.substring(i, (i + 2));
            //convert hex to decimal
            int decimal = Integer.parseInt(output, 16);
            //convert the decimal to character
            sb.append((char)decimal);
        }
        if (mIsDebuggable)
            Log.d(TAG, "convertHexToString: converted " + sb.length() + " characters");

        return sb.toString();
    }


    /**
     * Executes the queued IoMgmt command and returns the result message
     * (arg1 is the return code, obj the parsed info, the payload sent or the exception).
     */
    @Override
	Message processRequest(int command, Object requestParams, int requestID) {
      	if (mIsDebuggable) Log.d(TAG, " IoMgmt - processRequest called RequestID: " + requestID);

    	// message stays null for a command with no case below. The check after the switch then
    	// returns Device.REQUEST_RETURN_CODE__WTF.
    	Message message = null;
        Info info = null;

        String adapterType = null;
        String xmlPayload = null;
        String xmlAssociationPayload = null;
        
        int dcsStatusCode = 0;
        // 9 is the starting result. The retry checks in the adapter, protocol and active-profile
        // cases compare arg1 against it.
        int returnCode = 9;

        Device.HttpRequestResponsePair pair3 = null;
        AssociationInfo associationInfo;
        switch(command) {
            // The IoConfig resource is read over plain HTTP only, with no secure attempt and no
            // retry.
            case IOMGMT_COMMAND_GET_IOCONFIG_INFO:
            	Device.HttpRequestResponsePair pair = deviceContext.doHttpGet(ioMgmtIoConfigURI,
                											   null /* entity */,
                											   0 /* deviceConnectTimeoutMS */);
            	// A null response means the request did not complete. pair.exception is then only
            	// logged, and the result stays 9 with a null obj.
            	if (pair.response != null) {
            		switch(pair.response.getStatusLine().getStatusCode()) {
            			case HttpStatus.SC_OK:
            				if (mIsDebuggable)
            					deviceContext.log(Log.DEBUG, TAG, " IoMgmt - processRequest called RequestID: " + " HttpStatus.SC_OK " + requestID); 
            				// The Info is created only on 200. Any other status returns code 9 and
            				// a null obj.
            				info = new Info();
            				// Must come before parseXMLResponse, because the end handler finds the
            				// Info under this key while parsing.
            				ioMgmtInfoHandler.setTagData(XML_TAG__IOMGMT__IO_CONFIG, info);
            				deviceContext.parseXMLResponse(pair, ioMgmtInfoHandler, 0);
            				returnCode = 0;
            				break;
            			default:
            				break;
            		}
            		// Runs after any response, whatever its status.
            		deviceContext.httpConsumeContent();
	            }
            	else {
            		if (pair.exception != null) {
                        if (mIsDebuggable) Log.e(TAG, "processRequest: Exception:  " +
                                                 String.format("Http %s response: %s\nfailed with I/O exception",
                                                               pair.request.getMethod(), pair.request.getURI().toString()) +
                                                 "  Exception: " + pair.exception + " cause:" + pair.exception.getCause());
                    }
                }
	            // delete local objects and restore handlers to static state
	            ioMgmtInfoHandler.cleanupData();
	            
	            if (info != null) {
               	 if (mIsDebuggable) {
                    Log.e(TAG, "ioConfig: " + ioMgmtIoConfigURI + "processRequest: info: " + info.toString());
               	 }
                }

	            // The message's what field carries requestID and arg1 carries the return code. obj
	            // is the Info, or null when the GET failed.
	            message = Message.obtain(null, requestID, returnCode, 0, info);
	            break; 
      
            case IOMGMT_COMMAND_ADAPTER_INFO:
            	if (mIsDebuggable) Log.d(TAG, "IOMGMT_COMMAND_ADAPTER_INFO ");
				// A secure first try returning 9, from a non-200 status or a failed connection,
				// triggers one plain-HTTP attempt. The second message replaces the first.
				message = getIoAdapters(command, requestParams, requestID, true);
				if (message.arg1 == 9) {
            		if (mIsDebuggable) Log.d(TAG, "IOMGMT_COMMAND_ADAPTER_INFO  transaction failed try insecure connection");
            		message = getIoAdapters(command, requestParams, requestID, false);
            	}
				break;
            	
            case IOMGMT_COMMAND_PROTOCOL_INFO:
            	// use the protocol uri of the adapter, or its active profile uri if there is none
            	adapterType = (String)requestParams;
            	// For example, adapterType "ETH0" upper-cases to match eth0 and selects the
            	// Ethernet protocol URI. An unknown or empty type gives null, and then the
            	// active-profile fallback also gives null.
            	String ioMgmtProtocolUri = getAdapterProtocolUri(adapterType);
            	if (mIsDebuggable) Log.d(TAG,"IOMGMT_COMMAND_PROTOCOL_INFO: entry AdapterType: " + adapterType + " ioMgmtProtocolUri: " + ioMgmtProtocolUri);
            	String ipAddressUri = ioMgmtProtocolUri;
            	if (TextUtils.isEmpty(ipAddressUri)) {
            		if (mIsDebuggable) Log.d(TAG,"IOMGMT_COMMAND_PROTOCOL_INFO: ioMgmtWifiProtocolUri is null, try using: " + ioMgmtWifiActiveProfileUri);
            		ipAddressUri = getAdapterActiveProfileUri(adapterType);
            	}
            	else {
            		if (mIsDebuggable) Log.d(TAG,"IOMGMT_COMMAND_PROTOCOL_INFO: ioMgmtWifiProtocolUri: " + ioMgmtWifiProtocolUri + " ioMgmtWifiActiveProfileUri: " + ioMgmtWifiActiveProfileUri);
            	}
            	// Both attempts use the URI chosen above, so the fallback decision is made only
            	// once.
            	message = getIoCommandProtocol(command, requestParams, requestID, ipAddressUri, true);
            	
            	if (message.arg1 == 9) {
            		if (mIsDebuggable) Log.d(TAG, "IOMGMT_COMMAND_PROTOCOL_INFO  transaction failed try insecure connection");
            		message = getIoCommandProtocol(command, requestParams, requestID, ipAddressUri, false);
            	}
            	break;
            
            case IOMGMT_COMMAND_ACTIVE_PROFILE_INFO:
            	if (mIsDebuggable) Log.d(TAG,"IOMGMT_COMMAND_ACTIVE_PROFILE_INFO: entry AdapterType: " + adapterType + " ioMgmtProtocolUri: " + (String)requestParams);
            	
            	// Same secure-then-plain pattern as the adapter request. The adapter type is
            	// passed through requestParams.
            	message = getAdapterActiveProfile(command, requestParams, requestID, true);
            	if (message.arg1 == 9) {
            		if (mIsDebuggable) Log.d(TAG, "IOMGMT_COMMAND_PROTOCOL_INFO  transaction failed try insecure connection");
            		message = getAdapterActiveProfile(command, requestParams, requestID, false);
            	}
            	break;    
            	
            // This is a PUT to the wifi adapter URI over HTTPS only. There is no plain-HTTP retry.
            case IOMGMT_COMMAND_SET_ADAPTER_POWER:
            	returnCode = 9;

                // Returns the RestXMLWriter payload. It is null if the writer threw.
                xmlPayload = checkPayloads();
                
                try {
            	    // Any exception from the PUT or from reading the status is caught below,
            	    // leaving returnCode at 9.
            	    pair3 = deviceContext.doHttpsPut(ioMgmtWifiAdapterUri,
                                                    null, /* parameters */
                                                    IOMGMT_CONTENT_TYPE,
                                                    xmlPayload,
                                                    0 /* timeout */);
            		if (pair3.response != null) {
            			dcsStatusCode = pair3.response.getStatusLine().getStatusCode();
    		            switch(dcsStatusCode) {
    		            	case HttpStatus.SC_OK:
    		            		if (mIsDebuggable) deviceContext.log(Log.DEBUG, TAG, "IOMGMT_COMMAND_SET_ADAPTER_POWER: response OK: " + dcsStatusCode); 
    		            		returnCode = 0;
    		            	    break;
    		            	default:
    		            		if (mIsDebuggable) deviceContext.log(Log.DEBUG, TAG, "IOMGMT_COMMAND_SET_ADAPTER_POWER:response not SC_OK: " + dcsStatusCode);
    		            		break;
    		            }
                    }
            	}catch (Exception e) {
                	if (mIsDebuggable) deviceContext.log(Log.ERROR, TAG, "IOMGMT_COMMAND_SET_ADAPTER_POWER:  Exception" + e);
            	}
                // obj carries the XML that was sent, not a parsed response, and it is set whether
                // or not the PUT succeeded.
                message = Message.obtain(null, requestID, returnCode, 0, xmlPayload);

                break;
                
            case IOMGMT_COMMAND_SET_SSID_ASSOCIATION:
            	returnCode = 9;
            	// requestParams must be the AssociationInfo built by setSSIDAssocation. This
            	// command is only queued from there.
            	associationInfo = (AssociationInfo)requestParams;
            	// The XML is built by SSIDAssosiationJobCreator from the three values. The pass
            	// phrase is not logged here.
            	xmlAssociationPayload = checkAssociationXMLPayloads(associationInfo.SSID, associationInfo.passPhrase, associationInfo.encryption);
            	try {
            	    // The association is always written to the wifi active-profile URI, over HTTPS
            	    // only.
            	    pair3 = deviceContext.doHttpsPut(ioMgmtWifiActiveProfileUri,
                                                    null, /* parameters */
                                                    IOMGMT_CONTENT_TYPE,
                                                    xmlAssociationPayload,
                                                    0 /* timeout */);
            		
            		if (pair3.response != null) {
            			dcsStatusCode = pair3.response.getStatusLine().getStatusCode();
    		            switch(dcsStatusCode) {
    		            	case HttpStatus.SC_OK:
    		            		if (mIsDebuggable) Log.d(TAG, "IOMGMT_COMMAND_SET_SSID_ASSOCIATION: response OK: " + dcsStatusCode);
    		            		if (mIsDebuggable) deviceContext.log(Log.DEBUG, TAG, "IOMGMT_COMMAND_SET_SSID_ASSOCIATION: response OK: " + dcsStatusCode); 
    		            		returnCode = 0;
                		
    		            	    break;
    		            	// A PUT answered with 204 is mapped to 0 just like 200. Every other
    		            	// status leaves 9.
    		            	case HttpStatus.SC_NO_CONTENT: // treated as a successful PUT
    		            		if (mIsDebuggable) Log.d(TAG, "IOMGMT_COMMAND_SET_SSID_ASSOCIATION: SC_NO_CONTENT: " + dcsStatusCode);
    		            		if (mIsDebuggable) deviceContext.log(Log.DEBUG, TAG, "IOMGMT_COMMAND_SET_SSID_ASSOCIATION: SC_NO_CONTENT, mapping to Device.RequestOK: " + dcsStatusCode); 
    		            		returnCode = 0;
                		
    		            	    break;
    		            	default:
    		            		if (mIsDebuggable) deviceContext.log(Log.DEBUG, TAG, "IOMGMT_COMMAND_SET_SSID_ASSOCIATION not SC_OK: " + dcsStatusCode);
    		            		break;
    		            }
                    }
            	}catch (Exception e) {
                	if (mIsDebuggable) deviceContext.log(Log.ERROR, TAG, "IOMGMT_COMMAND_SET_SSID_ASSOCIATION:  Exception" + e);
            	}
                // As with the power command, obj is the payload that was sent.
                message = Message.obtain(null, requestID, returnCode, 0, xmlAssociationPayload);
                break;
                
            case DEVMGMT_COMMAND_GET_IOCONFIG_DYN: 
            	if (mIsDebuggable) Log.d(TAG, "DEVMGMT_COMMAND_GET_IOCONFIG_DYN entry ******  devMgmtIOConfigDynlUri:" + devMgmtIOConfigDynlUri);
            	IOConfigDynInfo iOConfigDyninfo = null;
            	// The variable pair, declared in the first case, is in scope for the whole switch
            	// block and is reassigned here. The IoConfigDyn GET uses plain HTTP only.
            	pair = deviceContext.doHttpGet(devMgmtIOConfigDynlUri,
            								   null /* entity */,
            								   0 /* deviceConnectTimeoutMS */);
            	if (pair.response != null) {
            		switch(pair.response.getStatusLine().getStatusCode()) {
            			case HttpStatus.SC_OK:
            				if (mIsDebuggable) Log.d(TAG, " IoMgmt - DEVMGMT_COMMAND_GET_IOCONFIG_DYN processRequest called RequestID: " + " HttpStatus.SC_OK " + requestID);
            				if (mIsDebuggable) deviceContext.log(Log.DEBUG, TAG, " IoMgmt - processRequest called RequestID: " + " HttpStatus.SC_OK " + requestID); 
            				// Created only on 200, and stored under the IoConfigDyn key before
            				// parsing so the end handler fills it.
            				iOConfigDyninfo = new IOConfigDynInfo();
            				devMgmtIOConfigDynInfoHandler.setTagData(XML_TAG__IOMGMT__IO_CONFIG_DYN, iOConfigDyninfo);
            				deviceContext.parseXMLResponse(pair, devMgmtIOConfigDynInfoHandler, 0);
            				returnCode = 0;
            				break;
            			default:
            				break;
            		}
            		// Consumes the response body after any status, as the IoConfig case does.
            		deviceContext.httpConsumeContent();
	            }
	            else {
	            	if (pair.exception != null) {
                        if (mIsDebuggable) Log.e(TAG, "processRequest: Exception:  " +
                                                 String.format("Http %s response: %s\nfailed with I/O exception",
                                                               pair.request.getMethod(), pair.request.getURI().toString()) +
                                                 "  Exception: " + pair.exception + " cause:" + pair.exception.getCause());
                    }
                }
	            // delete local objects and restore handlers to static state
	            devMgmtIOConfigDynInfoHandler.cleanupData();
	            
	            if (iOConfigDyninfo != null) {
            	 if (mIsDebuggable)
            		 Log.e(TAG, "ioConfigDyn: " + devMgmtIOConfigDynlUri + "processRequest: info: " + iOConfigDyninfo.toString());
                }
	            else {
	            	if (mIsDebuggable)Log.e(TAG, "ioConfigDyn: null");
	            }
	            // obj is the IOConfigDynInfo on success and null otherwise. arg1 is 0 or 9.
	            message = Message.obtain(null, requestID, returnCode, 0, iOConfigDyninfo);
	            break; 
             
        }
        // Reached only when no case matched the command.
        if (message == null) {
        	// unknown command
        	message = Message.obtain(null, requestID, Device.REQUEST_RETURN_CODE__WTF, 0, null);
        }
    	if (mIsDebuggable) Log.d(TAG, " IoMgmt - processRequest end");
        return message;
    }

	/**
	 * Maps adapter names case-insensitively: Wifi0 to the wifi URI, Wifi1 or wifiUAP to the
	 * access-point URI, eth0 to Ethernet and Usb0 to USB. Any other or empty name gives null.
	 */
	private String getAdapterActiveProfileUri(String adapterType) {
		String activeProfileUri = null;
		if (!TextUtils.isEmpty(adapterType))
    	{
    		if (adapterType.toUpperCase(Locale.US).equals(ADAPTER_WIFI0.toUpperCase(Locale.US))) {
    			activeProfileUri = ioMgmtWifiActiveProfileUri;
    		}
    		
    		else if (adapterType.toUpperCase(Locale.US).equals(ADAPTER_WIFI1.toUpperCase(Locale.US)) || adapterType.toUpperCase(Locale.US).equals(ADAPTER_WIFIUAP.toUpperCase(Locale.US))) {
    			activeProfileUri = ioMgmtAccessPointActiveProfileUri;
    		}
    		
    		else if (adapterType.toUpperCase(Locale.US).equals(ADAPTER_ETH0.toUpperCase(Locale.US))) {
    			activeProfileUri = ioMgmtEthernetActiveProfileUri;
    		}
    		
    		else if (adapterType.toUpperCase(Locale.US).equals(ADAPTER_USB.toUpperCase(Locale.US))) {
    			activeProfileUri = ioMgmtUsbActiveProfileUri;
    		}
    	}
		return activeProfileUri;
	}

	/**
	 * Uses the same name mapping as getAdapterActiveProfileUri, but returns the protocol URIs.
	 */
	private String getAdapterProtocolUri(String adapterType) {
		String protocolUri = null;
		if (!TextUtils.isEmpty(adapterType))
    	{
    		if (adapterType.toUpperCase(Locale.US).equals(ADAPTER_WIFI0.toUpperCase(Locale.US))) {
    			protocolUri = ioMgmtWifiProtocolUri;
    		}
    		
    		else if (adapterType.toUpperCase(Locale.US).equals(ADAPTER_WIFI1.toUpperCase(Locale.US)) || adapterType.toUpperCase(Locale.US).equals(ADAPTER_WIFIUAP.toUpperCase(Locale.US))) {
    			protocolUri = ioMgmtAccessPointProtocolUri;
    		}
    		
    		else if (adapterType.toUpperCase(Locale.US).equals(ADAPTER_ETH0.toUpperCase(Locale.US))) {
    			protocolUri = ioMgmtEthernetProtocolUri;
    		}
    		
    		else if (adapterType.toUpperCase(Locale.US).equals(ADAPTER_USB.toUpperCase(Locale.US))) {
    			protocolUri = ioMgmtUsbProtocolUri;
    		}
    	}
		return protocolUri;
	}

	/**
	 * GET of the Adapters resource; arg1 of the result is 0 on success, otherwise 9.
	 */
	private Message getIoAdapters(int command, Object requestParams, int requestID, boolean secure) {
        if (mIsDebuggable) Log.d(TAG, " IoMgmt - getIoAdapters called RequestID: " + requestID + " secure: " + secure);
		// Stays 9 unless the GET answers 200. processRequest's retry depends on that value.
		int returnCode = 9;
		Exception	sException = null;	    		
    	AdaptersInfo adaptersInfo = null;
        Device.HttpRequestResponsePair pair2 = null;

    	if (mIsDebuggable) Log.d(TAG , "IOMGMT_COMMAND_ADAPTER_INFO ");

        // The secure flag picks doHttpsGet or doHttpGet. Otherwise the URI and arguments are the
        // same.
        if (secure)
        	pair2 = deviceContext.doHttpsGet(ioMgmtAdaptersURI,
                                                null /* entity */,
                                                0 /* deviceConnectTimeoutMS */);
        else
        	pair2 = deviceContext.doHttpGet(ioMgmtAdaptersURI,
                                                null /* entity */,
                                                0 /* deviceConnectTimeoutMS */);
        
        if (pair2.response != null) {
            switch(pair2.response.getStatusLine().getStatusCode()) {
                case HttpStatus.SC_OK:
                	if (mIsDebuggable) deviceContext.log(Log.DEBUG, TAG, " IoMgmt - processRequest called RequestID: " + " HttpStatus.SC_OK " + requestID); 
                  	// A new AdaptersInfo is stored under the Adapters key, so the Adapter end
                  	// handler has a list to append to.
                  	adaptersInfo = new AdaptersInfo();
                	ioMgmtAdapterInfoHandler.setTagData(XML_TAG__IOMGMT__ADAPTERS, adaptersInfo);
                    deviceContext.parseXMLResponse(pair2, ioMgmtAdapterInfoHandler, 0 /* deviceConnectTimeoutMS */);
            		returnCode = 0;
            		break;
                default:
                	break;
            }
            if (mIsDebuggable) deviceContext.log(Log.DEBUG, TAG, " IoMgmt - processRequest called RequestID: " + " HttpStatus.SC_OK not ok " + pair2.response.getStatusLine().getStatusCode()); 
            if (mIsDebuggable) Log.d(TAG, " IoMgmt - processRequest called RequestID: " + " HttpStatus.SC_OK not ok " + pair2.response.getStatusLine().getStatusCode()); 
		    // Consumes the response body whatever the status.
		    deviceContext.httpConsumeContent();
        } else if (pair2.exception != null)  {
        	// The exception is kept so the failure message can carry it in obj.
        	sException = pair2.exception;
            if (mIsDebuggable) Log.e(TAG, "processRequest: Exception:  " +
                    String.format("Http %s response: %s\nfailed with I/O exception",
                            pair2.request.getMethod(), pair2.request.getURI().toString()) +
                    "  Exception: " + pair2.exception + " \ncause:" + pair2.exception.getCause());
                            
    		if (mIsDebuggable) Log.d(TAG, " getIoAdapters Had exception, try unsecure channel ");
		     
        }
    	 // delete local objects and restore handlers to static state
        ioMgmtAdapterInfoHandler.cleanupData();

        if (adaptersInfo != null) {
      	  if (mIsDebuggable) Log.e(TAG, "getIoAdapters:  " + ioMgmtAdaptersURI + " processRequest end: adaptersInfo: " + adaptersInfo.toString());
        }
        else {
        	if (mIsDebuggable) Log.e(TAG, "getIoAdapters: " + ioMgmtAdaptersURI + "processRequest: adaptersInfo is null: ");
        }
       Message message;
	   // On success obj is the AdaptersInfo. Otherwise it is the exception, or null when a non-200
	   // response arrived without one.
	   if (returnCode == 0)
	    message = Message.obtain(null, requestID, returnCode, 0, adaptersInfo);
	   else
		message = Message.obtain(null, requestID, returnCode, 0, sException); 
	   return message;
	}
	
	
	private Message getAdapterActiveProfile(int command, Object requestParams, int requestID, boolean secure) {
        if (mIsDebuggable) Log.d(TAG, " IoMgmt -getAdapterActiveProfile IOMGMT_COMMAND_ACTIVE_PROFILE_INFO  called RequestID: " + requestID + " adapterType: " + (String)requestParams + " " + getAdapterActiveProfileUri((String)requestParams) + " secure: " + secure);
		int returnCode = 9;
		Exception	sException = null;	    		
    	ActiveProfileInfo activeProfileInfo = null;
        Device.HttpRequestResponsePair pair2 = null;

    	String adapterType = (String)requestParams;
    	// Resolved from the adapter name in requestParams each time, so the secure and plain
    	// attempts use the same URI.
    	String ioMgmtActiveProfileUri  = getAdapterActiveProfileUri(adapterType);
    	if (mIsDebuggable) Log.w(TAG, " IoMgmt -getAdapterActiveProfile IOMGMT_COMMAND_ACTIVE_PROFILE_INFO  called RequestID: " + requestID + " adapterType: " + (String)requestParams + " " + getAdapterActiveProfileUri((String)requestParams) + " secure: " + secure + "\n " + ioMgmtActiveProfileUri + "\n " +
        		ioMgmtWifiActiveProfileUri); 
        if (secure) {
        	if (mIsDebuggable) Log.e(TAG , "getAdapterActiveProfile " + ioMgmtActiveProfileUri);
        	pair2 = deviceContext.doHttpsGet(ioMgmtActiveProfileUri,
                                                null /* entity */,
                                                0 /* deviceConnectTimeoutMS */);
        }
        else
        	pair2 = deviceContext.doHttpGet(ioMgmtActiveProfileUri,
                                                null /* entity */,
                                                0 /* deviceConnectTimeoutMS */);
        
        if (pair2.response != null) {
            switch(pair2.response.getStatusLine().getStatusCode()) {
                case HttpStatus.SC_OK:
                	if (mIsDebuggable) deviceContext.log(Log.DEBUG, TAG, " IoMgmt - IOMGMT_COMMAND_ACTIVE_PROFILE_INFO processRequest called RequestID: " + " HttpStatus.SC_OK " + requestID); 
                	if (mIsDebuggable) Log.d(TAG, " IoMgmt - IOMGMT_COMMAND_ACTIVE_PROFILE_INFO processRequest called RequestID: " + " HttpStatus.SC_OK " + requestID); 
                  	// Stored under the ActiveProfile key before parsing so the active-profile end
                  	// handler fills it.
                  	activeProfileInfo = new ActiveProfileInfo();
                	ioMgmtActiveProfileHandler.setTagData(XML_TAG__IOMGMT__ACTIVE_PROFILES, activeProfileInfo);
                    deviceContext.parseXMLResponse(pair2, ioMgmtActiveProfileHandler, 0 /* deviceConnectTimeoutMS */);
                	
            		returnCode = 0;
            		break;
                default:
            	break;
            }
		    deviceContext.httpConsumeContent();
        }
        else if (pair2.exception != null) {
            sException = pair2.exception;
            if (mIsDebuggable) Log.e(TAG, "processRequest: Exception:  " +
                    String.format("Http %s response: %s\nfailed with I/O exception",
                            pair2.request.getMethod(), pair2.request.getURI().toString()) +
                    "  Exception: " + pair2.exception + " cause:" + pair2.exception.getCause());
        }
    	 // delete local objects and restore handlers to static state
        ioMgmtActiveProfileHandler.cleanupData();
      
      if (activeProfileInfo != null) {
    	  if (mIsDebuggable) Log.e(TAG, "ioMgmtWifiActiveProfileUri: " + ioMgmtActiveProfileUri + " processRequest end: adaptersInfo: " + " ssid: " + activeProfileInfo.ssid + " encryption Type: " + activeProfileInfo.encryptionType);
      }
      else {
    	  if (mIsDebuggable) Log.e(TAG, "ioMgmtWifiActiveProfileUri: " + ioMgmtActiveProfileUri + "processRequest: adaptersInfo is null: ");
      }
      
      Message message;
	  // Same result rule as getIoAdapters: the parsed info on 0, otherwise the exception or null.
	  if (returnCode == 0)
	    message = Message.obtain(null, requestID, returnCode, 0, activeProfileInfo);
	  else
		message = Message.obtain(null, requestID, returnCode, 0, sException); 
	  return message;
	}
	
	/**
	 * The caller passes in the already chosen URI, the protocol URI or the active-profile
	 * fallback. This method only performs the GET and parses the addresses.
	 */
	private Message getIoCommandProtocol(int command, Object requestParams, int requestID, String ipAddressUri, boolean secure) {
        if (mIsDebuggable) Log.d(TAG, " IoMgmt - getIoCommandProtocol called RequestID: " + requestID + " adapterType: " + (String)requestParams + " " + ipAddressUri + " secure: " + secure);
		int returnCode = 9;
		Exception	sException = null;	    		
    	ProtocolInfo protocolInfo = null;
        Device.HttpRequestResponsePair pair2 = null;

    	if (mIsDebuggable) Log.d(TAG , "IOMGMT_COMMAND_PROTOCOL_INFO ");

        if (secure) {
        	pair2 = deviceContext.doHttpsGet(ipAddressUri,
                                            null /* entity */,
                                            0 /* deviceConnectTimeoutMS */);
            
        }
        else {
        	pair2 = deviceContext.doHttpGet(ipAddressUri,
                                                null /* entity */,
                                                0 /* deviceConnectTimeoutMS */);
        }
        
        if (pair2.response != null) {
            switch(pair2.response.getStatusLine().getStatusCode()) {
                case HttpStatus.SC_OK:
                	if (mIsDebuggable) Log.d(TAG, " IoMgmt -getIoCommandProtocol protocolInfo " +
                			"processRequest called RequestID: " + " HttpStatus.SC_OK " + requestID + " uri: " + ipAddressUri);
                	if (mIsDebuggable) deviceContext.log(Log.DEBUG, TAG, " IoMgmt -getIoCommandProtocol protocolInfo " +
                			"processRequest called RequestID: " + " HttpStatus.SC_OK " + requestID + " uri: " + ipAddressUri); 
                  	// Created only on 200. The protocol end handler writes the addresses into it
                  	// during parsing.
                  	protocolInfo = new ProtocolInfo();
                  	//io:Protocols 
                	ioMgmtProtocolInfoHandler.setTagData(XML_TAG__IOMGMT__PROTOCOLS, protocolInfo);
                    deviceContext.parseXMLResponse(pair2, ioMgmtProtocolInfoHandler, 0 /* deviceConnectTimeoutMS */);
                	
            		returnCode = 0;
            		break;
                default:
            	break;
            }
		    deviceContext.httpConsumeContent();
        }
        else if (pair2.exception != null) {
            sException = pair2.exception;
            if (mIsDebuggable) Log.e(TAG, "getIoCommandProtocol processRequest: Exception:  " +
                    String.format("Http %s response: %s\nfailed with I/O exception",
                            pair2.request.getMethod(), pair2.request.getURI().toString()) +
                    "  Exception: " + pair2.exception + " cause:" + pair2.exception.getCause());
        }
    	 // delete local objects and restore handlers to static state
        ioMgmtProtocolInfoHandler.cleanupData();
      
      if (protocolInfo != null) {
    	  if (mIsDebuggable) Log.e(TAG, "getIoCommandProtocol ioMgmtAdaptersURI: " + ioMgmtWifiProtocolUri + " end: protocolInfo: " + protocolInfo.toString());
      }
      else {
    	  if (mIsDebuggable) Log.e(TAG, "getIoCommandProtocol ioMgmtAdaptersURI: " + ioMgmtWifiProtocolUri + "protocolInfo is null: ");
      }
      Message message;
	  // Success returns the ProtocolInfo, and failure returns the exception or null. In both cases
	  // arg1 is the return code.
	  if (returnCode == 0)
	    message = Message.obtain(null, requestID, returnCode, 0, protocolInfo);
	  else
		message = Message.obtain(null, requestID, returnCode, 0, sException); 
	  return message;
	}
   
    /**
     * 
     * @return the XML that switches an adapter's power on
     */
   public static final String getSwitchOnXML() {
        // Concatenates the declaration, PRE_JOB_STATEMENTS, "on" and POST_JOB_STATEMENTS. Being
        // static, it needs no instance, and it logs its result at error level every time.
        StringBuilder blob = new StringBuilder();
        blob.append(XML_PROCESSING_STATEMENT);
                
        blob.append(PRE_JOB_STATEMENTS);
        blob.append(ON);
        blob.append(POST_JOB_STATEMENTS);

        Log.e(TAG,"getSwitchOnXML: " + blob.toString());
        return blob.toString();
    }
   /**
    * Builds the power-on payload with the XML writer (and, for comparison, the fixed XML).
    * @return the payload built with the XML writer
    */
   private String checkPayloads() {
       // Builds the power-on XML both ways but returns only the writer's version. The fixed string
       // from getSwitchOnXML appears only in the debug log.
       String powerState = "on";
       String xmlBlob = getSwitchOnXML();
       String xmlPayload = createPowerPayload(powerState);

       if (mIsDebuggable) {

           Log.e(TAG, "IOMGMT_COMMAND_SET_ADAPTER_POWER: \n" +
                   " xmlPayload = " + xmlPayload +"\n" +
                   " xmlBlob: " + xmlBlob);
       }
       return xmlPayload;
   }
   
   private String checkAssociationXMLPayloads(String SSID, String passPhrase, String encryption) {
	   if (mIsDebuggable) Log.d(TAG, "checkAssociationXMLPayloads: " + SSID + " encryption" + encryption);
	   String payload = null;
       // The payload comes from SSIDAssosiationJobCreator. The log below reports only whether it
       // is non-null, not its content.
       payload = SSIDAssosiationJobCreator.getAssociationXML(SSID, passPhrase, encryption);

      if (mIsDebuggable) Log.d(TAG, "checkAssociationXMLPayloads: payload created: " + (payload != null));
      return payload;
  }

   /**
    * createPowerPayload - uses xmlWriter to build
    * Adapter/HardwareConfig/Power with the given power state.
    */
   private String createPowerPayload(String powerState) {
       // Writes Adapter, then HardwareConfig, then Power with the given state, and closes them in
       // reverse order. If the writer throws IllegalStateException or IllegalArgumentException,
       // the method returns null.
       String xmlPayload = null;
       try {
           RestXMLWriter writer;
           // deviceContext.deviceXMLNSHandler is passed to the writer together with both schema
           // strings used in the calls below.
           writer = new RestXMLWriter(deviceContext.deviceXMLNSHandler,
                                      XML_SCHEMA__ADAPTER,
                                      XML_SCHEMA__DD);
           // write the tag
           writer.writeStartTag(XML_SCHEMA__ADAPTER,   //   io,http://www.hp.com/schemas/imaging/con/ledm/iomgmt/*
                                XML_TAG__IO__ADAPTER,   //   "Adapter"
                                null /* attrs */);
           // HardwareConfig uses the same schema as Adapter. Only the Power element is written
           // with XML_SCHEMA__DD, using the "%s" format on powerState.
           writer.writeStartTag(XML_SCHEMA__ADAPTER,   //   io,http://www.hp.com/schemas/imaging/con/ledm/iomgmt/*
                   XML_TAG__IO__HARDWARE_CONFIG,   //   "HardwareConfig"
                   null /* attrs */);
           // write the payload
           writer.writeTag(XML_SCHEMA__DD,             // dd,http://www.hp.com/schemas/imaging/con/dictionaries/*,1.0
                           XML_TAG__DD_POWER,          // "Power"
                           null, /* attrs */
                           "%s",                        // written format
                           powerState);
           // finish the tag
           writer.writeEndTag(XML_SCHEMA__ADAPTER, XML_TAG__IO__HARDWARE_CONFIG);
           // Closing Adapter last matches the opening order. Swapping the two end tags would leave
           // the elements improperly nested.
           writer.writeEndTag(XML_SCHEMA__ADAPTER,  XML_TAG__IO__ADAPTER);
           // The payload is read only after both end tags are written. Any exception before this
           // point leaves it null.
           xmlPayload = writer.getXMLPayload();
       } catch (IllegalStateException e) {
           if (mIsDebuggable) {
               deviceContext.log(Log.DEBUG, TAG, "xmlWriter: createPowerPayload IllegalStateException:" + e);
           }
           e.printStackTrace();
       } catch (IllegalArgumentException e) {
           if (mIsDebuggable) {
               deviceContext.log(Log.DEBUG, TAG, "xmlWriter: createPowerPayload IllegalArgumentException:" + e);
           }
           e.printStackTrace();
       }
       if (mIsDebuggable) {
           deviceContext.log(Log.DEBUG, TAG, "xmlWriter: createPowerPayload xmlPayload: (devContext)" + xmlPayload );
       }
       if (mIsDebuggable) {
    	   Log.d(TAG, "xmlWriter: xmlPayload :" + xmlPayload );
       }


       return xmlPayload;
   }

    /**
     * AdaptersInfo is static, so the static helpers can cast to it. The adapter end handler
     * appends entries in document order. Its list is a Vector.
     */
    public static final class AdaptersInfo {
        public Vector<AdapterHardwareConfig> mAdapterHWConfig = new Vector<AdapterHardwareConfig> ();

        @Override
		public String toString() {
            return " Adapter: " + mAdapterHWConfig.toString();
        }
    }

    /**
     * Values of one Adapter element of the Adapters resource.
     */
    public final class AdapterHardwareConfig {
        /**
         * Every field stays null unless its element has non-empty text inside this Adapter. power
         * and isConnected are kept as text.
         */
        public String name = null;
        public String power = null;
        public String isConnected = null;
        public String macAddress = null;
        public String deviceConnectivityPortType = null;
        
        public String resourceType = null;
        public String resourceURI = null;
        public String signalStrength = null;

        /**
         * Only the Adapter start handler creates these objects, one per Adapter element.
         */
        private AdapterHardwareConfig() {
        }

        @Override
		public String toString() {
            // Lists every field, including null ones, so debug logs of AdaptersInfo show each
            // adapter in full.
            return " name: " + name +  " deviceConnectivityPortType: " + deviceConnectivityPortType + " power: " + power + " isConnected: " + isConnected +  " macAddress: " + macAddress + " resourceType: " + resourceType + " resourceURI: " + resourceURI + " signalStrength: " + signalStrength;
        }
    }
}
