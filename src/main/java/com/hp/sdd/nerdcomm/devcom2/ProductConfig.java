/*
 * Reads and changes a device's product configuration through two resources, dynamic settings and
 * capabilities, whose URIs processResource records from the manifest. The static entry points
 * queue a request with the device, and processRequest later runs it: an HTTP GET or PUT that
 * produces an android Message holding a result code in arg1, the HTTP status in arg2 and a parsed
 * object or exception in obj. GET responses are parsed by two RestXMLTagHandler instances built
 * once in init, and their end-tag callbacks fill tag data and lists supplied for each request. A
 * successful product-info GET also caches the device language, preferred language and country. A
 * country or language change is turned into an XML body by makePayload and PUT to the dynamic URI,
 * so that URI must already have been stored by processResource.
 */
package com.hp.sdd.nerdcomm.devcom2;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import org.apache.http.HttpStatus;

import java.util.ArrayList;

/**
 * Support class for the ProductConfig resources (dynamic and capabilities).
 */
public final class ProductConfig extends LEDMBase
{
    /**
     * Lists the two aliases that processResource accepts; any other alias fails there with
     * LEDM_HANDLER_PROCESS_RESULT__FAILED.
     */
    @Override
    String[] getSupportedResources()
    {
        return (new String[]{PRODUCT_CONFIG_RESOURCE_TYPE_DYN, PRODUCT_CONFIG_RESOURCE_TYPE_CAP});
    }

    /**
     * Result object for a product-info GET, created only in the SC_OK branch; each public field is
     * copied from the dynamic tag handler after parsing, and rawXML keeps the raw response
     * payload.
     */
    public final class ProductInfo
    {
        public String makeAndModel = null;
        public String makeAndModelBase = null;
        public String uuid = null;
        public String serialNumber = null;
        public String productNumber = null;
        public String serviceID = null;
        public String firmwareRevision = null;
        public String firmwareDate = null;
        public String deviceLanguage = null;
        public String preferredLanguage = null;
        /**
         * Filled during parsing by the dynamic end handler, which appends to this same list after
         * it is registered under the AvailableLanguages key; outside this class it is visible only
         * through toString.
         */
        private ArrayList<String> availableLanguages = null;
        public String countryName = null;
        public String rawXML= null;

        /**
         * A private constructor, so only the enclosing handler creates these objects.
         */
        private ProductInfo()
        {

        }

        /**
         * Called in the shown code only for debug logging in processRequest.
         */
        @Override
        public String toString()
        {
            return "Product Info: MakeAndModel: " + makeAndModel + " MakeAndModelBase: " + makeAndModelBase +
                " serial number: " + serialNumber + "\n uuid: " + uuid +
                " product #: " + productNumber + " serviceID: " + serviceID +
                " firmwareRevision: " + firmwareRevision +
                " firmware date: " + firmwareDate + "\n device lanugage: " + deviceLanguage +
                " preferred language: " + preferredLanguage +
                "\n available language: " + availableLanguages.toString();
        }
    }

    /**
     * Result object for a capabilities GET; both lists are created for each request and filled by
     * the capabilities end handler while the response is parsed.
     */
    public final class ProductCapInfo
    {
        public ArrayList<String> countryAndRegionNameSupport = null;
        public ArrayList<String> availableLanguages = null;
        private ProductCapInfo()
        {
        }
        @Override
        public String toString()
        {
            return "ProductCaps Info: \n" +
                " available language: "+availableLanguages.toString() +
                "\n available country/region: "+countryAndRegionNameSupport.toString();
        }
    }

    /**
     * Carries the name and value from setProductInfo through the device request queue to the SET
     * branch of processRequest, which casts requestSetData back to this type.
     */
    private static final class ProductSetInfo
    {
        String name;
        String value;

        public ProductSetInfo(String name, String value)
        {
            this.name = name;
            this.value = value;

        }

        @Override
        public String toString()
        {
            return " name: "+name+" value: "+value;
        }
    }

