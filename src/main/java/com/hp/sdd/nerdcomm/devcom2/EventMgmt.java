/*
 * Tracks a device's event-management resources and turns device-side event changes into
 * eventsNotify calls. processResource records the event-table, capabilities and subscription-list
 * URIs, from saved state or from the manifest, and registers a pseudo resource type once an
 * event-table URI is known so that queued checkEventTable requests reach processRequest. After
 * discovery, a long-running task reads the capabilities and picks a device-initiated UDP kick
 * option. It then reuses or POSTs a subscription for this host's Wi-Fi address, binds a UDP socket
 * on a port taken from a static pool, and re-fetches the event table on each matching kick until
 * shutdown closes the socket. init must run first, because it builds the three XML tag handlers
 * that every later step parses with.
 */
package com.hp.sdd.nerdcomm.devcom2;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.ListIterator;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.apache.http.message.BasicHeader;
import org.xml.sax.Attributes;

/**
 * LEDM handler for event management. Event categories are read from the event table with
 * eventTableHandler, and subscription data comes from eventCapabilitiesHandler and
 * subscriptionListsHandler.
 */
public final class EventMgmt extends LEDMBase {
	private static final String TAG = "EventMgmt";

	private final static String XML_SCHEMA__EV = "ev,http://www.hp.com/schemas/imaging/con/ledm/events/*,";
	private final static String XML_SCHEMA__DD = "dd,http://www.hp.com/schemas/imaging/con/dictionaries/*,1.0";
	private final static String XML_TAG__EV__SUPPORTED_EVENT_LIST = "SupportedEventList";
	private final static String XML_TAG__EV__KICK_DELIVERY_OPTION_LIST = "KickDeliveryOptionList";
	private final static String XML_TAG__EV__EVENT_FEATURES_SUPPORTED = "EventFeaturesSupported";
	private final static String XML_TAG__EV__EVENT_FEATURES_ENABLED = "EventFeaturesEnabled";
	private final static String XML_TAG__EV__DELIVERY_OPTION = "DeliveryOption";
	private final static String XML_TAG__EV__PROTOCOL_TYPE = "ProtocolType";
	private final static String XML_TAG__EV__CLIENT_URL_MAX_SIZE = "ClientURLMaxSize";
	private final static String XML_TAG__EV__MAX_RETRY_DURATION = "MaxRetryDuration";
	private final static String XML_TAG__EV__SUBSCRIPTION_LIST = "SubscriptionList";
	private final static String XML_TAG__EV__SUBSCRIPTION = "Subscription";
	private final static String XML_TAG__EV__SUBSCRIPTION_ID = "SubscriptionId";
	private final static String XML_TAG__EV__NETWORK_INTERFACE = "NetworkInterface";
	private final static String XML_TAG__EV__CLIENT_ACCESS_DATA = "ClientAccessData";
	private final static String XML_TAG__EV__EVENT_FEATURE = "EventFeature";
	private final static String XML_TAG__EV__EVENT_LIST = "EventList";
	private final static String XML_TAG__DD__CONNECTION_INITIATOR = "ConnectionInitiator";
	private final static String XML_TAG__DD__UNQUALIFIED_EVENT_CATEGORY = "UnqualifiedEventCategory";
	private final static String XML_TAG__DD__DEVICE_PORT = "DevicePort";
	private final static String XML_TAG__DD__USB_INTERFACE = "USBInterface";
	private final static String XML_TAG__DD__RETRY_DURATION_IN_SECONDS = "RetryDurationInSeconds";
	private final static String XML_TAG__DD__CLIENT_PORT = "ClientPort";
	private final static String XML_TAG__DD__IP_ADDRESS = "IPAddress";
	private final static String XML_TAG__DD__CLIENT_RELATIVE_URL = "ClientRelativeURL";

	/**
	 * Tag-data key for a scratch string list. The event-table parse and the EventFeature parse
	 * both collect into the list stored under this key.
	 */
	private final static String STORAGE_TAG__EVENT_LIST  = "DevcomEventList";
    private final static String EVENT_TABLE_RESOURCE_TYPE_URI_FRAGMENT = "Table";
    private final static String EVENT_TABLE_HTTP_HEADER_ETAG = "ETag";
    private final static String EVENT_TABLE_HTTP_HEADER_IF_NONE_MATCH = "If-None-Match";
	private final static String EVENT_CAPABILITIES_RESOURCE_TYPE_URI_FRAGMENT = "Capabilities";
	private final static String SUBSCRIPTION_LIST_RESOURCE_TYPE_URI_FRAGMENT = "Subscription";

	static final String EVENT_TYPE_ALERT_TABLE_CHANGED = "AlertTableChanged";
	static final String EVENT_TYPE_JOB_EVENT = "JobEvent";

	private final static String EVENT_MGMT_RESOURCE_TYPE_MANIFEST = "ledm:hpLedmEventMgmtManifest";
    private final static String EVENT_MGMT_RESOURCE_TYPE_EVENT_CAPABILITIES = "ledm:hpLedmEventCapabilities";
    private final static String EVENT_MGMT_RESOURCE_TYPE_EVENT_TABLE = "ledm:hpLedmEventTable";
    private final static String EVENT_MGMT_RESOURCE_TYPE_SUBSCRIPTION_LIST = "ledm:hpLedmSubscriptionList";
    /**
     * Pseudo resource type under which this handler registers itself with the device;
     * checkEventTable queues its requests under this name.
     */
    private final static String EVENT_MGMT_RESOURCE_TYPE_FAKE = "devcom:EventMgmt";

	private final static String SUBSCRIPTION_PROTOCOL_UDP = "UDP";
	private final static String SUBSCRIPTION_DEVICE_INITIATOR = "Device";
	private final static String SUBSCRIPTION_CONTENT_TYPE = "text/xml";
	/**
	 * The UDP client port given to the device is this base plus an index from portSet; for
	 * example, index 3 gives 38453.
	 */
	private final static int SUBSCRIPTION_DEVICE_PORT_BASE = 38450;
	/**
	 * Length the subscription's relative URL is cut to when the capabilities carry no numeric
	 * ClientURLMaxSize.
	 */
	final static private int SUBSCRIPTION_RELATIVE_PATH_DEFAULT_LENGTH = 16;

