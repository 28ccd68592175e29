/*
 * Fetches a device's shop-for-supplies resource over HTTP and turns the XML reply into nested
 * device and supply records, which callers read through static accessors that take opaque Object
 * handles. The manifest step calls processResource to store the resource URI, init registers SAX
 * start and end callbacks on a RestXMLTagHandler, and processRequest runs a GET, parses the reply
 * and wraps the result in a Message. While parsing, the two anonymous callbacks share state
 * through the handler's tag-data slots, keyed by element name. A start callback opens a container,
 * and the matching end callback fills or attaches it. Callers then go from getSuppliesData to
 * getNumDevices or getDevice, then to getSupply and the supply getters.
 */
package com.hp.sdd.nerdcomm.devcom2;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * Retrieve devices and supplies information.<br />
 * Note that the returned object is opaque, use getNumDevices() and getDevice() to get what you are looking for.
 *
 */
/**
 * {@hide}
 */
public class ShopForSupplies extends LEDMBase
{
	static final private String TAG = "ShopForSupplies"; //$NON-NLS-1$

	/**
	 * Resource type used three ways: reported by getSupportedResources, matched without regard to
	 * case in processResource, and passed to queueRequest so that the request is routed back to
	 * this handler.
	 */
	private static final String SHOP_FOR_SUPPLIES_RESOURCE_TYPE = "ledm:hpLedmShopForSupplies";

	/**
	 * Only command ID handled by processRequest, and the one that getSuppliesData queues; any
	 * other ID returns a Message with the WTF code and no payload.
	 */
	private static final int SHOP_FOR_SUPPLIES_GET_DATA = 0;

	/**
	 * Set by processResource and read by processRequest, so the manifest must be processed before
	 * a request is run. It is stored even when empty, but in that case processResource reports
	 * failure.
	 */
	private String shopForSuppliesURI = null;
	/**
	 * Created in init; its tag-data slots carry the partly built objects between the start and end
	 * callbacks during one parse, and cleanupData resets them after each request.
	 */
	private RestXMLTagHandler shopForSuppliesHandler;

	/**
	 * Each name is matched against the parsed element's local name and also serves as the key for
	 * that element's slot in the handler's tag data.
	 */
	private static final String XML_TAG__SS__DEVICES = "Devices";
	private static final String XML_TAG__SS__DEVICE = "Device";
	private static final String XML_TAG__SS__GLOBALLY_UNIQUE_DEVICE_ID = "GloballyUniqueDeviceID";
	private static final String XML_TAG__SS__GLOBALLY_UNIQUE_DEVICE_MODEL_ID = "GloballyUniqueDeviceModelID";
	private static final String XML_TAG__SS__COMPATIBLE_SUPPLY_MODELS = "CompatibleSupplyModels";
	private static final String XML_TAG__SS__SUPPLIES = "Supplies";
	private static final String XML_TAG__SS__SUPPLY = "Supply";
	private static final String XML_TAG__SS__GLOBALLY_UNIQUE_SUPPLY_MODEL_ID = "GloballyUniqueSupplyModelID";
	private static final String XML_TAG__DD__MEASURED_QUANTITY_STATE = "MeasuredQuantityState";
	private static final String XML_TAG__SS__UNIQUE_SUPPLY_ID = "UniqueSupplyID";
	private static final String XML_TAG__DD__LEVEL = "Level";
	private static final String XML_TAG__DD__CONSUMABLE_STATE = "ConsumableState";
	private static final String XML_TAG__SS__GLOBALLY_UNIQUE_SUPPLY_MODEL_ID_MACRO = "GloballyUniqueSupplyModelIDMacro";
	private static final String XML_TAG__DD__PROMPT_AUTO_SEND_DATA = "PromptAutoSendData";
	private static final String XML_TAG__DD__AUTO_SEND_DATA = "AutoSendData";
	private static final String XML_TAG__DD__OPTED_IN = "OptedIn";
	private static final String XML_TAG__SS__REWARDS_REGISTRATION_STATUS = "RewardsRegistrationStatus";
	private static final String XML_TAG__SS__MARKING_AGENT_SUBSCRIPTION_LEVEL = "MarkingAgentSubscriptionLevel";