    /**
     * Both URIs start empty and are replaced by processResource; the GET and PUT calls use them
     * unchanged, with no check of their own.
     */
    private String dynResourceURI = "";
    private String capResourceURI = "";
    @Override
    int processResource(String resourceAlias, String resourceURI, ManifestParser manifestParser,
            Bundle savedInstanceState)
    {
        int errorListResId = 0;
        boolean success = false;
        // Only the dyn and cap aliases are accepted. A null URI still replaces the stored one, and
        // the result is LEDM_HANDLER_PROCESS_RESULT__FAILED; 0 means success.
        if (PRODUCT_CONFIG_RESOURCE_TYPE_DYN.equals(resourceAlias))
        {
           // Calling equals on the constant means a null alias matches no branch and ends in
           // failure instead of throwing.
           dynResourceURI = resourceURI;
           success = (dynResourceURI != null);
        }
        else if (PRODUCT_CONFIG_RESOURCE_TYPE_CAP.equals(resourceAlias))
        {
           capResourceURI = resourceURI;
           success = (capResourceURI != null);
        }


        if (!success)
        {
            errorListResId = Device.LEDM_HANDLER_PROCESS_RESULT__FAILED;
        }
        return errorListResId;
    }

    /**
     * Cached from the last successful product-info GET; makePayload reads them only to log when
     * one is null, and it writes the caller's value in every case.
     */
    private String mPreferredLanguage = null;
    private String mDeviceLanguage = null;
    private String mCountry = null;

    /**
     * Public alias used as the queue key for product-info and SET requests, and accepted by
     * processResource to store the dynamic URI.
     */
    public static final String PRODUCT_CONFIG_RESOURCE_TYPE_DYN =
            "ledm:hpLedmProductConfigDyn";
    /**
     * Public alias used as the queue key for capability requests, and accepted by processResource
     * to store the capabilities URI.
     */
    public static final String PRODUCT_CONFIG_RESOURCE_TYPE_CAP =
            "ledm:hpLedmProductConfigCap";

    final private static String TAG = "ProductConfig";

    /**
     * Namespace descriptor passed to tagStack.isTagInStack in the dynamic end handler and to
     * RestXMLWriter when the PUT body is built.
     */
    private static final String XML_SCHEMA_PRODUCTCONFIGDYN_PRDCFGDYN = "prdcfgdyn,http://www.hp" +
            ".com/schemas/imaging/con/ledm/productconfigdyn/*,2007";

    private final static String XML_TAG__PRODUCTCONFIGDYN__PRODUCTCONFIGDYN = "ProductConfigDyn";
    private final static String XML_TAG__PRODUCTCONFIGDYN__PROPDUCTINFO = "ProductInformation";
    private final static String XML_TAG__PRODUCTCONFIGDYN__PRODUCTLANGUAGE = "ProductLanguage";
    private final static String XML_TAG__PRODUCTCONFIGDYN__DEVICELANGUAGE = "DeviceLanguage";
    private final static String XML_TAG__PRODUCTCONFIGDYN__PREFERREDLANGUAGE = "PreferredLanguage";
    private final static String XML_TAG__PRODUCTCONFIGDYN__COUNTRYREGION = "CountryAndRegionName";
    private final static String XML_TAG__PRODUCTCONFIGDYN__PRODUCTSETTINGS = "ProductSettings";

    private static final String XML_TAG__PRDCFGCAP__LANGUAGE = "Language";
    /**
     * COUNTRY and COUNTRY_NAME hold the same local name; the dynamic handler registers it too, so
     * in a dynamic response the country is stored as tag data under this key.
     */
    private static final String XML_TAG__PRDCFGCAP__COUNTRY = "CountryAndRegionName";
    private static final String XML_TAG__PRDCFGCAP__COUNTRY_NAME = "CountryAndRegionName";

    /**
     * In the shown code these two names serve only as tag-data keys for the lists that the
     * capabilities end handler appends to.
     */
    private static final String XML_TAG__PRDCFGCAP__LANGUAGE_SUPPORT = "LanguageSupport";
    private static final String XML_TAG__PRDCFGCAP__COUNTRY_SUPPORT = "CountryAndRegionNameSupport";

    private static final String XML_SCHEMA_DD = "dd,http://www.hp.com/schemas/imaging/con/dictionaries/*,1.0";
    private static final String XML_TAG__DD__MAKE_AND_MODEL = "MakeAndModel";
    private static final String XML_TAG__DD__MAKE_AND_MODEL_BASE = "MakeAndModelBase";
    private static final String XML_TAG__DD__PRODUCT_NUMBER = "ProductNumber";
    private static final String XML_TAG__DD__UUID = "UUID";
    private static final String XML_TAG__DD__SERIAL_NUMBER = "SerialNumber";
    private static final String XML_TAG__DD__SERVICE_ID = "ServiceID";
    private static final String XML_TAG__DD__REVISION = "Revision";
    private static final String XML_TAG__DD__DATE = "Date";
    private static final String XML_TAG__DD__VERSION = "Version";
    private static final String XML_TAG__DD__DEVICE_LANGUAGE = "DeviceLanguage";
    private static final String XML_TAG__DD__PREFERRED_LANGUAGE = "PreferredLanguage";
    private static final String XML_TAG__DD__LANGUAGE = "Language";
    /**
     * Used only as the tag-data key for the ProductInfo language list; Language end tags append to
     * it.
     */
    private static final String XML_TAG__DD__AVAILABLE_LANGUAGES = "AvailableLanguages";
    /**
     * Content type sent with the SET PUT body.
     */
    public static final String IOMGMT_CONTENT_TYPE = "text/xml";