	private final static String BUNDLE_KEY__SUBSCRIPTION_URI = "subscriptionURI";
	private final static String BUNDLE_KEY__CAPABILITIES_URI = "capabilitiesURI";
	private final static String BUNDLE_KEY__EVENT_TABLE_URI = "eventTableURI";


	/**
	 * Static pool of port indices shared by every instance; a set bit marks an index as free.
	 */
	static private final BitSet portSet = new BitSet();
	static
	{
		// Marks indices from 0 up to, but not including, size()-1 as free before any instance can
		// call getPort.
		portSet.set(0, portSet.size()-1);
	}

	private String capabilitiesURI = "";
	private String subscriptionListURI = "";
	private String eventTableURI = "";
	/**
	 * Entity tag used only by processRequest; the kick loop keeps its own tag, passed into and
	 * returned from getEventTable.
	 */
	private String eTag = "";
	private RestXMLTagHandler eventTableHandler;
	private RestXMLTagHandler eventCapabilitiesHandler;
	private RestXMLTagHandler subscriptionListsHandler;

	/**
	 * Event-table end handler: appends each non-empty category text to the list stored under
	 * STORAGE_TAG__EVENT_LIST. The caller must install that list before parsing, because this
	 * handler never creates it.
	 */
	private RestXMLTagHandler.XMLEndTagHandler event_table__subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
		@Override
		public void process(RestXMLTagHandler parser, RestXMLParser.XMLTagStack xmlTagStack, String uri, String localName, String data) {
            ArrayList<String> list = (ArrayList<String>)parser.getTagData(STORAGE_TAG__EVENT_LIST);
            if (!TextUtils.isEmpty(data)) { list.add(data); }
        }
	};

	/**
	 * Capabilities start handler: creates the container that the matching end handler later fills,
	 * so each list or option starts empty for every document parsed.
	 */
	private RestXMLTagHandler.XMLStartTagHandler event_capabilities__subfield__start = new RestXMLTagHandler.XMLStartTagHandler () {
		@Override
		public void process(RestXMLTagHandler parser, RestXMLParser.XMLTagStack xmlTagStack, String uri, String localName, Attributes attributes) {
			if (XML_TAG__EV__SUPPORTED_EVENT_LIST.equals(localName)) {
				parser.setTagData(XML_TAG__EV__SUPPORTED_EVENT_LIST, new ArrayList<String>());
			} else if (XML_TAG__EV__KICK_DELIVERY_OPTION_LIST.equals(localName)) {
				parser.setTagData(XML_TAG__EV__KICK_DELIVERY_OPTION_LIST, new ArrayList<DeliveryOption>());
			} else if (XML_TAG__EV__DELIVERY_OPTION.equals(localName)) {
				parser.setTagData(XML_TAG__EV__DELIVERY_OPTION, new DeliveryOption());
			} else if (XML_TAG__EV__EVENT_FEATURES_SUPPORTED.equals(localName) || XML_TAG__EV__EVENT_FEATURES_ENABLED.equals(localName)) {
				// Supported and enabled feature blocks share one scratch list; the end handler
				// moves it to a key named after the closing element.
				parser.setTagData(STORAGE_TAG__EVENT_LIST  , new ArrayList<String>());
			}
		}
	};

	private RestXMLTagHandler.XMLEndTagHandler event_capabilities__subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
		@Override
		public void process(RestXMLTagHandler parser, RestXMLParser.XMLTagStack xmlTagStack, String uri, String localName, String data) {
			if (XML_TAG__DD__UNQUALIFIED_EVENT_CATEGORY.equals(localName)) {
				ArrayList<String> list = (ArrayList<String>) parser.getTagData(XML_TAG__EV__SUPPORTED_EVENT_LIST);
				if (list != null && !TextUtils.isEmpty(data)) {
					list.add(data);
				}
			} else if (XML_TAG__EV__CLIENT_URL_MAX_SIZE.equals(localName)) {
				// A non-numeric size leaves null here, which later makes the kick task fall back
				// to SUBSCRIPTION_RELATIVE_PATH_DEFAULT_LENGTH.
				Integer urlSize = null;
				try {
					urlSize = Integer.valueOf(data);
				} catch (NumberFormatException e) {
				}
				parser.setTagData(XML_TAG__EV__CLIENT_URL_MAX_SIZE, urlSize);
			} else if (XML_TAG__EV__MAX_RETRY_DURATION.equals(localName)) {
				Integer retryDuration;
				try {
					retryDuration = Integer.valueOf(data);
				} catch (NumberFormatException e) {
					// A missing or non-numeric retry duration is stored as 3600 seconds, the same
					// value the subscription POST uses when nothing is stored.
					retryDuration = 3600;	// one hour
				}
				parser.setTagData(XML_TAG__EV__MAX_RETRY_DURATION, retryDuration);
			} else if (XML_TAG__EV__DELIVERY_OPTION.equals(localName)) {
				DeliveryOption option = (DeliveryOption)parser.getTagData(XML_TAG__EV__DELIVERY_OPTION);
				ArrayList<DeliveryOption> optionList = (ArrayList<DeliveryOption>)parser.getTagData(XML_TAG__EV__KICK_DELIVERY_OPTION_LIST);
				if (optionList != null && option != null) {
					optionList.add(option);
				}
				// Clears the current option so that fields appearing after the closing tag can't
				// modify an option already added to the list.
				parser.setTagData(XML_TAG__EV__DELIVERY_OPTION, null);
			} else if (XML_TAG__DD__CONNECTION_INITIATOR.equals(localName)) {
				DeliveryOption option = (DeliveryOption)parser.getTagData(XML_TAG__EV__DELIVERY_OPTION);
				if (option != null) 
				{
					option.initiator = TextUtils.isEmpty(data) ? "" : data;
				}
			} else if (XML_TAG__EV__PROTOCOL_TYPE.equals(localName)) {
				DeliveryOption option = (DeliveryOption)parser.getTagData(XML_TAG__EV__DELIVERY_OPTION);
				if (option != null) 
				{
					option.protocol = TextUtils.isEmpty(data) ? "" : data;
				}
			} else if (XML_TAG__DD__DEVICE_PORT.equals(localName)|| XML_TAG__DD__USB_INTERFACE.equals(localName)) {
				DeliveryOption option = (DeliveryOption)parser.getTagData(XML_TAG__EV__DELIVERY_OPTION);
				if (option != null) 
				{
					// Kept as text; the kick task later parses it and accepts the option only if
					// it is a positive integer.
					option.port = data;
				}
			} else if (XML_TAG__EV__EVENT_FEATURE.equals(localName)) {
				ArrayList<String> list = (ArrayList<String>) parser.getTagData(STORAGE_TAG__EVENT_LIST);
				if (list != null && !TextUtils.isEmpty(data)) {
					list.add(data);
				}
			} else if (XML_TAG__EV__EVENT_FEATURES_SUPPORTED.equals(localName) || XML_TAG__EV__EVENT_FEATURES_ENABLED.equals(localName)) {
				ArrayList<String> list = (ArrayList<String>)parser.getTagData(STORAGE_TAG__EVENT_LIST);
				// Stores the collected list under "EventFeaturesSupported" or
				// "EventFeaturesEnabled" and frees the scratch slot for the next block.
				parser.setTagData(localName, list);
				parser.setTagData(STORAGE_TAG__EVENT_LIST, null);
			}
		}
	};
	
	/**
	 * Subscription-list start handler: opens a new Subscription per element and attaches a
	 * NetworkInterface when one begins inside it.
	 */
	private RestXMLTagHandler.XMLStartTagHandler subscription_list__subfield__start = new RestXMLTagHandler.XMLStartTagHandler() {
		@Override
		public void process(RestXMLTagHandler parser, RestXMLParser.XMLTagStack xmlTagStack, String uri, String localName, Attributes attributes) {
			if (XML_TAG__EV__SUBSCRIPTION.equals(localName)) {
				parser.setTagData(XML_TAG__EV__SUBSCRIPTION, new Subscription());
			} else if (XML_TAG__EV__NETWORK_INTERFACE.equals(localName)) {
				Subscription subscription = (Subscription)parser.getTagData(XML_TAG__EV__SUBSCRIPTION);
				if (subscription != null) {
					subscription.networkInterface = new NetworkInterface();
				}
			}
		}
	};

	private RestXMLTagHandler.XMLEndTagHandler subscription_list__subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
		@Override
		public void process(RestXMLTagHandler parser, RestXMLParser.XMLTagStack xmlTagStack, String uri, String localName, String data) {
			// Fetched once because every branch below fills in the subscription currently being
			// parsed, if any.
			Subscription subscription = (Subscription) parser.getTagData(XML_TAG__EV__SUBSCRIPTION);
			if (XML_TAG__EV__SUBSCRIPTION.equals(localName)) {
				ArrayList<Subscription> list = (ArrayList<Subscription>) parser.getTagData(XML_TAG__EV__SUBSCRIPTION_LIST);
				if (list != null && subscription != null) {
					list.add(subscription);
				}
				// Reset after the subscription is added, so its child tags can't leak into the
				// next one.
				parser.setTagData(XML_TAG__EV__SUBSCRIPTION, null);
			} else if (XML_TAG__EV__SUBSCRIPTION_ID.equals(localName)) {
				if (subscription != null) {
					subscription.id = data;
				}
			} else if (XML_TAG__EV__PROTOCOL_TYPE.equals(localName)) {
				if (subscription != null) {
					subscription.protocol = data;
				}
			} else if (XML_TAG__DD__CLIENT_PORT.equals(localName)) {
				if (subscription != null && subscription.networkInterface != null) {
					try {
						subscription.networkInterface.port = Integer.valueOf(data);
					} catch (NumberFormatException e) {
						// A non-numeric ClientPort becomes the base port, which maps to pool index
						// 0.
						subscription.networkInterface.port = SUBSCRIPTION_DEVICE_PORT_BASE;
					}
				}
			} else if (XML_TAG__DD__CLIENT_RELATIVE_URL.equals(localName)) {
				if (subscription != null && subscription.networkInterface != null) {
					subscription.networkInterface.relativeURL = data;
				}
			} else if (XML_TAG__DD__IP_ADDRESS.equals(localName)) {
				if (subscription != null && subscription.networkInterface != null) {
					subscription.networkInterface.ipAddress = data;
				}
			}
		}
	};

	/**
	 * Opened unbound in postDiscoveryProcessing; closing it in shutdown is what ends the kick
	 * receive loop.
	 */
	private DatagramSocket eventDatagramSocket = null;
	private Device.LongRunningTask eventLoop = null;
	
	/**
	 * Hands out the lowest free index and marks it used; returns -1 when the pool is empty. It is
	 * static and synchronized because every instance draws from the same pool.
	 */
	private static synchronized int getPort()
	{
		int result = portSet.nextSetBit(0);
		if (result >= 0)
		{
			portSet.clear(result);
		}
		return result;
	}
	
	/**
	 * Returns an index to the pool. Negative or out-of-range values are ignored, so passing the -1
	 * that getPort returns on an empty pool does nothing.
	 */
	private static synchronized void releasePort(int freePort)
	{
		if (freePort >= 0 && freePort < portSet.size())
		{
			portSet.set(freePort);
		}
	}
	
	/**
	 * No setup here; the handlers and socket state are built by init and postDiscoveryProcessing.
	 */
	EventMgmt() {
	}

	// private-class inner classes 
	private final class DeliveryOption {
		/**
		 * One kick delivery option from the capabilities; all three fields stay null unless the
		 * matching tags appear.
		 */
		public String initiator = null;
		public String protocol = null;
        public String port = null;
	}
	
	private final class Subscription {
		/**
		 * One entry of the device's subscription list, compared field by field against this host's
		 * address and relative URL.
		 */
		public String id = null;
		public String protocol = null;
		public NetworkInterface networkInterface = null;
	}

	private final class NetworkInterface {
		/**
		 * Client access data of a subscription; port stays null when no ClientPort tag is seen.
		 */
		public String ipAddress = null;
		public String relativeURL = null;
		public Integer port = null;
	}

	@Override
	String[] getSupportedResources() {
		return new String[] { EVENT_MGMT_RESOURCE_TYPE_MANIFEST, EVENT_MGMT_RESOURCE_TYPE_EVENT_CAPABILITIES, EVENT_MGMT_RESOURCE_TYPE_EVENT_TABLE, EVENT_MGMT_RESOURCE_TYPE_SUBSCRIPTION_LIST };
	}

	@Override
	int init(Device context){
		int result = super.init(context);
		if (result == 0) {
			eventDatagramSocket = null;
			eventTableHandler 	= new RestXMLTagHandler();
			// Categories need only an end handler, because their text is available only when the
			// element closes.
			eventTableHandler.setXMLHandler(XML_TAG__DD__UNQUALIFIED_EVENT_CATEGORY,	null, event_table__subfield__end);

			eventCapabilitiesHandler = new RestXMLTagHandler();
			eventCapabilitiesHandler.setXMLHandler(XML_TAG__EV__SUPPORTED_EVENT_LIST,	event_capabilities__subfield__start, null);
			eventCapabilitiesHandler.setXMLHandler(XML_TAG__DD__UNQUALIFIED_EVENT_CATEGORY,	null, event_capabilities__subfield__end);
			eventCapabilitiesHandler.setXMLHandler(XML_TAG__EV__CLIENT_URL_MAX_SIZE, 	null, event_capabilities__subfield__end);
			eventCapabilitiesHandler.setXMLHandler(XML_TAG__EV__MAX_RETRY_DURATION, 	null, event_capabilities__subfield__end);
			eventCapabilitiesHandler.setXMLHandler(XML_TAG__EV__KICK_DELIVERY_OPTION_LIST, event_capabilities__subfield__start, null);
			// DeliveryOption needs both: the start handler creates the object and the end handler
			// appends it to the kick list.
			eventCapabilitiesHandler.setXMLHandler(XML_TAG__EV__DELIVERY_OPTION, 		event_capabilities__subfield__start, event_capabilities__subfield__end);
			eventCapabilitiesHandler.setXMLHandler(XML_TAG__DD__CONNECTION_INITIATOR, 	null, event_capabilities__subfield__end);
			eventCapabilitiesHandler.setXMLHandler(XML_TAG__EV__PROTOCOL_TYPE, 			null, event_capabilities__subfield__end);
			eventCapabilitiesHandler.setXMLHandler(XML_TAG__DD__DEVICE_PORT, 			null, event_capabilities__subfield__end);
			eventCapabilitiesHandler.setXMLHandler(XML_TAG__DD__USB_INTERFACE, 			null, event_capabilities__subfield__end);
			eventCapabilitiesHandler.setXMLHandler(XML_TAG__EV__EVENT_FEATURES_SUPPORTED, event_capabilities__subfield__start, event_capabilities__subfield__end);
			eventCapabilitiesHandler.setXMLHandler(XML_TAG__EV__EVENT_FEATURES_ENABLED, event_capabilities__subfield__start, event_capabilities__subfield__end);
			eventCapabilitiesHandler.setXMLHandler(XML_TAG__EV__EVENT_FEATURE, 			null, event_capabilities__subfield__end);
			
			subscriptionListsHandler = new RestXMLTagHandler();
			subscriptionListsHandler.setXMLHandler(XML_TAG__EV__SUBSCRIPTION, 		subscription_list__subfield__start, subscription_list__subfield__end);
			subscriptionListsHandler.setXMLHandler(XML_TAG__EV__SUBSCRIPTION_ID, 		null, subscription_list__subfield__end);
			subscriptionListsHandler.setXMLHandler(XML_TAG__EV__PROTOCOL_TYPE, 			null, subscription_list__subfield__end);
			// NetworkInterface needs only a start handler to create the object that the
			// ClientPort, ClientRelativeURL and IPAddress end handlers fill.
			subscriptionListsHandler.setXMLHandler(XML_TAG__EV__NETWORK_INTERFACE, 	subscription_list__subfield__start, null);
			subscriptionListsHandler.setXMLHandler(XML_TAG__DD__CLIENT_PORT, 	null, subscription_list__subfield__end);
			subscriptionListsHandler.setXMLHandler(XML_TAG__DD__CLIENT_RELATIVE_URL, 	null, subscription_list__subfield__end);
			subscriptionListsHandler.setXMLHandler(XML_TAG__DD__IP_ADDRESS, 			null, subscription_list__subfield__end);
		}
		return result;
	}

	@Override
	Bundle saveInstanceState() {
		final Bundle saveState = new Bundle();
		saveState.putString(BUNDLE_KEY__SUBSCRIPTION_URI, subscriptionListURI);
		saveState.putString(BUNDLE_KEY__CAPABILITIES_URI, capabilitiesURI);
		saveState.putString(BUNDLE_KEY__EVENT_TABLE_URI, eventTableURI);
		return saveState;
	}

	@Override
	int processResource(String resourceType, String resourceURI, ManifestParser manifestParser, Bundle savedInstanceState) {
		boolean result = false;
		int returnCode = 0;
		if (EVENT_MGMT_RESOURCE_TYPE_MANIFEST.equals(resourceType)){
			if (savedInstanceState != null ) {
				if (mIsDebuggable) {
					deviceContext.log(2, TAG, "!!!!!!!!!! EventMgmt saveInstanceState not null: ");
				}
				subscriptionListURI = savedInstanceState.getString(BUNDLE_KEY__SUBSCRIPTION_URI);
				capabilitiesURI  = savedInstanceState.getString(BUNDLE_KEY__CAPABILITIES_URI);
				eventTableURI  = savedInstanceState.getString(BUNDLE_KEY__EVENT_TABLE_URI);
				
				if (mIsDebuggable) {
					deviceContext.log(3, TAG, "EventMgmt saveInstanceState not null: " + capabilitiesURI);
				}
			} else if (manifestParser != null) {
				if (mIsDebuggable) {
					deviceContext.log(3, TAG, "!!!!!!!!!! EventMgmt saveInstanceState  null: ");
				}
				manifestParser.parseManifest(resourceURI, new ManifestParser.ManifestResourceCallback(){
					@Override
					public void resourceNode(boolean rootNode, String resource, String relativeURI, String fullURI) {
						if (!TextUtils.isEmpty(relativeURI)) {
							// Substring tests run in this order, so a relative URI containing both
							// fragments, such as "/EventMgmt/SubscriptionTable", is taken as the
							// subscription list and not as the event table.
							if (relativeURI.contains(SUBSCRIPTION_LIST_RESOURCE_TYPE_URI_FRAGMENT)) {
							subscriptionListURI = fullURI;
							} else if (relativeURI.contains(EVENT_CAPABILITIES_RESOURCE_TYPE_URI_FRAGMENT)) {
							capabilitiesURI = fullURI;
							} else if (relativeURI.contains(EVENT_TABLE_RESOURCE_TYPE_URI_FRAGMENT)) {
								eventTableURI = fullURI;
							}
						}
					}
				});
			}
			// Only the event table is needed for the 'checkEventTable' api.
			result = !TextUtils.isEmpty(eventTableURI);
			// Registering the pseudo type makes this handler the target of checkEventTable
			// requests.
			if (result) {
				deviceContext.addSupportedResource(EVENT_MGMT_RESOURCE_TYPE_FAKE, this);
			}
		} else if (EVENT_MGMT_RESOURCE_TYPE_EVENT_TABLE.equals(resourceType)) {
			// A direct event-table entry also enables checkEventTable, so it registers the pseudo
			// type the same way the manifest branch does.
			eventTableURI = resourceURI;
			result = !TextUtils.isEmpty(eventTableURI);
			if (result) {
				deviceContext.addSupportedResource(EVENT_MGMT_RESOURCE_TYPE_FAKE, this);
			}
		} else if (EVENT_MGMT_RESOURCE_TYPE_SUBSCRIPTION_LIST.equals(resourceType)) {
			subscriptionListURI = resourceURI;
			result = !TextUtils.isEmpty(subscriptionListURI);
		} else if (EVENT_MGMT_RESOURCE_TYPE_EVENT_CAPABILITIES.equals(resourceType)) {
			capabilitiesURI = resourceURI;
			result = !TextUtils.isEmpty(capabilitiesURI);
		}

		// 0 on success, LEDM_HANDLER_PROCESS_RESULT__FAILED when the resource type is unknown or its URI is empty.
		return result ? returnCode : Device.LEDM_HANDLER_PROCESS_RESULT__FAILED;
	}

	
	/**
	 * Fetches the event table, sending If-None-Match when ageTag is non-empty. On 200 it parses
	 * the categories into a fresh list, takes the response's first ETag and passes the list to
	 * eventsNotify; on 304 it notifies nothing. Returns the tag to pass in next time, unchanged
	 * when there is no URI or no response.
	 */
	String getEventTable (RestXMLTagHandler xmlHandler, String ageTag, boolean inLongRunningTask) {
		String tableURI = eventTableURI;
		if (!TextUtils.isEmpty(tableURI)) {
			final ArrayList<String> info = new ArrayList<String>();
			Device.HttpRequestResponsePair requestResponsePair;
			if (TextUtils.isEmpty(ageTag)) {
				requestResponsePair = deviceContext.doHttpGet(tableURI, null, 2);
			} else {
				requestResponsePair = deviceContext.doHttpGet(tableURI, null, 2,
						new BasicHeader(EVENT_TABLE_HTTP_HEADER_IF_NONE_MATCH, ageTag));
			}
			if (requestResponsePair.response != null){
				// Installed before the status check because the parse on 200 appends to this list
				// through event_table__subfield__end.
				xmlHandler.setTagData(STORAGE_TAG__EVENT_LIST, info);
				int iStatus = requestResponsePair.response.getStatusLine().getStatusCode();
				switch (iStatus) {
				case HttpStatus.SC_OK:
					deviceContext.parseXMLResponse(requestResponsePair, xmlHandler, 2);
					{
						Header[] etags = requestResponsePair.response.getHeaders(EVENT_TABLE_HTTP_HEADER_ETAG);
						// Without an ETag header the tag becomes empty, so the next call sends an
						// unconditional GET.
						if (etags.length > 0) {
							ageTag = etags[0].getValue();
						} else {
							ageTag = "";
						}
					}
					deviceContext.eventsNotify(info);
					break;
				case HttpStatus.SC_NOT_MODIFIED:
					break;
				}
						
				if (mIsDebuggable) {
                    deviceContext.log(android.util.Log.DEBUG, TAG, " http response: getEventTable" + iStatus);
				}
				// Callers passing true get a five-second pause after each response; the kick loop
				// passes false.
				if (inLongRunningTask) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException ignore) {
					}
				}
				// Content is consumed and parsed data cleared after every response, so the next
				// request and parse start clean.
				deviceContext.httpConsumeContent();
				xmlHandler.cleanupData();
			}
		}
		return ageTag;
	}
	
	@Override
    void postDiscoveryProcessing() {
        try {
			// The socket comes from a DatagramChannel and stays unbound until a subscription
			// exists, because only then is the port known.
			DatagramChannel eventDatagramChannel = DatagramChannel.open();
			eventDatagramSocket = eventDatagramChannel.socket();
		} catch (SocketException e) {
			eventDatagramSocket = null;
		} catch (IOException e) {
			eventDatagramSocket = null;
			e.printStackTrace();
		}

		eventLoop = deviceContext.createLongRunningTask(EVENT_MGMT_RESOURCE_TYPE_FAKE);
		// start the long running task to listen for over the air kicks.
		eventLoop.run(
				new Device.LongRunningTaskHandler() {
					@Override
					public void runTask(Object taskParams) {
						// This is eventDatagramSocket; when opening it failed it is null, the
						// capabilities step is skipped, and the task only returns its port.
						DatagramSocket socket = (DatagramSocket)taskParams;
						Device.HttpRequestResponsePair requestResponsePair;

						boolean kickRegistered = false;
						DeliveryOption udpKickOption = null;
						ArrayList<Subscription> subscriptionList;
						String ourSubscriptionURI = null;
						String relativeURL = null;
						String ipAddress = null;
						// An index is reserved up front. releasePortNumber keeps it because
						// portNumber may be replaced by the index of an existing subscription, and
						// only the reserved one must go back to the pool.
						int portNumber = getPort();
						final int releasePortNumber = portNumber;
						String ageTag = null;

						if (!TextUtils.isEmpty(capabilitiesURI) && socket != null) {
							requestResponsePair = deviceContext.doHttpGet(capabilitiesURI, null, 0);
							if (requestResponsePair.response != null){
								switch (requestResponsePair.response.getStatusLine().getStatusCode()) {
									case HttpStatus.SC_OK:
										deviceContext.parseXMLResponse(requestResponsePair, eventCapabilitiesHandler, 0);
										// look through the device's advertised 'kick' delivery capabilities
										ArrayList<DeliveryOption> deliveryOptionList = (ArrayList<DeliveryOption>) eventCapabilitiesHandler.getTagData(XML_TAG__EV__KICK_DELIVERY_OPTION_LIST);
										if (deliveryOptionList != null) {
											Integer port;
											ListIterator<DeliveryOption> iter = deliveryOptionList.listIterator();
											// Picks the first option whose initiator is "Device"
											// and protocol "UDP" (case-insensitive) and whose port
											// parses to a positive number; for example, port "0"
											// or "usb" is skipped.
											while (udpKickOption == null && iter.hasNext()) {
												DeliveryOption option = iter.next();
												if (!TextUtils.isEmpty(option.initiator) &&
														!TextUtils.isEmpty(option.protocol) &&
														option.initiator.equalsIgnoreCase(SUBSCRIPTION_DEVICE_INITIATOR) &&
                                                        option.protocol.equalsIgnoreCase(SUBSCRIPTION_PROTOCOL_UDP)) {
													try {
														port = Integer.valueOf(option.port);
													} catch (NumberFormatException e) {
														port = -1;
													}
													if (port > 0) {
														udpKickOption = option;
													}
												}
											}
										}
									break;
								}
								deviceContext.httpConsumeContent();
							}
						}

						// Subscribing happens only on Wi-Fi, because the client address given to
						// the device is read from the Wi-Fi connection.
						if (NetworkUtilities.isWifiConnected(deviceContext.applicationContext)) {
							if (udpKickOption != null && !TextUtils.isEmpty(subscriptionListURI)) {
								// Set once a UDP option and list URI exist, so a new subscription
								// is still POSTed below even if the list GET yields nothing.
								kickRegistered = true;
								{
									WifiManager wifiManager = (WifiManager)deviceContext.applicationContext.getSystemService(Context.WIFI_SERVICE);
									WifiInfo wifiInfo = wifiManager.getConnectionInfo();
									// Octets are taken from the low byte upward, so the int's
									// least significant byte becomes the first dotted field.
									int temp = wifiInfo.getIpAddress();
									StringBuilder tempBuf = new StringBuilder();
									tempBuf.append(temp & 0xFF).append('.');
									temp  >>>= 8;
									tempBuf.append(temp & 0xFF).append('.');
									temp  >>>= 8;
									tempBuf.append(temp & 0xFF).append('.');
									tempBuf.append(temp >>>= 8 & 0xFF);
									ipAddress = tempBuf.toString();
	                                tempBuf = new StringBuilder();
									// The relative URL is the MAC address without colons followed
									// by the app code path's hash as hex, cut to the allowed
									// length. For example, "aa:bb:cc:dd:ee:ff" gives
									// "aabbccddeeff", and with a hash of 1a2b3c4d the default
									// length 16 keeps "aabbccddeeff1a2b". A negative hash widened
									// to long prints as sixteen hex digits.
									String mac = wifiInfo.getMacAddress();
									String[] mac2 = mac.split(":");
									for (int ii = 0; ii < mac2.length; ii++) {
										tempBuf.append(mac2[ii]);
									}
									tempBuf.append(String.format("%8x", (long) deviceContext.applicationContext.getApplicationContext().getPackageCodePath().hashCode()));
									Integer len = (Integer)eventCapabilitiesHandler.getTagData(XML_TAG__EV__CLIENT_URL_MAX_SIZE);
									if (len == null){
										len = SUBSCRIPTION_RELATIVE_PATH_DEFAULT_LENGTH;
									}
									tempBuf.setLength(Math.min(tempBuf.length(), len));
									relativeURL = tempBuf.toString();
									requestResponsePair = deviceContext.doHttpGet(subscriptionListURI, null, 0);
									if (requestResponsePair.response != null){
										switch (requestResponsePair.response.getStatusLine().getStatusCode()) {
											case HttpStatus.SC_OK:
												// The list is installed before parsing because
												// subscription_list__subfield__end appends to
												// whatever list is stored under this key.
												subscriptionList = new ArrayList<Subscription>();
												subscriptionListsHandler.setTagData(XML_TAG__EV__SUBSCRIPTION_LIST, subscriptionList);
												deviceContext.parseXMLResponse(requestResponsePair, subscriptionListsHandler, 0);
												Subscription ourSubscription = null;
												ListIterator<Subscription> iter = subscriptionList.listIterator();
												// Looks for a subscription this host already holds:
												// same protocol as the chosen option, same IP
												// address and relative URL, and a port inside the
												// pool's range. A match at ClientPort 38455 adopts
												// index 5.
												while (iter.hasNext() && ourSubscription == null) {
													Subscription subscription = iter.next();
													if (!TextUtils.isEmpty(subscription.protocol) &&
															subscription.networkInterface != null &&
															!TextUtils.isEmpty(subscription.networkInterface.ipAddress) &&
															!TextUtils.isEmpty(subscription.networkInterface.relativeURL) &&
															subscription.protocol.equals(udpKickOption.protocol) &&
															subscription.networkInterface.ipAddress.equals(ipAddress) &&
															subscription.networkInterface.relativeURL.equals(relativeURL)) {
														int tempPort = subscription.networkInterface.port;
														if (tempPort >= SUBSCRIPTION_DEVICE_PORT_BASE && tempPort < SUBSCRIPTION_DEVICE_PORT_BASE + portSet.size()) {
															portNumber = tempPort - SUBSCRIPTION_DEVICE_PORT_BASE;
															ourSubscription = subscription;
														}
													}
												}
												if (ourSubscription != null) {
													// The subscription's own URI is the list URI with
													// "/" and its id appended.
													URI neUri = deviceContext.getHttpUri(-1, subscriptionListURI + "/" + ourSubscription.id, null);
													ourSubscriptionURI = neUri.toString();
												}
											break;
										}
										subscriptionListsHandler.cleanupData();
										deviceContext.httpConsumeContent();
									}
								}
							}
						}

						// A new subscription is POSTed only when none was found, a port index
						// exists and the kick option was selected.
						if (kickRegistered && portNumber >= 0 && TextUtils.isEmpty(ourSubscriptionURI)) {
							Integer maxRetry = (Integer) eventCapabilitiesHandler.getTagData(XML_TAG__EV__MAX_RETRY_DURATION);
							RestXMLWriter xmlRequest = new RestXMLWriter(deviceContext.deviceXMLNSHandler, XML_SCHEMA__EV, XML_SCHEMA__DD);
							xmlRequest.writeStartTag(XML_SCHEMA__EV, XML_TAG__EV__SUBSCRIPTION, null);
							// Asks for the capabilities' MaxRetryDuration, or 3600 seconds when
							// none was stored.
							xmlRequest.writeTag(XML_SCHEMA__DD, XML_TAG__DD__RETRY_DURATION_IN_SECONDS, null, maxRetry == null ? "%d" : "%d", maxRetry == null ? 3600 : maxRetry);
							xmlRequest.writeStartTag(XML_SCHEMA__EV, XML_TAG__EV__EVENT_LIST, null);

							// Subscribes to every category listed in the capabilities'
							// SupportedEventList.
							ArrayList<String> eventList = (ArrayList<String>) eventCapabilitiesHandler.getTagData(XML_TAG__EV__SUPPORTED_EVENT_LIST);
							ListIterator<String> iter = eventList.listIterator();
							while (iter.hasNext()) {
								xmlRequest.writeTag(XML_SCHEMA__DD, XML_TAG__DD__UNQUALIFIED_EVENT_CATEGORY, null, "%s", iter.next());
							}
							xmlRequest.writeEndTag(XML_SCHEMA__EV, XML_TAG__EV__EVENT_LIST);

							xmlRequest.writeStartTag(XML_SCHEMA__EV, XML_TAG__EV__CLIENT_ACCESS_DATA, null);
							xmlRequest.writeTag(XML_SCHEMA__EV, XML_TAG__EV__PROTOCOL_TYPE, null, "%s", udpKickOption.protocol);
							xmlRequest.writeStartTag(XML_SCHEMA__EV , XML_TAG__EV__NETWORK_INTERFACE, null);
							xmlRequest.writeTag(XML_SCHEMA__DD, XML_TAG__DD__IP_ADDRESS, null, "%s", ipAddress);
							// The advertised port is base plus index; index 0 gives 38450, the
							// port the socket binds below.
							xmlRequest.writeTag(XML_SCHEMA__DD, XML_TAG__DD__CLIENT_PORT, null, "%d", SUBSCRIPTION_DEVICE_PORT_BASE + portNumber);
							xmlRequest.writeTag(XML_SCHEMA__DD, XML_TAG__DD__CLIENT_RELATIVE_URL, null, "%s", relativeURL);

							xmlRequest.writeEndTag(XML_SCHEMA__EV , XML_TAG__EV__NETWORK_INTERFACE);

							xmlRequest.writeEndTag(XML_SCHEMA__EV, XML_TAG__EV__CLIENT_ACCESS_DATA);
							xmlRequest.writeEndTag(XML_SCHEMA__EV , XML_TAG__EV__SUBSCRIPTION);


							requestResponsePair = deviceContext.doHttpPost(subscriptionListURI, null, SUBSCRIPTION_CONTENT_TYPE, xmlRequest.getXMLPayload(), 0);
							if (requestResponsePair.response != null){
								switch (requestResponsePair.response.getStatusLine().getStatusCode()) {
									case HttpStatus.SC_OK:
									case HttpStatus.SC_CREATED:
									case HttpStatus.SC_NO_CONTENT:
										// The new subscription's URI is taken from the Location
										// header; without it ourSubscriptionURI stays empty and
										// the task doesn't listen.
										Header locationHeader = requestResponsePair.response.getFirstHeader("Location");
										if (locationHeader != null)
										{
											ourSubscriptionURI = locationHeader.getValue();
										}
									break;
								}
								deviceContext.httpConsumeContent();
							}
						}
						// Cleared only here because ClientURLMaxSize, MaxRetryDuration and the
						// event list were still needed above.
						eventCapabilitiesHandler.cleanupData();

						if (!TextUtils.isEmpty(ourSubscriptionURI)) {
							try {
								// Address reuse is enabled before bind, since it has to be set
								// before the socket is bound to take effect.
								socket.setReuseAddress(true);
								socket.bind(new InetSocketAddress(SUBSCRIPTION_DEVICE_PORT_BASE + portNumber));
							} catch (SocketException e) {
								socket = null;
								e.printStackTrace();
							}
							if (socket == null) {
								// the listening port could not be bound, so drop the subscription again
								if (mIsDebuggable) {
				                    deviceContext.log(android.util.Log.DEBUG, TAG, "postDiscoveryProcessing call doHttpDelete: " + ourSubscriptionURI);
								}

                                deviceContext.doHttpDelete(ourSubscriptionURI, null, 0);
								
								if (mIsDebuggable) {
				                    deviceContext.log(android.util.Log.DEBUG, TAG, "postDiscoveryProcessing post doHttpDelete: " + ourSubscriptionURI);
								}

								deviceContext.httpConsumeContent();
								
								if (mIsDebuggable) {
				                    deviceContext.log(android.util.Log.DEBUG, TAG, "postDiscoveryProcessing post doHttpDelete: consumerdContent ");
								}

								ourSubscriptionURI = null;
							}
						}

						if (!TextUtils.isEmpty(ourSubscriptionURI)) {
							byte[] buffer = new byte[256];
							// The acknowledgement text is "HTTP/1.1 200 OK", built from the HTTP
							// library's version and reason phrase.
							byte[] ack = udpKickAck.getBytes();
							DatagramPacket sendPacket = new DatagramPacket(buffer, buffer.length);
							DatagramPacket receivePacket = new DatagramPacket(buffer, buffer.length);
							while (!socket.isClosed()) {  // runs until shutdown() closes the socket
								try {
									// Zeroing before each receive means the trailing zero bytes of
									// a shorter packet are removed by trim.
									Arrays.fill(buffer, (byte) 0);
									receivePacket = new DatagramPacket(buffer, buffer.length);
									socket.receive(receivePacket);
									String kick = new String(receivePacket.getData()).trim();
									// a kick for us carries our relative URL at offset 5 followed by a space;
									// acknowledge it and then fetch the event table.
                                    if (kick.length() > 5 + relativeURL.length() && kick.regionMatches(5, relativeURL, 0, relativeURL.length()) && kick.charAt(5+relativeURL.length()) == ' ') {
										// The acknowledgement goes back to the sender's address
										// and port as the full 256-byte buffer, holding the ack
										// text followed by zeros. With a 16-character relative
										// URL, a kick must be longer than 21 characters and have a
										// space at index 21.
										Arrays.fill(buffer, (byte) 0);
										System.arraycopy(ack, 0, buffer, 0, ack.length);
										sendPacket = new DatagramPacket(buffer, buffer.length, receivePacket.getAddress(), receivePacket.getPort());
										socket.send(sendPacket);
										if (mIsDebuggable) {
					                        deviceContext.log(android.util.Log.WARN, TAG, "postDiscoveryProcessing: long running task;  eventMgmt subscription, kick ");
										}
										// The returned tag is kept across kicks so that an
										// unchanged table comes back as 304 and triggers no
										// notification.
										ageTag = getEventTable(eventTableHandler, ageTag, false);
									}
								} catch (IOException e) {
								}
							}
							// Once listening ends, the subscription is deleted on the device so it
							// stops sending kicks to this port.
							if (!TextUtils.isEmpty(ourSubscriptionURI)) {
								deviceContext.doHttpDelete(ourSubscriptionURI, null, 0);
								deviceContext.httpConsumeContent();
							}
						}
						// Returns the index reserved at the start, even when an existing
						// subscription's index was used instead.
						releasePort(releasePortNumber);
					}
				},
		        	eventDatagramSocket, null
		            );
	}
    
	@Override
	void shutdown() {
		eventTableURI =  null;
		if (eventDatagramSocket != null)
		{
			eventDatagramSocket.close();
		}
		if (eventLoop != null) {
			eventLoop.interrupt();
		}
		super.shutdown();
	}
    

	@Override
    void debug() {
        if (mIsDebuggable) {
            deviceContext.log(android.util.Log.DEBUG, TAG,
                    String.format("\tEventTable URI: %s\n\tCapabilities URI: %s\n\tSubscriptionList: %s\n\tE-Tag: %s",
                            eventTableURI, capabilitiesURI, subscriptionListURI, eTag));
        }
    }
	
	/**
	 * Built once per instance and sent back for every kick that matches this host's relative URL.
	 */
	private final String udpKickAck = String.format("%s %d %s", HttpVersion.HTTP_1_1, HttpStatus.SC_OK, EnglishReasonPhraseCatalog.INSTANCE.getReason(HttpStatus.SC_OK, null) );

	@Override
	Message processRequest(int command, Object requestParams, int requestID) {
		final Message result;
		Message message = null;
		Boolean allEvents = (Boolean)requestParams;
		switch (command) {
			case EVENT_MGMT_COMMAND_CHECK_EVENT_TABLE: {
				final ArrayList<String> info = new ArrayList<String>();
				Device.HttpRequestResponsePair requestResponsePair;
				int returnCode = 9;
				if (TextUtils.isEmpty(eTag) || allEvents) {
					requestResponsePair = deviceContext.doHttpGet(eventTableURI, null, 0);
				} else {
					requestResponsePair = deviceContext.doHttpGet(eventTableURI, null, 0, new BasicHeader(EVENT_TABLE_HTTP_HEADER_IF_NONE_MATCH, eTag));
				}
				if (requestResponsePair.response != null){
					switch (requestResponsePair.response.getStatusLine().getStatusCode()) {
						case HttpStatus.SC_OK:
							{
							Header[] temp = requestResponsePair.response.getHeaders(EVENT_TABLE_HTTP_HEADER_ETAG);
							// The entity tag is stored before parsing, so the next non-forced
							// check sends it as If-None-Match.
							eTag = temp.length > 0  ?  temp[0].getValue() : "";
							}
							eventTableHandler.setTagData(STORAGE_TAG__EVENT_LIST, info);
							deviceContext.parseXMLResponse(requestResponsePair, eventTableHandler, 0);
							returnCode = 0;
							break;
						case HttpStatus.SC_NOT_MODIFIED:
							// 304 counts as success but leaves the list empty, so eventsNotify is
							// called with no categories.
							returnCode = 0;
							break;
					}
					deviceContext.httpConsumeContent();
				}
				eventTableHandler.cleanupData();
				if (returnCode == 0) {
					deviceContext.eventsNotify(info);
				}
				message = Message.obtain(null, requestID, returnCode, 0, info);
			}
        // The check case runs on into this empty default, leaving message as built above.
        default: // intentional fall through
	}
		
		// Unknown commands get REQUEST_RETURN_CODE__WTF with no data.
		result = message == null ? Message.obtain(null, requestID, Device.REQUEST_RETURN_CODE__WTF, 0, null) : message;
		return result;
	}

	/**
	 * Queues an event-table check under the pseudo type, but only when initialRequestCheck passes;
	 * "all" becomes the Boolean that processRequest reads.
	 */
	public static void checkEventTable(Device device, int requestID, Device.RequestCallback callback, boolean all) {
		if (initialRequestCheck(device, requestID, callback)) {
            device.queueRequest(EVENT_MGMT_RESOURCE_TYPE_FAKE, EVENT_MGMT_COMMAND_CHECK_EVENT_TABLE, all, requestID, callback);
		}
	}

	// command
	private final static int EVENT_MGMT_COMMAND_CHECK_EVENT_TABLE	= 0;
	
}