	/**
	 * Runs when a registered element opens and puts a fresh container in that element's slot.
	 * Children that close later find their parent through this slot, so a Device slot must exist
	 * before its ID and Supplies children end, or their values are dropped.
	 */
	private final RestXMLTagHandler.XMLStartTagHandler _shopForSupplies_subfield__start = new RestXMLTagHandler.XMLStartTagHandler()
	{
		@Override
		public void process(
				RestXMLTagHandler handler,
				RestXMLParser.XMLTagStack xmlTagStack,
				String uri,
				String localName,
				Attributes attributes)
		{
			if (XML_TAG__SS__DEVICES.equals(localName))
			{
				handler.setTagData(XML_TAG__SS__DEVICES, new ArrayList<ShopForSuppliesDevice>());
			}
			else if (XML_TAG__SS__DEVICE.equals(localName))
			{
				handler.setTagData(XML_TAG__SS__DEVICE, new ShopForSuppliesDevice());
			}
			else if (XML_TAG__SS__SUPPLIES.equals(localName))
			{
				handler.setTagData(XML_TAG__SS__SUPPLIES, new ArrayList<SuppliesInformation>());
			}
			else if (XML_TAG__SS__GLOBALLY_UNIQUE_DEVICE_MODEL_ID.equals(localName) ||
					XML_TAG__SS__GLOBALLY_UNIQUE_DEVICE_ID.equals(localName) ||
					XML_TAG__SS__GLOBALLY_UNIQUE_SUPPLY_MODEL_ID.equals(localName) ||
					XML_TAG__SS__GLOBALLY_UNIQUE_SUPPLY_MODEL_ID_MACRO.equals(localName))
			{
				// Attributes are only available at the start tag, since the end callback gets just
				// the text, so they are parked in the slot and paired with the text when the
				// element closes.
				ArrayList<RestXMLElementAttribute> attList = RestXMLElementAttributeDataPair.parseAttributes(attributes);
				handler.setTagData(localName, attList);
			}
			else if (XML_TAG__SS__COMPATIBLE_SUPPLY_MODELS.equals(localName))
			{
				handler.setTagData(XML_TAG__SS__COMPATIBLE_SUPPLY_MODELS, new ArrayList<RestXMLElementAttributeDataPair>());
			}
			else if (XML_TAG__SS__SUPPLIES.equals(localName))
			{
				handler.setTagData(XML_TAG__SS__SUPPLIES, new ArrayList<SuppliesInformation>());
			}
			else if (XML_TAG__SS__SUPPLY.equals(localName))
			{
				handler.setTagData(XML_TAG__SS__SUPPLY, new SuppliesInformation());
			}
		}
	};