    /**
     * Namespace descriptor for the root ProductConfigDyn and ProductSettings elements of the PUT
     * body.
     */
    private static final String XML_SCHEMA_PRODUCTCONFIGDYN_PRDCFGDYN2 =
            "prdcfgdyn2,http://www.hp" +
            ".com/schemas/imaging/con/ledm/productconfigdyn/*,";

    /**
     * Command codes that processRequest switches on; any other code falls into the default case
     * and gets a REQUEST_RETURN_CODE__WTF reply.
     */
    private static final int PRODUCT_CONFIG_COMMAND_GET_PRODUCT_INFO = 0;
    private static final int PRODUCT_CONFIG_COMMAND_GET_PRODUCT_CAP_INFO = 1;
    private static final int PRODUCT_CONFIG_COMMAND_SET = 2;

    /**
     * The only setting names the SET command accepts; the match is exact and case-sensitive, and
     * any other name gives response code 2 without any network call.
     */
    public static final String SET_COUNTRY = "Country";
    public static final String SET_LANGUAGE = "Language";

    /**
     * Built in init and shared by every request of their kind; each GET case calls cleanupData on
     * its handler when it finishes.
     */
    private RestXMLTagHandler productConfigInfoDynHandler;
    private RestXMLTagHandler productConfigInfoCapHandler;

