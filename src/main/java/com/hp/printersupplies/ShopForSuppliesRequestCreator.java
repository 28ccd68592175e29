/*
 * Builds the XML body of a shop-for-supplies request for one printer. createRequest writes a fixed
 * header (version revision, a referrer carrying the app version, the desired user experience and
 * the locale), then pairs each ink or toner consumable with a matching supply entry from the
 * shop-for-supplies data. It then writes a single Device holding identification fields, up to four
 * embedded device-info sets and one Supply element per pair. One RestXMLWriter and one reusable
 * attribute list run through every step, so start and end tags must stay properly nested and the
 * attribute list must be cleared before each reuse. Missing values become empty elements through
 * getXMLString, and the method returns null rather than a payload when no ink or toner consumable
 * was found.
 */
package com.hp.printersupplies;

import android.text.TextUtils;
import android.util.Pair;

import com.hp.sdd.nerdcomm.devcom2.ConsumablesConfig;
import com.hp.sdd.nerdcomm.devcom2.ProductUsage;
import com.hp.sdd.nerdcomm.devcom2.RestXMLElementAttribute;
import com.hp.sdd.nerdcomm.devcom2.RestXMLElementAttributeDataPair;
import com.hp.sdd.nerdcomm.devcom2.RestXMLNSHandler;
import com.hp.sdd.nerdcomm.devcom2.RestXMLWriter;
import com.hp.sdd.nerdcomm.devcom2.ShopForSupplies;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Class that creates the XML payload of a shop for supplies request.
 */
public class ShopForSuppliesRequestCreator {
    private static final String TAG = "SureSupply";

    private static final boolean DEBUG = false;

    //================================================================================
    // XML CONSTANTS
    //================================================================================

    private static final String XML_TAG__DD__CONSUMABLE_SELECTIBILITY_NUMBER = "ConsumableSelectibilityNumber";
    /**
     * Tags named XML_TAG__DD__ are always written with XML_SCHEMA__DD and so land in the dd
     * namespace. Moving one to the other schema key changes the namespace of that element in the
     * output.
     */
    private static final String XML_TAG__DD__LEVEL = "Level";
    private static final String XML_TAG__DD__LANGUAGE = "Language";
    private static final String XML_TAG__DD__PRODUCT_NUMBER = "ProductNumber";
    private static final String XML_TAG__DD__SERIAL_NUMBER = "SerialNumber";
    private static final String XML_TAG__DD__MAKE_AND_MODEL = "MakeAndModel";
    private static final String XML_TAG__DD__UUID = "UUID";
    private static final String XML_TAG__DD__MEASURED_QUANTITY_STATE = "MeasuredQuantityState";
    private static final String XML_TAG__DD__CONSUMABLE_STATE = "ConsumableState";
    private static final String XML_TAG__DD__CONSUMABLE_LABEL_CODE = "ConsumableLabelCode";
    private static final String XML_TAG__DD__REVISION = "Revision";
    private static final String XML_TAG__DD__VERSION = "Version";
    /**
     * Tags named XML_TAG__SS__ are always written with XML_SCHEMA__SS, the ss namespace that holds
     * the request's own structure.
     */
    private static final String XML_TAG__SS__GLOBALLY_UNIQUE_SUPPLY_ID = "GloballyUniqueSupplyID";
    private static final String XML_TAG__SS__GLOBALLY_UNIQUE_DEVICE_MODEL_ID = "GloballyUniqueDeviceModelID";
    private static final String XML_TAG__SS__COUNTRY_CODE_ALPHA2_TYPE = "countryCodeAlpha2Type";
    private static final String XML_TAG__SS__LOCALE_INFORMATION_SOURCE = "LocaleInformationSource";
    private static final String XML_TAG__SS__LOCALE_INFORMATION_SOURCES = "LocaleInformationSources";
    private static final String XML_TAG__SS__DEVICE_INFO_DEVICE_ID = "DeviceInfoDeviceID";
    private static final String XML_TAG__SS__DEVICE_INFO_DATA = "DeviceInfoData";
    private static final String XML_TAG__SS__DEVICE_INFO_SET = "DeviceInfoSet";
    private static final String XML_TAG__SS__GLOBALLY_UNIQUE_SUPPLY_MODEL_ID = "GloballyUniqueSupplyModelID";
    private static final String XML_TAG__SS__SUPPLY = "Supply";
    private static final String XML_TAG__SS__SUPPLIES = "Supplies";
    private static final String XML_TAG__SS__DEVICE = "Device";
    private static final String XML_TAG__SS__DEVICE_IDENTIFICATION = "DeviceIdentification";
    private static final String XML_TAG__SS__DEVICE_INFO_SETS = "DeviceInfoSets";
    private static final String XML_TAG__SS__DEVICES = "Devices";
    private static final String XML_TAG__SS__SHOP_FOR_SUPPLIES_REQUEST = "ShopForSuppliesRequest";
    private static final String XML_TAG__SS__REFERRER = "Referrer";
    private static final String XML_TAG__SS__DESIRED_USER_EXPERIENCE = "DesiredUserExperience";