	/**
	 * Runs when a registered element closes. It fills fields from the element's text, attaches
	 * finished children to their parent's open container, and sets a slot back to null once its
	 * object has been handed on.
	 */
	private final RestXMLTagHandler.XMLEndTagHandler _shopForSupplies_subfield__end = new RestXMLTagHandler.XMLEndTagHandler()
	{
		@Override
		public void process(
				RestXMLTagHandler handler,
				RestXMLParser.XMLTagStack xmlTagStack,
				String uri,
				String localName,
				String data)
		{
			if (XML_TAG__SS__DEVICE.equals(localName))
			{
				// Example: in <Devices><Device>…</Device><Device>…</Device></Devices>, each Device
				// end adds its object to the single list made at the Devices start, giving two
				// entries.
				ArrayList<ShopForSuppliesDevice> devices = (ArrayList<ShopForSuppliesDevice>) handler.getTagData(
						XML_TAG__SS__DEVICES);
				ShopForSuppliesDevice device = (ShopForSuppliesDevice) handler.getTagData(XML_TAG__SS__DEVICE);
				if (devices != null && device != null)
				{
					devices.add(device);
				}
				// Clearing the slot means an ID, Supplies or CompatibleSupplyModels element that
				// closes after this, but outside a Device, finds no device and its value is
				// discarded.
				handler.setTagData(XML_TAG__SS__DEVICE, null);
			}
			else if (XML_TAG__SS__GLOBALLY_UNIQUE_DEVICE_MODEL_ID.equals(localName) ||
					XML_TAG__SS__GLOBALLY_UNIQUE_DEVICE_ID.equals(localName) ||
					XML_TAG__SS__GLOBALLY_UNIQUE_SUPPLY_MODEL_ID.equals(localName) ||
					XML_TAG__SS__GLOBALLY_UNIQUE_SUPPLY_MODEL_ID_MACRO.equals(localName))
			{
				// The attribute list comes from the start callback; for an element with no
				// attributes, no text and no start data, dataElement stays null and the target
				// field is set to null.
				ArrayList<RestXMLElementAttribute> attributes = (ArrayList<RestXMLElementAttribute>) handler.getTagData(localName);

				RestXMLElementAttributeDataPair dataElement = null;
				// if there was no data and no attributes, then skip over it
				if(!TextUtils.isEmpty(data) || attributes != null)
				{
					dataElement = new RestXMLElementAttributeDataPair(attributes, data);
				}
				// The slot is cleared before the value is placed, so the attribute list from one
				// ID element cannot leak into the next element with the same name.
				handler.setTagData(localName, null);

				if (localName.equals(XML_TAG__SS__GLOBALLY_UNIQUE_DEVICE_MODEL_ID))
				{
					ShopForSuppliesDevice device = (ShopForSuppliesDevice) handler.getTagData(XML_TAG__SS__DEVICE);
					if (device != null)
					{
						device.globallyUniqueDeviceModelID = dataElement;
					}
				}
				else if (XML_TAG__SS__GLOBALLY_UNIQUE_SUPPLY_MODEL_ID_MACRO.equals(localName))
				{
					// Macro IDs are collected into the list opened by CompatibleSupplyModels and
					// are dropped if no such list is open or the element held neither text nor
					// attributes.
					ArrayList<RestXMLElementAttributeDataPair> compatibles = (ArrayList<RestXMLElementAttributeDataPair>) handler.getTagData(
							XML_TAG__SS__COMPATIBLE_SUPPLY_MODELS);
					if(compatibles != null && dataElement != null)
					{
						compatibles.add(dataElement);
					}
				}
				else if (localName.equals(XML_TAG__SS__GLOBALLY_UNIQUE_DEVICE_ID))
				{
					ShopForSuppliesDevice device = (ShopForSuppliesDevice) handler.getTagData(XML_TAG__SS__DEVICE);
					if (device != null)
					{
						device.globallyUniqueDeviceID = dataElement;
					}
				}
				else if (XML_TAG__SS__GLOBALLY_UNIQUE_SUPPLY_MODEL_ID.equals(localName))
				{
					SuppliesInformation suppliesInformation = (SuppliesInformation) handler.getTagData(XML_TAG__SS__SUPPLY);
					if (suppliesInformation != null)
					{
						suppliesInformation.globallyUniqueSupplyModelID = dataElement;
					}
				}
			}
			else if (XML_TAG__SS__COMPATIBLE_SUPPLY_MODELS.equals(localName))
			{
				ShopForSuppliesDevice device = (ShopForSuppliesDevice) handler.getTagData(XML_TAG__SS__DEVICE);
				// The list built up from macro IDs moves to the open device as a whole, and the
				// slot is then cleared so the next device starts a new list.
				ArrayList<RestXMLElementAttributeDataPair> compatibles = (ArrayList<RestXMLElementAttributeDataPair>) handler.getTagData(
						XML_TAG__SS__COMPATIBLE_SUPPLY_MODELS);
				if (device != null)
				{
					device.compatibleSuppleModels = compatibles;
				}
				handler.setTagData(XML_TAG__SS__COMPATIBLE_SUPPLY_MODELS, null);
			}
			else if (XML_TAG__SS__SUPPLIES.equals(localName))
			{
				// The Supplies list opened at its start tag, holding the non-empty Supply records
				// added at each Supply end, is handed to the current device.
				ShopForSuppliesDevice device = (ShopForSuppliesDevice) handler.getTagData(XML_TAG__SS__DEVICE);
				ArrayList<SuppliesInformation> supplies = (ArrayList<SuppliesInformation>) handler.getTagData(
						XML_TAG__SS__SUPPLIES);
				if(device != null)
				{
					device.suppliesInformation = supplies;
				}
				handler.setTagData(XML_TAG__SS__SUPPLIES, null);
			}
			else if (XML_TAG__DD__MEASURED_QUANTITY_STATE.equals(localName) ||
					XML_TAG__SS__UNIQUE_SUPPLY_ID.equals(localName) ||
					XML_TAG__DD__CONSUMABLE_STATE.equals(localName) ||
					XML_TAG__DD__LEVEL.equals(localName))
			{
				// These text-only fields are stored only while a Supply is open; the same element
				// names seen outside a Supply are ignored.
				SuppliesInformation suppliesInformation = (SuppliesInformation) handler.getTagData(XML_TAG__SS__SUPPLY);
				if (suppliesInformation != null)
				{
					if (XML_TAG__DD__MEASURED_QUANTITY_STATE.equals(localName))
					{
						suppliesInformation.measuredQuantityState = data;
					}
					else if (XML_TAG__SS__UNIQUE_SUPPLY_ID.equals(localName))
					{
						suppliesInformation.uniqueSupplyID = data;
					}
					else if (XML_TAG__DD__LEVEL.equals(localName))
					{
						try
						{
							// Example: "40" gives 40. Text that is not a number, or null text,
							// throws NumberFormatException, which is swallowed, so level stays
							// null and getSupplyLevel later returns -1.
							suppliesInformation.level = Integer.valueOf(data);
						}
						catch (NumberFormatException e)
						{
						}
					}
					else if (XML_TAG__DD__CONSUMABLE_STATE.equals(localName))
					{
						suppliesInformation.consumableState = data;
					}
				}
			}
			else if (XML_TAG__SS__SUPPLY.equals(localName))
			{
				SuppliesInformation suppliesInformation = (SuppliesInformation) handler.getTagData(XML_TAG__SS__SUPPLY);
				ArrayList<SuppliesInformation> supplies = (ArrayList<SuppliesInformation>) handler.getTagData(
						XML_TAG__SS__SUPPLIES);
				// A Supply whose fields are all null or empty is not added, so getNumSupplies
				// counts only supplies that carried some data.
				if (supplies != null && suppliesInformation != null && !suppliesInformation.isEmpty())
				{
					supplies.add(suppliesInformation);
				}
				handler.setTagData(XML_TAG__SS__SUPPLY, null);
			}
		}
	};