    ProductConfig()
    {
        super();
    }
    @Override
    final
    int init(Device device)
    {
        // The handlers are created only when the base init returns 0; a nonzero code is returned
        // as is and the handlers stay null.
        int retCode = super.init(device);

        if (retCode == 0)
        {
            productConfigInfoDynHandler = new RestXMLTagHandler();

            // Each dynamic tag gets only an end handler, so data is stored when an element closes;
            // Version itself is not registered and is only checked on the tag stack.
            productConfigInfoDynHandler.setXMLHandler(XML_TAG__DD__MAKE_AND_MODEL, null, _productConfigDyn_subfield__end);
            productConfigInfoDynHandler.setXMLHandler(XML_TAG__DD__MAKE_AND_MODEL_BASE, null, _productConfigDyn_subfield__end);
            productConfigInfoDynHandler.setXMLHandler(XML_TAG__DD__UUID, null, _productConfigDyn_subfield__end);
            productConfigInfoDynHandler.setXMLHandler(XML_TAG__DD__SERIAL_NUMBER, null, _productConfigDyn_subfield__end);
            productConfigInfoDynHandler.setXMLHandler(XML_TAG__DD__PRODUCT_NUMBER, null, _productConfigDyn_subfield__end);
            productConfigInfoDynHandler.setXMLHandler(XML_TAG__DD__SERVICE_ID, null, _productConfigDyn_subfield__end);
            productConfigInfoDynHandler.setXMLHandler(XML_TAG__DD__REVISION, null, _productConfigDyn_subfield__end);
            productConfigInfoDynHandler.setXMLHandler(XML_TAG__DD__DATE, null, _productConfigDyn_subfield__end);

            productConfigInfoDynHandler.setXMLHandler(XML_TAG__DD__DEVICE_LANGUAGE, null, _productConfigDyn_subfield__end);
            productConfigInfoDynHandler.setXMLHandler(XML_TAG__DD__PREFERRED_LANGUAGE, null, _productConfigDyn_subfield__end);
            // Registering Language sends every language entry to the end handler, which appends it
            // to the AvailableLanguages list.
            productConfigInfoDynHandler.setXMLHandler(XML_TAG__DD__LANGUAGE, null, _productConfigDyn_subfield__end);
            productConfigInfoDynHandler.setXMLHandler(XML_TAG__PRDCFGCAP__COUNTRY_NAME, null, _productConfigDyn_subfield__end);

            productConfigInfoCapHandler = new RestXMLTagHandler();
            // The capabilities handler registers only the country and language tags, and both go
            // to the same end handler.
            productConfigInfoCapHandler.setXMLHandler(XML_TAG__PRDCFGCAP__COUNTRY, null, _productConfigCap_subfield__end);
            productConfigInfoCapHandler.setXMLHandler(XML_TAG__PRDCFGCAP__LANGUAGE, null, _productConfigCap_subfield__end);

        }
        return retCode;

    }
    @Override
    final
    Message processRequest(int requestCode, Object requestSetData, int requestID)
    {
        Device.HttpRequestResponsePair requestResponsePair = null;
        int statusCode = 0;
        Message message = null;

        if (mIsDebuggable)
        {
            deviceContext.log(Log.DEBUG, TAG, " ProductConfig - processRequest called RequestID: " + requestID);

        }
        switch (requestCode)
        {
            case PRODUCT_CONFIG_COMMAND_SET:
            {
                // Starts at 9 and stays 9 when the PUT returns a null response or a status other
                // than 200 or 204.
                int responseCode = 9;
                statusCode = 0;
                // requestSetData must be the ProductSetInfo queued by setProductInfo, or this cast
                // throws.
                ProductSetInfo productSet = (ProductSetInfo) requestSetData;

                // A null or empty name or value gives response code 3 without any HTTP call.
                if (TextUtils.isEmpty(productSet.name) || TextUtils.isEmpty(productSet.value))
                {
                    responseCode = 3;
                }
                else if (!productSet.name.equals(SET_COUNTRY) &&
                        !productSet.name.equals(SET_LANGUAGE))
                {
                    responseCode = 2;
                }
                else
                {
                    // The body depends on the name; makePayload handles only the two accepted
                    // names.
                    String xmlPayload = makePayload(productSet.name, productSet.value);
                    try
                    {
                        // Both country and language changes go to the dynamic URI, with the given
                        // content type and XML body.
                        requestResponsePair = deviceContext.doHttpPut(dynResourceURI,
                                null, IOMGMT_CONTENT_TYPE, xmlPayload,
                                0);
                        // With a null response, statusCode stays 0 and responseCode stays 9, so
                        // the reply is 9/0 with no object.
                        if (requestResponsePair.response != null)
                        {
                            statusCode = requestResponsePair.response.getStatusLine()
                                    .getStatusCode();

                            switch (statusCode)
                            {
                                case HttpStatus.SC_NO_CONTENT: // treated as success, like SC_OK
                                {
                                    if (mIsDebuggable)
                                    {
                                        Log.d(TAG,
                                                "PRODUCT_CONFIG_COMMAND_SET: SC_NO_CONTENT: " +
                                                        statusCode);
                                    }
                                        if (mIsDebuggable) {
                                            deviceContext.log(Log.DEBUG, TAG, "PRODUCT_CONFIG_COMMAND_SET: SC_NO_CONTENT, mapping to Device" + "" + "" + "" + "" + "" + "" + "" + "" + ".RequestOK: " + statusCode);
                                        }
                                        responseCode = 0;
                                    break;
                                }
                                case HttpStatus.SC_OK:
                                {
                                    responseCode = 0;
                                    if (mIsDebuggable)
                                    {
                                        Log.d(TAG, "PRODUCT_CONFIG_COMMAND_SET: response OK: " +
                                                statusCode);
                                    }
                                    if (mIsDebuggable)
                                    {
                                        deviceContext.log(Log.DEBUG, TAG,
                                                "PRODUCT_CONFIG_COMMAND_SET: response OK: " + statusCode);
                                    }
                                    break;
                                }
                                default:
                                {
                                    if (mIsDebuggable)
                                    {
                                        deviceContext.log(Log.DEBUG, TAG,
                                                "PRODUCT_CONFIG_COMMAND_SET not SC_OK: " + statusCode);
                                    }


                                    break;
                                }
                            }
                        }

                    }
                    catch (Exception e)
                    {
                        if (mIsDebuggable)
                        {
                            deviceContext.log(Log.ERROR, TAG,
                                    "PRODUCT_CONFIG_COMMAND_SET:" + "  Exception" + e);
                        }
                        // Any exception, from makePayload or the PUT, gives code 12; statusCode
                        // keeps whatever was read before the failure.
                        responseCode = 12;
                    }

                }
                // done processing
                message = Message.obtain(null, requestID, responseCode, statusCode, null);
                // In every SET path the reply carries no object, only the response code and HTTP
                // status.
                break;  // end of case PRODUCT_CONFIG_COMMAND_SET
            }

            case PRODUCT_CONFIG_COMMAND_GET_PRODUCT_INFO:
            {
                // Stays 9 for any status other than 200; for example, a 404 reply gives arg1 9,
                // arg2 404 and a null obj.
                int responseCode = 9;
                statusCode = 0;
                ProductInfo productInfo = null;

                try
                {
                    // Takes the dynamic URI as stored by processResource, which is empty until
                    // that method has run.
                    requestResponsePair = deviceContext.doHttpGet(
                            dynResourceURI, null, 0);
                    if (requestResponsePair.response != null)
                    {

                        statusCode = requestResponsePair.response.getStatusLine()
                                .getStatusCode();

                        switch (statusCode)
                        {
                            case HttpStatus.SC_OK:
                            {
                                // A new object and list for each request; the list is registered
                                // as tag data before parsing so the dynamic end handler appends
                                // languages straight into it.
                                productInfo = new ProductInfo();
                                productInfo.availableLanguages = new ArrayList<String>();
                                productConfigInfoDynHandler.setTagData(XML_TAG__DD__AVAILABLE_LANGUAGES,productInfo.availableLanguages);

                                // Parsing has to finish before the getTagData reads below, because
                                // the end handler stores each value as its element closes.
                                deviceContext.parseXMLResponse(requestResponsePair, productConfigInfoDynHandler, 0);
                                productInfo.makeAndModel =  (String) productConfigInfoDynHandler.getTagData(XML_TAG__DD__MAKE_AND_MODEL);
                                productInfo.makeAndModelBase =  (String) productConfigInfoDynHandler.getTagData(XML_TAG__DD__MAKE_AND_MODEL_BASE);
                                productInfo.productNumber =  (String) productConfigInfoDynHandler.getTagData(XML_TAG__DD__PRODUCT_NUMBER);
                                productInfo.serialNumber =  (String) productConfigInfoDynHandler.getTagData(XML_TAG__DD__SERIAL_NUMBER);
                                productInfo.serviceID =  (String) productConfigInfoDynHandler.getTagData(XML_TAG__DD__SERVICE_ID);
                                productInfo.uuid =  (String) productConfigInfoDynHandler.getTagData(XML_TAG__DD__UUID);
                                // Revision and Date are present only when found inside both
                                // ProductInformation and Version, as enforced by the dynamic end
                                // handler.
                                productInfo.firmwareRevision =  (String) productConfigInfoDynHandler.getTagData(XML_TAG__DD__REVISION);
                                productInfo.firmwareDate =  (String) productConfigInfoDynHandler.getTagData(XML_TAG__DD__DATE);


                                productInfo.deviceLanguage =  (String) productConfigInfoDynHandler.getTagData(XML_TAG__DD__DEVICE_LANGUAGE);
                                productInfo.preferredLanguage =  (String) productConfigInfoDynHandler.getTagData(XML_TAG__DD__PREFERRED_LANGUAGE);
                                // The country is read under the CountryAndRegionName key, which
                                // the dynamic handler stores by local name like the other fields.
                                productInfo.countryName =  (String) productConfigInfoDynHandler.getTagData(XML_TAG__PRDCFGCAP__COUNTRY_NAME);

                                productInfo.rawXML = requestResponsePair.payload;

                                // Cached for makePayload; only a successful 200 parse updates
                                // them.
                                mPreferredLanguage = productInfo.preferredLanguage;
                                mDeviceLanguage = productInfo.deviceLanguage;
                                mCountry = productInfo.countryName;
                                responseCode = 0;
                                if (mIsDebuggable)
                                {
                                    Log.w(TAG, "ProductConfig: process request: "+productInfo.toString());
                                }
                                break;
                            }
                            default:
                            {
                                // keeps the internal error code and passes no info
                                break;
                            }

                        }
                        // The object is productInfo on 200 and null for any other status; the
                        // message is built before the content is consumed.
                        message = Message.obtain(null, requestID, responseCode, statusCode, productInfo);
                        // Runs for every received response, success or not, after the message is
                        // built.
                        deviceContext.httpConsumeContent();

                    }
                    else
                    {
                        // no response: pass the exception on
                        Exception exception = Device.getException(requestResponsePair);
                        // Code 12 with the exception taken from the request pair, and statusCode
                        // still 0.
                        responseCode = 12;
                        message = Message.obtain(null, requestID, responseCode, statusCode, exception);
                    }

                }
                catch (Exception e)
                {
                    if (mIsDebuggable)
                    {
                        deviceContext.log(Log.ERROR, TAG,
                                "PRODUCT_CONFIG_COMMAND_GET_PRODUCT_INFO:" + "  Exception" + e);
                    }
                    if (mIsDebuggable)
                    {
                        Log.e(TAG,
                                "PRODUCT_CONFIG_COMMAND_GET_PRODUCT_INFO:" + "  Exception" + e);
                    }
                    responseCode = 12;
                    // Exceptions thrown by the GET, the parse or the field reads also give code
                    // 12, with the exception itself as the object.
                    message = Message.obtain(null, requestID, responseCode, statusCode, e);
                }
                // Runs after every outcome of this case, exceptions included, before the next
                // request reuses the shared handler.
                productConfigInfoDynHandler.cleanupData();

                break;  // end of case PRODUCT_CONFIG_COMMAND_GET_PRODUCT_INFO
            }

            case PRODUCT_CONFIG_COMMAND_GET_PRODUCT_CAP_INFO:
            {

                // Holds a ProductCapInfo despite its name; it stays null unless the status is 200.
                ProductCapInfo productInfo = null;

                int responseCode = 9;
                statusCode = 0;
                try
                {
                    requestResponsePair = deviceContext.doHttpGet(
                            capResourceURI, null, 0);
                    if (requestResponsePair.response != null)
                    {

                        statusCode = requestResponsePair.response.getStatusLine()
                                .getStatusCode();

                        switch (statusCode)
                        {
                            case HttpStatus.SC_OK:
                            {
                                // The lists are registered under the LanguageSupport and
                                // CountryAndRegionNameSupport keys, so the capabilities end
                                // handler fills them during parsing.
                                productInfo = new ProductCapInfo();
                                productInfo.availableLanguages = new ArrayList<String>();
                                productInfo.countryAndRegionNameSupport = new ArrayList<String>();
                                productConfigInfoCapHandler.setTagData(XML_TAG__PRDCFGCAP__LANGUAGE_SUPPORT,productInfo.availableLanguages);
                                productConfigInfoCapHandler.setTagData(XML_TAG__PRDCFGCAP__COUNTRY_SUPPORT,productInfo.countryAndRegionNameSupport);
                                deviceContext.parseXMLResponse(requestResponsePair, productConfigInfoCapHandler, 0);

                                // No tag data is read back after parsing; the two lists filled in
                                // place are the whole result.
                                responseCode = 0;

                                if (mIsDebuggable)
                                {
                                    Log.w(TAG, "-->ProductCapInfo: process request: "+productInfo.toString());
                                }
                                break;
                            }
                            default:
                            {

                                break;
                            }

                        }
                        // The object is the capability info on 200 and null for any other status.
                        message = Message.obtain(null, requestID, responseCode, statusCode, productInfo);
                        deviceContext.httpConsumeContent();

                    }
                    else
                    {
                        // no response: pass the exception on
                        Exception exception = Device.getException(requestResponsePair);
                        // No response: code 12 with the exception taken from the request pair.
                        responseCode = 12;
                        message = Message.obtain(null, requestID, responseCode, statusCode, exception);
                    }

                }
                catch (Exception e)
                {
                    if (mIsDebuggable)
                    {
                        deviceContext.log(Log.ERROR, TAG,
                                "PRODUCT_CONFIG_COMMAND_GET_PRODUCT_INFO:" + "  Exception" + e);
                    }
                    if (mIsDebuggable)
                    {
                        Log.e(TAG,
                                "PRODUCT_CONFIG_COMMAND_GET_PRODUCT_INFO:" + "  Exception" + e);
                    }
                    // Any exception in the GET or the parse gives code 12 with the exception as
                    // the object.
                    responseCode = 12;
                    message = Message.obtain(null, requestID, responseCode, statusCode, e);
                }

                // Like the dynamic case, this runs after every outcome, before the shared
                // capabilities handler is reused.
                productConfigInfoCapHandler.cleanupData();

                break;  // end of case PRODUCT_CONFIG_COMMAND_GET_PRODUCT_CAP_INFO
            }

            default:
            {
                break;
            }

        }

        // unknown command: still put an error message on the queue
        if (message == null)
        {
            // A request code outside the three commands leaves message null, so a reply with code
            // REQUEST_RETURN_CODE__WTF and no object is still returned.
            message = Message.obtain(null, requestID, Device.REQUEST_RETURN_CODE__WTF, statusCode, null);
        }


        return message;
    }
    /**
     * End-tag callback for capability responses: Language values go to the list under
     * LanguageSupport and CountryAndRegionName values go to the list under
     * CountryAndRegionNameSupport; every other element is stored as tag data by its local name;
     * empty data is skipped in all three paths.
     */
    private RestXMLTagHandler.XMLEndTagHandler _productConfigCap_subfield__end = new RestXMLTagHandler.XMLEndTagHandler()
    {
        @Override
        @SuppressWarnings("unchecked")
        public void process(RestXMLTagHandler tagHandler, RestXMLParser.XMLTagStack tagStack, String elementNs, String elementLocalName, String data)
        {
            //This is for products caps
            if (XML_TAG__PRDCFGCAP__LANGUAGE.equals(elementLocalName))
            {
                // A null list, when no request registered one, makes the value be dropped rather
                // than throw.
                ArrayList<String> languages = (ArrayList<String>) tagHandler.getTagData(XML_TAG__PRDCFGCAP__LANGUAGE_SUPPORT);
                if(languages != null) {
                    if (!TextUtils.isEmpty(data))
                        languages.add(data);
                }
            }
            else if (XML_TAG__PRDCFGCAP__COUNTRY.equals(elementLocalName))
            {
                // The variable is named languages, but it holds the country list registered under
                // the CountryAndRegionNameSupport key.
                ArrayList<String> languages = (ArrayList<String>) tagHandler.getTagData(XML_TAG__PRDCFGCAP__COUNTRY_SUPPORT);
                if(languages != null) {
                    if (!TextUtils.isEmpty(data))
                        languages.add(data);
                }
            }
            else //by default, just store the data in our tag handler.
            {
                if (!TextUtils.isEmpty(data))
                    tagHandler.setTagData(elementLocalName, data);
            }
        }
    };
    /**
     * End-tag callback for dynamic responses: Language values append to the AvailableLanguages
     * list, Revision and Date are stored only in one place in the tree, and any other registered
     * element is stored by local name when its data is non-empty.
     */
    private RestXMLTagHandler.XMLEndTagHandler _productConfigDyn_subfield__end = new RestXMLTagHandler.XMLEndTagHandler()
    {
        @Override
        @SuppressWarnings("unchecked")
        public void process(RestXMLTagHandler tagHandler, RestXMLParser.XMLTagStack tagStack, String elementNs, String elementLocalName, String data)
        {
            if (XML_TAG__DD__LANGUAGE.equals(elementLocalName))
            {
                ArrayList<String> languages = (ArrayList<String>) tagHandler.getTagData(XML_TAG__DD__AVAILABLE_LANGUAGES);
                if(languages != null) {
                    if (!TextUtils.isEmpty(data))
                    languages.add(data);
                }
            }  //Version.Revision and Version.Date
            else if (XML_TAG__DD__REVISION.equals(elementLocalName) || XML_TAG__DD__DATE.equals(elementLocalName))
            {
                // Both ProductInformation and Version must be open on the tag stack, so a Revision
                // inside ProductInformation but outside Version is ignored; unlike the default
                // branch, empty data is stored here too.
                if((tagStack.isTagInStack(XML_SCHEMA_PRODUCTCONFIGDYN_PRDCFGDYN, XML_TAG__PRODUCTCONFIGDYN__PROPDUCTINFO))
                        && (tagStack.isTagInStack(XML_SCHEMA_DD, XML_TAG__DD__VERSION)))
                {
                    tagHandler.setTagData(elementLocalName, data);
                }
            }
            else //by default, just store the data in our tag handler.
            {
                if (!TextUtils.isEmpty(data))
                    tagHandler.setTagData(elementLocalName, data);
            }

        }
    };