    private static final String XML_PREFIX__DD = "dd";
    private static final String XML_PREFIX__SS = "ss";

    /**
     * Every attribute this class adds by name is "type", always with a null namespace. The
     * constants below are the values it takes on the Referrer, DesiredUserExperience,
     * LocaleInformationSource and DeviceInfoDeviceID elements.
     */
    private static final String XML_ATTRIBUTE__TYPE = "type";
    /**
     * Prefix that is joined directly to the app version name. For example, version "3.1" becomes
     * referrer text "SuSuApp-Android-3.1".
     */
    private static final String XML_TAG_VALUE__SS__REFERRER = "SuSuApp-Android-";
    private static final String XML_ATTRIBUTE_VALUE__TYPE__SS__REFERRER = "x-referrer-path";
    private static final String XML_ATTRIBUTE_VALUE__TYPE__SS__DEVICE_INFO_DEVICE_ID = "x-laserjet-serial-number";
    private static final String XML_ATTRIBUTE_VALUE__TYPE__SS__DESIRED_USER_EXPERIENCE = "low-supply";
    private static final String XML_ATTRIBUTE_VALUE__TYPE__SS__LOCALE_INFORMATION_SOURCE = "suresupply";
    /**
     * Written as the only child of the dd Version element at the top of each request.
     */
    private static final String XML_TAG_VALUE__DD__REVISION = "2.0";

    private static final String XML_SCHEMA_URI__DD = "http://www.hp.com/schemas/imaging/con/dictionaries/1.0/";

    private static final String XML_SCHEMA_URI__SS = "http://www.hp.com/schemas/imaging/ljs/shopforsuppliesrequest/2007/11/07";
    /**
     * Namespace key used for every ss tag. It is made of three comma-separated parts: the prefix,
     * the schema URI with its trailing date segment replaced by "*", and that date. It must be the
     * same string that is passed to the RestXMLWriter constructor.
     */
    private static final String XML_SCHEMA__SS = XML_PREFIX__SS + "," + XML_SCHEMA_URI__SS.replace("2007/11/07", "*") + ",2007/11/07";

    /**
     * Same three-part layout as XML_SCHEMA__SS, for the dd dictionary namespace, with "1.0/"
     * replaced by "*" and "1.0" as the last part.
     */
    private static final String XML_SCHEMA__DD = XML_PREFIX__DD + "," + XML_SCHEMA_URI__DD.replace("1.0/", "*") + ",1.0";

    /**
     * Two-argument path format: the first argument goes before the slash and the second goes
     * between "ShopForSuppliesRequest_" and ".xml".
     */
    private static final String SHOP_FOR_SUPPLIES_REQUEST_FILENAME_FORMAT = "%1s/ShopForSuppliesRequest_%2s.xml";

    //================================================================================
    // DATA MEMBERS
    //================================================================================

    /**
     * The locale of this creator.
     */
    private final Locale fLocale;

    //================================================================================
    // METHODS
    //================================================================================

    /**
     * Creates a new ShopForSuppliesRequestCreator instance.
     *
     * @param aLocale the locale to use
     */
    public ShopForSuppliesRequestCreator(Locale aLocale) {
        // Assign our instance data.
        this.fLocale = aLocale;
    }