	/**
	 * Package-private constructor, so instances are made only within this package.
	 */
	ShopForSupplies(){}

	@Override
	String[] getSupportedResources()
	{
		String [] results =
				{
						SHOP_FOR_SUPPLIES_RESOURCE_TYPE
				};
		return results;
	}

	@Override
	int init(Device deviceContext)
	{
		// The parse handler is built only when the base init returns 0; on any other result
		// shopForSuppliesHandler stays null and the error code is passed back.
		int result = super.init(deviceContext);
		if(result == 0)
		{
			shopForSuppliesHandler = new RestXMLTagHandler();
			// Devices has no end handler here, so its list persists until another handler or
			// cleanup clears it.
			shopForSuppliesHandler.setXMLHandler(XML_TAG__SS__DEVICES, _shopForSupplies_subfield__start, null);
			// Tags registered with a null start callback need only their text at close; tags with
			// a start callback need either a container or their attributes saved first.
			shopForSuppliesHandler.setXMLHandler(XML_TAG__SS__DEVICE, _shopForSupplies_subfield__start, _shopForSupplies_subfield__end);
			shopForSuppliesHandler.setXMLHandler(XML_TAG__SS__GLOBALLY_UNIQUE_DEVICE_MODEL_ID, _shopForSupplies_subfield__start, _shopForSupplies_subfield__end);
			shopForSuppliesHandler.setXMLHandler(XML_TAG__SS__GLOBALLY_UNIQUE_DEVICE_ID, _shopForSupplies_subfield__start, _shopForSupplies_subfield__end);
			shopForSuppliesHandler.setXMLHandler(XML_TAG__SS__SUPPLIES, _shopForSupplies_subfield__start, _shopForSupplies_subfield__end);
			shopForSuppliesHandler.setXMLHandler(XML_TAG__SS__SUPPLY, _shopForSupplies_subfield__start, _shopForSupplies_subfield__end);
			shopForSuppliesHandler.setXMLHandler(XML_TAG__SS__GLOBALLY_UNIQUE_SUPPLY_MODEL_ID, _shopForSupplies_subfield__start, _shopForSupplies_subfield__end);
			shopForSuppliesHandler.setXMLHandler(XML_TAG__SS__UNIQUE_SUPPLY_ID, null, _shopForSupplies_subfield__end);
			shopForSuppliesHandler.setXMLHandler(XML_TAG__DD__LEVEL, null, _shopForSupplies_subfield__end);
			shopForSuppliesHandler.setXMLHandler(XML_TAG__DD__MEASURED_QUANTITY_STATE, null, _shopForSupplies_subfield__end);
			shopForSuppliesHandler.setXMLHandler(XML_TAG__SS__COMPATIBLE_SUPPLY_MODELS, _shopForSupplies_subfield__start, _shopForSupplies_subfield__end);
			shopForSuppliesHandler.setXMLHandler(XML_TAG__SS__GLOBALLY_UNIQUE_SUPPLY_MODEL_ID_MACRO, _shopForSupplies_subfield__start, _shopForSupplies_subfield__end);
			shopForSuppliesHandler.setXMLHandler(XML_TAG__SS__MARKING_AGENT_SUBSCRIPTION_LEVEL, null, _shopForSupplies_subfield__end);
			shopForSuppliesHandler.setXMLHandler(XML_TAG__SS__REWARDS_REGISTRATION_STATUS, _shopForSupplies_subfield__start, _shopForSupplies_subfield__end);
			shopForSuppliesHandler.setXMLHandler(XML_TAG__DD__OPTED_IN, null, _shopForSupplies_subfield__end);
			shopForSuppliesHandler.setXMLHandler(XML_TAG__DD__AUTO_SEND_DATA, null, _shopForSupplies_subfield__end);
			shopForSuppliesHandler.setXMLHandler(XML_TAG__DD__PROMPT_AUTO_SEND_DATA, null, _shopForSupplies_subfield__end);
			shopForSuppliesHandler.setXMLHandler(XML_TAG__DD__CONSUMABLE_STATE, null, _shopForSupplies_subfield__end);
		}
		return result;
	}