    /**
     * Builds the PUT body as ProductConfigDyn, then ProductSettings, then either
     * CountryAndRegionName holding the value, or ProductLanguage with DeviceLanguage and
     * PreferredLanguage both holding the value; a Country value of US therefore becomes one
     * CountryAndRegionName element with text US.
     */
    private String makePayload(String name, String value)
    {

        String xmlPayload = null;

        // The writer gets all three namespace descriptors before any tag is written, so it can
        // emit every namespace used below.
        RestXMLWriter xmlWriter = new RestXMLWriter(deviceContext.deviceXMLNSHandler,
                XML_SCHEMA_PRODUCTCONFIGDYN_PRDCFGDYN2,
                XML_SCHEMA_PRODUCTCONFIGDYN_PRDCFGDYN,
                XML_SCHEMA_DD);

        xmlWriter.writeStartTag(XML_SCHEMA_PRODUCTCONFIGDYN_PRDCFGDYN2,
                XML_TAG__PRODUCTCONFIGDYN__PRODUCTCONFIGDYN, null);

        xmlWriter.writeStartTag(XML_SCHEMA_PRODUCTCONFIGDYN_PRDCFGDYN2,
                XML_TAG__PRODUCTCONFIGDYN__PRODUCTSETTINGS, null);

        // A name other than the two accepted ones would give an empty ProductSettings element, but
        // processRequest rejects such names before calling this method.
        if (name.equals(SET_COUNTRY))
        {
            if (mCountry == null)
            {
                if (mIsDebuggable)
                {
                    Log.e(TAG, "makePayload : mCountry is NULL");
                }
            }
            // The value is written through a %s format, so it appears as given.
            xmlWriter.writeTag(
                XML_SCHEMA_PRODUCTCONFIGDYN_PRDCFGDYN, XML_TAG__PRODUCTCONFIGDYN__COUNTRYREGION,
                null, "%s", value);

        }
        else if (name.equals(SET_LANGUAGE))
        {

            xmlWriter
                    .writeStartTag(
                        XML_SCHEMA_PRODUCTCONFIGDYN_PRDCFGDYN,
                        XML_TAG__PRODUCTCONFIGDYN__PRODUCTLANGUAGE, null);

            if (mDeviceLanguage == null)
            {
                if (mIsDebuggable)
                {
                    Log.e(TAG, "makePayload : mDeviceLanguage is NULL");
                }

            }
            // DeviceLanguage and PreferredLanguage both get the same passed value, in the
            // namespace registered under XML_SCHEMA_DD.
            xmlWriter.writeTag(
                    XML_SCHEMA_DD,
                    XML_TAG__PRODUCTCONFIGDYN__DEVICELANGUAGE, null, "%s", value);

            if (mPreferredLanguage == null)
            {
                if (mIsDebuggable)
                {
                    Log.e(TAG, "makePayload : mPreferredLanguage is NULL");
                }

            }
            xmlWriter.writeTag(
                    XML_SCHEMA_DD,
                    XML_TAG__PRODUCTCONFIGDYN__PREFERREDLANGUAGE, null, "%s", value);

            // End tags close in reverse order of opening, so the document stays well nested.
            xmlWriter.writeEndTag(XML_SCHEMA_PRODUCTCONFIGDYN_PRDCFGDYN,
                    XML_TAG__PRODUCTCONFIGDYN__PRODUCTLANGUAGE);
        }

        xmlWriter.writeEndTag(XML_SCHEMA_PRODUCTCONFIGDYN_PRDCFGDYN2,
                XML_TAG__PRODUCTCONFIGDYN__PRODUCTSETTINGS);

        xmlWriter.writeEndTag(XML_SCHEMA_PRODUCTCONFIGDYN_PRDCFGDYN2,
                XML_TAG__PRODUCTCONFIGDYN__PRODUCTCONFIGDYN);

        // Returns the serialized text of everything written above.
        xmlPayload = xmlWriter.getXMLPayload();

        if (mIsDebuggable)
        {
            Log.d(TAG, "makePayload " + name + " " + value);
        }

        if (mIsDebuggable)
        {
            Log.d(TAG, xmlPayload);
        }

        return xmlPayload;

    }