    /**
     * Builds the request for aDeviceData, labelling the referrer with aVersionName. Returns the
     * XML payload, or null when the device reports no ink or toner consumable. Control runs in
     * three phases: write the header, pair consumables with supplies, then write the device and
     * supplies. The pairing happens before any Device tags are opened because its result decides
     * the Supplies content.
     */
    public String createRequest(NERDCommData aDeviceData, String aVersionName) {
        // Both prefixes are registered here, before the writer is created, so that the dd and ss
        // keys used on later tags resolve.
        RestXMLNSHandler nsHandler = new RestXMLNSHandler(null);
        nsHandler.addXMLNS(XML_PREFIX__DD, XML_SCHEMA_URI__DD);
        nsHandler.addXMLNS(XML_PREFIX__SS, XML_SCHEMA_URI__SS);

        // One attribute list is shared by every tag. Each use starts with clear(), so attributes
        // never leak from one element into the next.
        RestXMLWriter.XMLAttributes xmlAttributes = new RestXMLWriter.XMLAttributes();
        RestXMLWriter writer = new RestXMLWriter(nsHandler, XML_SCHEMA__SS, XML_SCHEMA__DD);
        // Opens the root element. It is closed only at the end of the method, after Devices.
        writer.writeStartTag(XML_SCHEMA__SS, XML_TAG__SS__SHOP_FOR_SUPPLIES_REQUEST, null);
        writer.writeStartTag(XML_SCHEMA__DD, XML_TAG__DD__VERSION, null);
        writer.writeTag(XML_SCHEMA__DD, XML_TAG__DD__REVISION, null, "%s", XML_TAG_VALUE__DD__REVISION);
        writer.writeEndTag(XML_SCHEMA__DD, XML_TAG__DD__VERSION);
        writer.writeTag(XML_SCHEMA__SS, XML_TAG__SS__REFERRER, xmlAttributes.clear().add(null, XML_ATTRIBUTE__TYPE, XML_ATTRIBUTE_VALUE__TYPE__SS__REFERRER), "%s", (XML_TAG_VALUE__SS__REFERRER + aVersionName));
        // Written with null data and only its type attribute, so it carries no text.
        writer.writeTag(XML_SCHEMA__SS, XML_TAG__SS__DESIRED_USER_EXPERIENCE, xmlAttributes.clear().add(null, XML_ATTRIBUTE__TYPE, XML_ATTRIBUTE_VALUE__TYPE__SS__DESIRED_USER_EXPERIENCE), null);
        writer.writeStartTag(XML_SCHEMA__SS, XML_TAG__SS__LOCALE_INFORMATION_SOURCES, null);
        writer.writeStartTag(XML_SCHEMA__SS, XML_TAG__SS__LOCALE_INFORMATION_SOURCE, xmlAttributes.clear().add(null, XML_ATTRIBUTE__TYPE, XML_ATTRIBUTE_VALUE__TYPE__SS__LOCALE_INFORMATION_SOURCE));
        // Combines language and country with a hyphen. For example, Locale("en", "US") gives
        // "en-US", while a locale with no country gives "en-".
        writer.writeTag(XML_SCHEMA__DD, XML_TAG__DD__LANGUAGE, null, "%s-%s", this.fLocale.getLanguage(), this.fLocale.getCountry());
        writer.writeTag(XML_SCHEMA__SS, XML_TAG__SS__COUNTRY_CODE_ALPHA2_TYPE, null, "%s", this.fLocale.getCountry());
        writer.writeEndTag(XML_SCHEMA__SS, XML_TAG__SS__LOCALE_INFORMATION_SOURCE);
        writer.writeEndTag(XML_SCHEMA__SS, XML_TAG__SS__LOCALE_INFORMATION_SOURCES);

        // Pair each ink or toner consumable with its matching supply, if any.
        boolean consumableDataAdded = false;
        // Holds one entry for each ink or toner consumable, matched or not. Consumables of other
        // kinds are skipped entirely.
        ArrayList<ConsumablePair> list = new ArrayList<>();
        for (Object consumable : aDeviceData.consumableList) {
            Object supply = null;

            // A supply is only looked up when shop-for-supplies data exists and the consumable has
            // a non-empty ID. Otherwise the consumable is still paired, with a null supply.
            if (ConsumablesConfig.isInkOrToner(consumable)) {
                String consumableUniqueID = ConsumablesConfig.getConsumableID(consumable);

                if (aDeviceData.shopForSuppliesData != null) {
                    if (!TextUtils.isEmpty(consumableUniqueID)) {
                        int numDevices = ShopForSupplies.getNumDevices(aDeviceData.shopForSuppliesData);
                        // The supply == null check stops the device scan once a match is found.
                        // The break below only leaves the inner supplies loop.
                        for (int i = 0; (supply == null) && (i < numDevices); ++i) {
                            Object device = ShopForSupplies.getDevice(aDeviceData.shopForSuppliesData, i);
                            ArrayList<Object> supplies = ShopForSupplies.getSupplies(device);
                            if (supplies != null) {
                                for (Object candidate : supplies) {
                                    // A candidate's unique supply ID is preferred. Only when that
                                    // ID is empty is the text of its globally unique supply model
                                    // ID used for the comparison.
                                    String str = ShopForSupplies.getUniqueSupplyID(candidate);
                                    if (TextUtils.isEmpty(str)) {
                                        RestXMLElementAttributeDataPair pair = ShopForSupplies.getGloballyUniqueSupplyModelID(candidate);
                                        Object obj = (pair != null) ? pair.second : null;
                                        str = String.class.cast(obj);
                                    }

                                    if (!TextUtils.isEmpty(str)) {
                                        // Matching ignores case, so consumable ID "ABC12" matches
                                        // a supply whose model ID text is "abc12". The first match
                                        // across devices wins.
                                        if (str.equalsIgnoreCase(consumableUniqueID)) {
                                            supply = candidate;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                list.add(new ConsumablePair(supply, consumable));
            }
        }

        writer.writeStartTag(XML_SCHEMA__SS, XML_TAG__SS__DEVICES, null);
        writer.writeStartTag(XML_SCHEMA__SS, XML_TAG__SS__DEVICE, null);
        String xmlString = null;
        // Cleared here so that the LocaleInformationSource type attribute is not carried onto
        // GloballyUniqueDeviceModelID.
        xmlAttributes.clear();
        if (aDeviceData.shopForSuppliesData != null) {
            // The device model ID is always taken from the first device in the shop-for-supplies
            // data.
            RestXMLElementAttributeDataPair pair = ShopForSupplies.getGloballyUniqueDeviceModelID(ShopForSupplies.getDevice(aDeviceData.shopForSuppliesData, 0));
            if ((pair != null) && !TextUtils.isEmpty(String.class.cast(pair.second))) {
                xmlAttributes.clear();
                if (pair.first != null) {
                    // pair.first holds the attribute list of the source element. Copying it keeps
                    // the model ID's original attributes on the element written here, with a null
                    // namespace.
                    for (RestXMLElementAttribute attr : (ArrayList<RestXMLElementAttribute>) (ArrayList) pair.first) {
                        xmlAttributes.add(null, attr.first, attr.second);
                    }
                }
                xmlString = String.class.cast(pair.second);
            }
        }
        // Written even when no model ID was found, in which case it has empty text and no
        // attributes.
        writer.writeTag(XML_SCHEMA__SS, XML_TAG__SS__GLOBALLY_UNIQUE_DEVICE_MODEL_ID, xmlAttributes, "%s", getXMLString(xmlString));
        writer.writeStartTag(XML_SCHEMA__SS, XML_TAG__SS__DEVICE_IDENTIFICATION, null);
        // Each identification field falls back to an empty element when productInfo is absent.
        writer.writeTag(XML_SCHEMA__DD, XML_TAG__DD__MAKE_AND_MODEL, null, "%s", getXMLString((aDeviceData.productInfo != null) ? aDeviceData.productInfo.makeAndModel : null));
        writer.writeTag(XML_SCHEMA__DD, XML_TAG__DD__PRODUCT_NUMBER, null, "%s", getXMLString((aDeviceData.productInfo != null) ? aDeviceData.productInfo.productNumber : null));
        writer.writeTag(XML_SCHEMA__DD, XML_TAG__DD__SERIAL_NUMBER, null, "%s", getXMLString((aDeviceData.productInfo != null) ? aDeviceData.productInfo.serialNumber : null));
        writer.writeTag(XML_SCHEMA__DD, XML_TAG__DD__UUID, null, "%s", getXMLString((aDeviceData.productInfo != null) ? aDeviceData.productInfo.uuid : null));
        writer.writeEndTag(XML_SCHEMA__SS, XML_TAG__SS__DEVICE_IDENTIFICATION);
        writer.writeStartTag(XML_SCHEMA__SS, XML_TAG__SS__DEVICE_INFO_SETS, null);
        // Each of the four DeviceInfoSet blocks below is written only when its raw XML is
        // non-empty. Each block is tagged with its own type value and the device serial number,
        // and embeds the raw XML through writeTagRawData instead of the formatted writeTag. The
        // blocks always appear in this order: status, config, usage, consumable config.
        if ((aDeviceData.statusInfo != null) && !TextUtils.isEmpty(aDeviceData.statusInfo.rawXML)) {
            xmlAttributes.clear();
            xmlAttributes.add(null, XML_ATTRIBUTE__TYPE, "ledm:hpLedmProductStatusDyn");
            writer.writeStartTag(XML_SCHEMA__SS, XML_TAG__SS__DEVICE_INFO_SET, xmlAttributes);
            xmlAttributes.clear();
            xmlAttributes.add(null, XML_ATTRIBUTE__TYPE, XML_ATTRIBUTE_VALUE__TYPE__SS__DEVICE_INFO_DEVICE_ID);
            writer.writeTag(XML_SCHEMA__SS, XML_TAG__SS__DEVICE_INFO_DEVICE_ID, xmlAttributes, "%s", getXMLString((aDeviceData.productInfo != null) ? aDeviceData.productInfo.serialNumber : null));
            writer.writeTagRawData(XML_SCHEMA__SS, XML_TAG__SS__DEVICE_INFO_DATA, null, aDeviceData.statusInfo.rawXML);
            writer.writeEndTag(XML_SCHEMA__SS, XML_TAG__SS__DEVICE_INFO_SET);
        }
        if ((aDeviceData.productInfo != null) && !TextUtils.isEmpty(aDeviceData.productInfo.rawXML)) {
            xmlAttributes.clear();
            xmlAttributes.add(null, XML_ATTRIBUTE__TYPE, "ledm:hpLedmProductConfigDyn");
            writer.writeStartTag(XML_SCHEMA__SS, XML_TAG__SS__DEVICE_INFO_SET, xmlAttributes);
            xmlAttributes.clear();
            xmlAttributes.add(null, XML_ATTRIBUTE__TYPE, XML_ATTRIBUTE_VALUE__TYPE__SS__DEVICE_INFO_DEVICE_ID);
            writer.writeTag(XML_SCHEMA__SS, XML_TAG__SS__DEVICE_INFO_DEVICE_ID, xmlAttributes, "%s", getXMLString((aDeviceData.productInfo != null) ? aDeviceData.productInfo.serialNumber : null));
            writer.writeTagRawData(XML_SCHEMA__SS, XML_TAG__SS__DEVICE_INFO_DATA, null, aDeviceData.productInfo.rawXML);
            writer.writeEndTag(XML_SCHEMA__SS, XML_TAG__SS__DEVICE_INFO_SET);
        }
        if ((aDeviceData.productUsage != null) && !TextUtils.isEmpty(ProductUsage.getRawXML(aDeviceData.productUsage))) {
            xmlAttributes.clear();
            xmlAttributes.add(null, XML_ATTRIBUTE__TYPE, "ledm:hpLedmProductUsageDyn");
            writer.writeStartTag(XML_SCHEMA__SS, XML_TAG__SS__DEVICE_INFO_SET, xmlAttributes);
            xmlAttributes.clear();
            xmlAttributes.add(null, XML_ATTRIBUTE__TYPE, XML_ATTRIBUTE_VALUE__TYPE__SS__DEVICE_INFO_DEVICE_ID);
            writer.writeTag(XML_SCHEMA__SS, XML_TAG__SS__DEVICE_INFO_DEVICE_ID, xmlAttributes, "%s", getXMLString((aDeviceData.productInfo != null) ? aDeviceData.productInfo.serialNumber : null));
            writer.writeTagRawData(XML_SCHEMA__SS, XML_TAG__SS__DEVICE_INFO_DATA, null, ProductUsage.getRawXML(aDeviceData.productUsage));
            writer.writeEndTag(XML_SCHEMA__SS, XML_TAG__SS__DEVICE_INFO_SET);
        }
        if ((aDeviceData.consumableList != null) && !TextUtils.isEmpty(ConsumablesConfig.getRawXML(aDeviceData.consumableList))) {
            xmlAttributes.clear();
            xmlAttributes.add(null, XML_ATTRIBUTE__TYPE, "ledm:hpLedmConsumableConfigDyn");
            writer.writeStartTag(XML_SCHEMA__SS, XML_TAG__SS__DEVICE_INFO_SET, xmlAttributes);
            xmlAttributes.clear();
            xmlAttributes.add(null, XML_ATTRIBUTE__TYPE, XML_ATTRIBUTE_VALUE__TYPE__SS__DEVICE_INFO_DEVICE_ID);
            writer.writeTag(XML_SCHEMA__SS, XML_TAG__SS__DEVICE_INFO_DEVICE_ID, xmlAttributes, "%s", getXMLString((aDeviceData.productInfo != null) ? aDeviceData.productInfo.serialNumber : null));
            writer.writeTagRawData(XML_SCHEMA__SS, XML_TAG__SS__DEVICE_INFO_DATA, null, ConsumablesConfig.getRawXML(aDeviceData.consumableList));
            writer.writeEndTag(XML_SCHEMA__SS, XML_TAG__SS__DEVICE_INFO_SET);
        }
        writer.writeEndTag(XML_SCHEMA__SS, XML_TAG__SS__DEVICE_INFO_SETS);
        writer.writeStartTag(XML_SCHEMA__SS, XML_TAG__SS__SUPPLIES, null);
        // The payload returned depends only on this flag, so it is set as soon as the pair list is
        // known to be non-empty.
        if (!list.isEmpty()) consumableDataAdded = true;
        for (ConsumablePair pair : list) {
            // Reset for each supply, so that one without a model ID gets an empty element with no
            // attributes rather than the previous supply's values.
            xmlString = null;
            xmlAttributes.clear();
            writer.writeStartTag(XML_SCHEMA__SS, XML_TAG__SS__SUPPLY, null);
            // supplyInfo is null for consumables that had no matching supply. The fields below
            // then fall back to consumable data wherever a fallback exists.
            RestXMLElementAttributeDataPair pair2 = ShopForSupplies.getGloballyUniqueSupplyModelID(pair.supplyInfo);
            if ((pair2 != null) && !TextUtils.isEmpty(String.class.cast(pair2.second))) {
                xmlAttributes.clear();
                if (pair2.first != null) {
                    for (RestXMLElementAttribute attr : (ArrayList<RestXMLElementAttribute>) (ArrayList) pair2.first) {
                        xmlAttributes.add(null, attr.first, attr.second);
                    }
                }
                xmlString = String.class.cast(pair2.second);
            }
            writer.writeTag(XML_SCHEMA__SS, XML_TAG__SS__GLOBALLY_UNIQUE_SUPPLY_MODEL_ID, xmlAttributes, "%s", getXMLString(xmlString));
            // Uses the supply's unique ID, or the consumable's own ID when that is empty.
            xmlString = ShopForSupplies.getUniqueSupplyID(pair.supplyInfo);
            if (TextUtils.isEmpty(xmlString)) {
                xmlString = ConsumablesConfig.getConsumableID(pair.consumableInfo);
            }
            writer.writeTag(XML_SCHEMA__SS, XML_TAG__SS__GLOBALLY_UNIQUE_SUPPLY_ID, null, "%s", getXMLString(xmlString));
            // A negative value means no level. For example, a supply level of -1 with 40 percent
            // remaining on the consumable writes "40", and if both are negative the Level element
            // is left empty.
            int level = ShopForSupplies.getSupplyLevel(pair.supplyInfo);
            if (level < 0) {
                level = ConsumablesConfig.getPercentRemaining(pair.consumableInfo);
            }
            xmlString = (level < 0) ? null : String.valueOf(level);
            writer.writeTag(XML_SCHEMA__DD, XML_TAG__DD__LEVEL, null, "%s", getXMLString(xmlString));
            // Label code, product number and selectibility number come only from the consumable,
            // with no supply fallback.
            xmlString = ConsumablesConfig.getConsumableLabelCode(pair.consumableInfo);
            writer.writeTag(XML_SCHEMA__DD, XML_TAG__DD__CONSUMABLE_LABEL_CODE, null, "%s", getXMLString(xmlString));
            xmlString = ConsumablesConfig.getProductNumber(pair.consumableInfo);
            writer.writeTag(XML_SCHEMA__DD, XML_TAG__DD__PRODUCT_NUMBER, null, "%s", getXMLString(xmlString));
            xmlString = ConsumablesConfig.getSelectibilityNumber(pair.consumableInfo);
            writer.writeTag(XML_SCHEMA__DD, XML_TAG__DD__CONSUMABLE_SELECTIBILITY_NUMBER, null, "%s", getXMLString(xmlString));
            // Measured quantity state and consumable state prefer the supply's value and fall back
            // to the consumable's life-state data when it is empty.
            xmlString = ShopForSupplies.getSupplyMeasuredQuantityState(pair.supplyInfo);
            if (TextUtils.isEmpty(xmlString)) {
                xmlString = ConsumablesConfig.getLifeStateMeasuredQuantityState(pair.consumableInfo);
            }
            writer.writeTag(XML_SCHEMA__DD, XML_TAG__DD__MEASURED_QUANTITY_STATE, null, "%s", getXMLString(xmlString));
            xmlString = ShopForSupplies.getSupplyConsumableState(pair.supplyInfo);
            if (TextUtils.isEmpty(xmlString)) {
                xmlString = ConsumablesConfig.getLifeStateStatus(pair.consumableInfo);
            }
            writer.writeTag(XML_SCHEMA__DD, XML_TAG__DD__CONSUMABLE_STATE, null, "%s", getXMLString(xmlString));
            writer.writeEndTag(XML_SCHEMA__SS, XML_TAG__SS__SUPPLY);
        }
        // These closing tags mirror the opening order (Supplies, Device, Devices, root). Changing
        // one without the others breaks the nesting.
        writer.writeEndTag(XML_SCHEMA__SS, XML_TAG__SS__SUPPLIES);
        writer.writeEndTag(XML_SCHEMA__SS, XML_TAG__SS__DEVICE);
        writer.writeEndTag(XML_SCHEMA__SS, XML_TAG__SS__DEVICES);
        writer.writeEndTag(XML_SCHEMA__SS, XML_TAG__SS__SHOP_FOR_SUPPLIES_REQUEST);

        // The whole document is built even when it is discarded. Callers must handle null, which
        // means no ink or toner consumable was found.
        return consumableDataAdded ? writer.getXMLPayload() : null;
    }

    //--------------------------------------------------------------------------------
    // PRIVATE METHODS
    //--------------------------------------------------------------------------------

    private String getXMLString(String data) {
        // Maps null to "" so that "%s" formatting writes an empty element instead of the text
        // "null".
        return (data == null) ? "" : data;
    }

    //================================================================================
    // NESTED CLASSES
    //================================================================================

    private static class ConsumablePair extends Pair<Object, Object> {
        /**
         * Mirrors Pair.second under a readable name.
         */
        public Object consumableInfo;
        /**
         * Mirrors Pair.first. It is null when no supply matched the consumable.
         */
        public Object supplyInfo;

        /**
         * Argument order is supply first, consumable second, matching Pair's first and second.
         * Swapping them at the call site would swap the two fields.
         */
        public ConsumablePair(Object supplyInfo, Object consumableInfo) {
            super(supplyInfo, consumableInfo);
            this.supplyInfo = super.first;
            this.consumableInfo = super.second;
        }
    }
}