	@Override
	int processResource(String resourceType, String resourceURI, ManifestParser mParser, Bundle params)
	{
		// Stays FAILED unless the type matches and the URI is non-empty, so an empty URI is
		// rejected even though it has been stored.
		int result = Device.LEDM_HANDLER_PROCESS_RESULT__FAILED;
		boolean recognized = false;
		if(SHOP_FOR_SUPPLIES_RESOURCE_TYPE.equalsIgnoreCase(resourceType))
		{
			recognized = true;
			shopForSuppliesURI = resourceURI;
			if(TextUtils.isEmpty(shopForSuppliesURI))
			{
				recognized = false;
			}
		}
		if(recognized)
		{
			result = 0;
		}
		return result;
	}


	@Override
	Message processRequest(int commandID, Object operationSpecificData, int requestID)
	{
		Message returnMessage = null;
		// Returned as is when commandID is not one this class handles.
		int replyErrorCode = Device.REQUEST_RETURN_CODE__WTF;
		ShopForSuppliesData returnedPayload = null;

		switch(commandID)
		{
			case SHOP_FOR_SUPPLIES_GET_DATA:
			{
				// Non-zero until a 200 reply has been parsed, so a missing response or any other
				// status code reaches the caller as this error with a null payload.
				replyErrorCode = 9;
				String requestedURI = shopForSuppliesURI;
				// GET on the URI saved by processResource; the response field is null when there
				// is no reply, and this case skips parsing.
				Device.HttpRequestResponsePair requestResponsePair = deviceContext.doHttpGet(requestedURI, null,0);
				if (requestResponsePair.response != null)
				{
					switch(requestResponsePair.response.getStatusLine().getStatusCode())
					{
						case 200:    //  Code 200 is "OK".
							// Parsing runs the registered callbacks, which leave the finished
							// device list in the Devices slot that the next line reads.
							deviceContext.parseXMLResponse(requestResponsePair, shopForSuppliesHandler, 1);
							// The list is taken from the handler before cleanupData runs; the
							// payload string from the response is kept alongside it.
							returnedPayload = new ShopForSuppliesData((ArrayList<ShopForSuppliesDevice>) shopForSuppliesHandler.getTagData(XML_TAG__SS__DEVICES), requestResponsePair.payload);
							replyErrorCode = 0;
							break;
						default:
							break;
					}
					// Called whenever a response was received, whatever its status code, so the
					// HTTP body is consumed on every path that has one.
					deviceContext.httpConsumeContent();
				}
				// Called on every path through this command, so slot data from one request cannot
				// carry into the next parse.
				shopForSuppliesHandler.cleanupData();
			}
			break;
		}
		if (returnMessage == null)
		{
			if(replyErrorCode != 0)
			{
				// arg1 carries the error code and obj the payload, which is null in every path
				// that reaches this branch.
				returnMessage = Message.obtain(null, requestID, replyErrorCode, 0, returnedPayload);
			}
			else
			{
				returnMessage = Message.obtain(null, requestID, 0, 0, returnedPayload);
			}
		}
		return returnMessage;
	}