    //Static calls
    public static void setProductInfo(Device device, int requestID, String name, String value,
            Device.RequestCallback callback)
    {
        // The name and value are not checked here; processRequest validates them when the request
        // runs.
        ProductSetInfo productSetInfo = new ProductSetInfo(name, value);

        // A request is queued only when initialRequestCheck returns true; otherwise nothing is
        // queued by this method.
        if (initialRequestCheck(device, requestID, callback)) {
            // Queued under the dynamic alias with the SET command, so the PUT goes to the dynamic
            // URI.
            device.queueRequest(PRODUCT_CONFIG_RESOURCE_TYPE_DYN, PRODUCT_CONFIG_COMMAND_SET, productSetInfo, requestID, callback);
        }
    }

    /**
     * Queues a product-info GET with no request data; the reply object is a ProductInfo on status
     * 200.
     */
    public static void getProductInfo(Device device, int requestID, Device.RequestCallback callback) {
        if (initialRequestCheck(device, requestID, callback)) {
            device.queueRequest(PRODUCT_CONFIG_RESOURCE_TYPE_DYN, PRODUCT_CONFIG_COMMAND_GET_PRODUCT_INFO, null, requestID, callback);
        }
    }

    /**
     * Queues a capabilities GET under the capabilities alias; the reply object is a ProductCapInfo
     * on status 200.
     */
    public static void getProductCapInfo(Device device, int requestID, Device.RequestCallback callback)
    {
        if (initialRequestCheck(device, requestID, callback)) {
            device.queueRequest(PRODUCT_CONFIG_RESOURCE_TYPE_CAP, PRODUCT_CONFIG_COMMAND_GET_PRODUCT_CAP_INFO, null, requestID, callback);
        }
    }
}