	/**
	 * Get the whole blob of supplies data.
	 *
	 * @param device                the device your want to query.
	 * @param requestID             identifier to reference this request, if you send multiple requests - useful in the callback
	 * @param requestContextCallback the caller's specific callback to deliver the command results to.
	 */
	static public void getSuppliesData(Device device, int requestID, Device.RequestCallback requestContextCallback)
	{
		// The request is queued only when initialRequestCheck passes; otherwise nothing is queued
		// here.
		if (initialRequestCheck(device, requestID, requestContextCallback))
		{
			device.queueRequest(SHOP_FOR_SUPPLIES_RESOURCE_TYPE, SHOP_FOR_SUPPLIES_GET_DATA, null, requestID, requestContextCallback);
		}
	}

	/* ---------------------------------------------------------
     *  Static utility methods for dealing with return data.
     * --------------------------------------------------------- */

	public static int getNumDevices(Object whatShopForSuppliesInfo)
	{
		// Returns 0 for null input, an object of another type (its ClassCastException is
		// swallowed), or data whose device list is null.
		int result = 0;
		try
		{
			// Class.cast returns null for null input and throws ClassCastException for an object
			// of another type; every accessor below relies on both.
			ShopForSuppliesData info = ShopForSuppliesData.class.cast(whatShopForSuppliesInfo);
			if (info != null && info.devices != null)
			{
				result = info.devices.size();
			}
		}
		catch (ClassCastException e)
		{
		}
		return result;
	}

	/**
	 *
	 * @param whatShopForSuppliesInfo
	 * @param deviceNum
	 * @return something that should be saved as an opaque reference, to be extracted using the other get methods.
	 */
	public static Object getDevice(Object whatShopForSuppliesInfo, int deviceNum)
	{
		Object result = null;
		try
		{
			ShopForSuppliesData info = ShopForSuppliesData.class.cast(whatShopForSuppliesInfo);
			// An index at or past the list size gives null rather than an exception; for example,
			// with 2 devices, index 2 returns null.
			if (info != null && info.devices != null &&
					deviceNum < info.devices.size())
			{
				result = info.devices.get(deviceNum);
			}
		}
		catch (ClassCastException e)
		{
		}
		return result;
	}

	/**
	 *
	 * @param shopForSuppliesDevice
	 * @return An attribute data pair containing a globally unique device id.
	 */
	public static RestXMLElementAttributeDataPair getGloballyUniqueDeviceID(Object shopForSuppliesDevice)
	{
		RestXMLElementAttributeDataPair result = null;
		try
		{
			ShopForSuppliesDevice device = ShopForSuppliesDevice.class.cast(shopForSuppliesDevice);
			if (device != null)
			{
				result = device.globallyUniqueDeviceID;
			}
		}
		catch (ClassCastException e)
		{
		}
		return result;
	}

	/**
	 *
	 * @param shopForSuppliesDevice
	 * @return An attribute data pair containing a globally unique device model id.
	 */
	public static RestXMLElementAttributeDataPair getGloballyUniqueDeviceModelID(Object shopForSuppliesDevice)
	{
		RestXMLElementAttributeDataPair result = null;
		try
		{
			ShopForSuppliesDevice device = ShopForSuppliesDevice.class.cast(shopForSuppliesDevice);
			if (device != null)
			{
				result = device.globallyUniqueDeviceModelID;
			}
		}
		catch (ClassCastException e)
		{
		}
		return result;
	}

	/**
	 *
	 * @param shopForSuppliesDevice
	 * @return An array of objects, for use with other parsing methods
	 */
	public static ArrayList<Object> getSupplies(Object shopForSuppliesDevice)
	{
		ArrayList<Object> result = null;
		try
		{
			ShopForSuppliesDevice device = ShopForSuppliesDevice.class.cast(shopForSuppliesDevice);
			if (device != null)
			{
				// Returns a new list holding the same supply objects, so adding to or removing
				// from it leaves the device's own list unchanged.
				result = device.suppliesInformation != null ? new ArrayList<>(device.suppliesInformation) : null;
			}
		}
		catch (ClassCastException e)
		{
		}
		return result;
	}

	public static int getNumSupplies(Object shopForSuppliesDevice)
	{
		int result = 0;
		try
		{
			ShopForSuppliesDevice device = ShopForSuppliesDevice.class.cast(shopForSuppliesDevice);
			if (device != null)
			{
				// Counts only the supplies kept after the isEmpty filter in the end callback, or 0
				// when the device had no Supplies element.
				result = device.suppliesInformation != null ? device.suppliesInformation.size() : 0;
			}
		}
		catch (ClassCastException e)
		{
		}
		return result;
	}

	/**
	 *
	 * @param shopForSuppliesDevice
	 * @param suppliesIndex
	 * @return an opaque object to be used with the supply data extraction methods.
	 */
	public static Object getSupply(Object shopForSuppliesDevice, int suppliesIndex)
	{
		Object result = null;
		try
		{
			ShopForSuppliesDevice device = ShopForSuppliesDevice.class.cast(shopForSuppliesDevice);
			// Same bounds rule as getDevice: an index equal to or greater than the count gives
			// null.
			if (device != null && device.suppliesInformation != null && suppliesIndex < device.suppliesInformation.size())
			{
				result = device.suppliesInformation.get(suppliesIndex);
			}
		}
		catch (ClassCastException e)
		{
		}
		return result;
	}

	/**
	 *
	 * @param shopForSuppliesSupplyInfo
	 * @return the globally unique supply model id.
	 */
	public static RestXMLElementAttributeDataPair getGloballyUniqueSupplyModelID(Object shopForSuppliesSupplyInfo)
	{
		RestXMLElementAttributeDataPair result = null;
		try
		{
			SuppliesInformation info = SuppliesInformation.class.cast(shopForSuppliesSupplyInfo);
			if (info != null)
			{
				result = info.globallyUniqueSupplyModelID;
			}
		}
		catch (ClassCastException e)
		{
		}
		return result;
	}

	/**
	 *
	 * @param shopForSuppliesSupplyInfo
	 * @return the unique supply id.
	 */
	public static String getUniqueSupplyID(Object shopForSuppliesSupplyInfo)
	{
		String result = null;
		try
		{
			SuppliesInformation info = SuppliesInformation.class.cast(shopForSuppliesSupplyInfo);
			if (info != null)
			{
				result = info.uniqueSupplyID;
			}
		}
		catch (ClassCastException e)
		{
		}
		return result;
	}

	/**
	 *
	 * @param shopForSuppliesSupplyInfo
	 * @return -1 if there is no level information, otherwise the supply level
	 */
	public static int getSupplyLevel(Object shopForSuppliesSupplyInfo)
	{
		// -1 covers null input, a wrong type, a missing Level element and Level text that could
		// not be parsed as an integer.
		int result = -1;
		try
		{
			SuppliesInformation info = SuppliesInformation.class.cast(shopForSuppliesSupplyInfo);
			if (info != null && info.level != null)
			{
				result = info.level;
			}
		}
		catch (ClassCastException e)
		{
		}
		return result;
	}

	/**
	 *
	 * @param shopForSuppliesSupplyInfo
	 * @return the supply measured quantity state
	 */
	public static String getSupplyMeasuredQuantityState(Object shopForSuppliesSupplyInfo)
	{
		String result = null;
		try
		{
			SuppliesInformation info = SuppliesInformation.class.cast(shopForSuppliesSupplyInfo);
			if (info != null)
			{
				result = info.measuredQuantityState;
			}
		}
		catch (ClassCastException e)
		{
		}
		return result;
	}

	/**
	 *
	 * @param shopForSuppliesSupplyInfo
	 * @return the supply consumable state
	 */
	public static String getSupplyConsumableState(Object shopForSuppliesSupplyInfo)
	{
		String result = null;
		try
		{
			SuppliesInformation info = SuppliesInformation.class.cast(shopForSuppliesSupplyInfo);
			if (info != null)
			{
				result = info.consumableState;
			}
		}
		catch (ClassCastException e)
		{
		}
		return result;
	}

    /* ---------------------------------------------------------
     *  Internal classes to deal with the parsed XML.
     * --------------------------------------------------------- */
	private static class ShopForSuppliesData
	{
		/**
		 * Null when the reply had no Devices element, and empty when Devices held no Device;
		 * getNumDevices gives 0 in both cases.
		 */
		final ArrayList<ShopForSuppliesDevice> devices;
		final String rawXML;

		ShopForSuppliesData(ArrayList<ShopForSuppliesDevice> devices, String rawXML)
		{
			this.devices = devices;
			this.rawXML = rawXML;
		}
	}

	private static class ShopForSuppliesDevice
	{
		RestXMLElementAttributeDataPair globallyUniqueDeviceID = null;
		RestXMLElementAttributeDataPair globallyUniqueDeviceModelID = null;
		/**
		 * Filled from GloballyUniqueSupplyModelIDMacro entries inside CompatibleSupplyModels; null
		 * if the device had no such element.
		 */
		ArrayList<RestXMLElementAttributeDataPair> compatibleSuppleModels = null;
		ArrayList<SuppliesInformation> suppliesInformation = null;
	}

	private static class SuppliesInformation
	{
		RestXMLElementAttributeDataPair globallyUniqueSupplyModelID = null;
		/**
		 * Boxed so that a missing or unparsable Level can be told apart from a real value of 0.
		 */
		Integer level = null;
		String measuredQuantityState = null;
		String uniqueSupplyID = null;
		String consumableState = null;

		/**
		 * True only when every field is unset, with empty strings counting as unset; the Supply
		 * end callback uses it to drop records that carry no data.
		 */
		boolean isEmpty()
		{
			return globallyUniqueSupplyModelID == null &&
					TextUtils.isEmpty(measuredQuantityState) &&
					TextUtils.isEmpty(uniqueSupplyID) &&
					TextUtils.isEmpty(consumableState) &&
					level == null;
		}
	}

}
