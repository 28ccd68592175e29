package com.hp.sdd.nerdcomm.devcom2;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Locale;

import org.xml.sax.Attributes;

/**
 * Provides access to device's consumables supply information, and device's consumable replace action information.
 */
public final class ConsumablesConfig extends LEDMBase {

    private final static String TAG = "ConsumablesConfig"; //$NON-NLS-1$

    public final static String CONSUMABLES_CONFIG_RESOURCE_TYPE_CAP = "ledm:hpLedmConsumableConfigCap"; //$NON-NLS-1$
    public final static String CONSUMABLES_CONFIG_RESOURCE_TYPE_DYN = "ledm:hpLedmConsumableConfigDyn"; //$NON-NLS-1$

    private static final String CONSUMABLES_CONFIG_CONTENT_TYPE = "text/xml"; //$NON-NLS-1$

    private static final String XML_SCHEMA__CCDYN = "ccdyn,http://www.hp.com/schemas/imaging/con/ledm/consumableconfigdyn/*,";
    private static final String XML_SCHEMA__DD = "dd,http://www.hp.com/schemas/imaging/con/dictionaries/*,1.0";

    private static final String XML_TAG__AD__ALERT_DETAILS_MARKER_COLOR = "AlertDetailsMarkerColor";
    private static final String XML_TAG__AD__ALERT_DETAILS_CONSUMABLE_TYPE_ENUM = "AlertDetailsConsumableTypeEnum";
    private static final String XML_TAG__AD__ALERT_DETAILS_MARKER_LOCATION = "AlertDetailsMarkerLocation";
    private static final String XML_TAG__AD__ALERT_DETAILS_USER_ACTION = "AlertDetailsUserAction";
    private static final String COLOR_PHOTO = "Photo";
    private static final String COLOR_GLOSSY_ENHANCER = "Glossy Enhancer";
    private static final String COLOR_GLOSSY_ENHANCER_NO_SPACE = "Glossyenhancer";
    private static final String COLOR_LIGHT = "Light";
    private static final String COLOR_DARK = "Dark";
    private static final String COLOR_MATTE = "Matte";
    private static final String COLOR_BLUE = "Blue";
    private static final String COLOR_BLACK = "Black";
    private static final String COLOR_CYAN = "Cyan";
    private static final String COLOR_MAGENTA = "Magenta";
    private static final String COLOR_YELLOW = "Yellow";
    private static final String COLOR_RED = "Red";
    private static final String COLOR_SILVER = "Silver";
    private static final String COLOR_GREY = "Grey";
    private static final String COLOR_VIOLET = "Violet";
    private static final String COLOR_ORANGE = "Orange";
    private static final String COLOR_GREEN = "Green";
    private static final String COLOR_SAPPHIRE = "Sapphire";
    private static final String COLOR_UNKNOWN = "unknown";

    private static final String XML_TAG__CCDYN__CONSUMABLE_CONFIG_DYN = "ConsumableConfigDyn";
    private static final String XML_TAG__CCDYN__CONSUMABLE_INFO = "ConsumableInfo";
    private static final String XML_TAG__DD__CAPACITY = "Capacity";
    private static final String XML_TAG__DD__MAX_CAPACITY = "MaxCapacity";
    private static final String XML_TAG__DD__UNIT = "Unit";
    private static final String XML_TAG__DD__CONSUMABLE_LABEL_CODE = "ConsumableLabelCode";
    private static final String XML_TAG__DD__CONSUMABLE_PERCENTAGE_LEVEL_REMAINING = "ConsumablePercentageLevelRemaining";
    private static final String XML_TAG__CCDYN__CONSUMABLE_PERSISTENT_STATE = "ConsumablePersistentState";
    private static final String XML_TAG__DD2__CONSUMABLE_ID = "ConsumableID";
    private static final String XML_TAG__CCDYN__CONSUMABLE_UNIQUE_ID = "ConsumableUniqueID";
    private static final String XML_TAG__DD__CONSUMABLE_STATE = "ConsumableState";
    private static final String XML_TAG__DD__CONSUMABLE_LIFE_STATE = "ConsumableLifeState";
    private static final String XML_TAG__DD__INSTALLATION = "Installation";
    private static final String XML_TAG__DD__EXPIRATION_DATE = "ExpirationDate";
    private static final String XML_TAG__DD__CONSUMABLE_TYPE_ENUM = "ConsumableTypeEnum";
    private static final String XML_TAG__DD__DATE = "Date";
    private static final String XML_TAG__DD__PRODUCT_NUMBER = "ProductNumber";
    private static final String XML_TAG__DD__SERIAL_NUMBER = "SerialNumber";
    private static final String XML_TAG__DD__MEASURED_QUANTITY_STATE = "MeasuredQuantityState";
    private static final String XML_TAG__DD__SUPPORTED_ACTIONS = "SupportedActions";
    private static final String XML_TAG__DD__CONSUMABLE_STATE_ACTION = "ConsumableStateAction";
    private static final String XML_TAG__DD__DEFAULT_ACTION = "DefaultAction";
    private static final String XML_TAG__DD__CONSUMABLE_STATE_AVAILABLE_ACTIONS = "ConsumableStateAvailableActions";
    private static final String XML_TAG__DD__SELECTED_ACTION = "SelectedAction";
    private static final String XML_TAG__DD__CONSUMABLE_STATION = "ConsumableStation";
  private static final String XML_TAG__CCDYN__SUPPORTED_CONSUMABLES = "SupportedConsumables";
  private static final String XML_TAG__CCDYN__SUPPORTED_CONSUMABLE = "SupportedConsumable";
    private static final String XML_TAG__DD__BRAND = "Brand";
    private static final String XML_TAG__DD__CONSUMABLE_SELECTIBILITY_NUMBER = "ConsumableSelectibilityNumber";

    /**
     * Colors that a consumable may be reported as.
     */
    public enum Color {
        BLACK,
        PHOTO_BLACK,
        CYAN,
        MAGENTA,
        YELLOW,
        TRICOLOR,
        OTHER
    }

    private String mConsumablesConfigDynURI = "";
    private String mConsumablesConfigCapURI = "";
    private RestXMLTagHandler mConsumablesTagHandler;

    ConsumablesConfig() {
        super();
    }

    // ---------------------------------------------------------------
    // start abstract methods from LEDMBase
    // ---------------------------------------------------------------

    @Override
    String[] getEventNotifiers() {
        return new String[]{"AlertTableChanged"}; //$NON-NLS-1$
    }

    @Override
    String[] getSupportedResources() {
        return new String[]{CONSUMABLES_CONFIG_RESOURCE_TYPE_CAP, CONSUMABLES_CONFIG_RESOURCE_TYPE_DYN};
    }

    /**
     * getConsumablesInfo queues this command value and processRequest dispatches on it, so both
     * must use the same value.
     */
    private static final int CONSUMABLES_CONFIG_GET_CONSUMABLES_INFO = 0;

    @Override
    int init(Device deviceContext) {
        int rc = super.init(deviceContext);
        if (rc == 0) {

            // Handlers are registered only when the base init returned 0. Structure tags get the
            // start handler, plus the end handler when they must be attached to a parent. Leaf
            // tags get only the end handler, which reads their text. ConsumableConfigDyn and
            // SupportedConsumables have no end handler, because their data is read from the tag
            // handler after the parse.
            mConsumablesTagHandler = new RestXMLTagHandler();
            mConsumablesTagHandler.setXMLHandler(XML_TAG__CCDYN__CONSUMABLE_CONFIG_DYN, consumables__subfield__start, null);
            mConsumablesTagHandler.setXMLHandler(XML_TAG__CCDYN__CONSUMABLE_INFO, consumables__subfield__start, consumables__subfield__end);
            mConsumablesTagHandler.setXMLHandler(XML_TAG__DD__CAPACITY, consumables__subfield__start, consumables__subfield__end);
            mConsumablesTagHandler.setXMLHandler(XML_TAG__DD__MAX_CAPACITY, null, consumables__subfield__end);
            mConsumablesTagHandler.setXMLHandler(XML_TAG__DD__UNIT, null, consumables__subfield__end);
            mConsumablesTagHandler.setXMLHandler(XML_TAG__DD__CONSUMABLE_LABEL_CODE, null, consumables__subfield__end);
            mConsumablesTagHandler.setXMLHandler(XML_TAG__DD__CONSUMABLE_TYPE_ENUM, null, consumables__subfield__end);
            mConsumablesTagHandler.setXMLHandler(XML_TAG__DD__DATE, null, consumables__subfield__end);
            mConsumablesTagHandler.setXMLHandler(XML_TAG__DD__EXPIRATION_DATE, null, consumables__subfield__end);
            mConsumablesTagHandler.setXMLHandler(XML_TAG__DD__CONSUMABLE_PERCENTAGE_LEVEL_REMAINING, null, consumables__subfield__end);
            mConsumablesTagHandler.setXMLHandler(XML_TAG__DD__CONSUMABLE_LIFE_STATE, consumables__subfield__start, consumables__subfield__end);
            mConsumablesTagHandler.setXMLHandler(XML_TAG__DD__CONSUMABLE_STATE_AVAILABLE_ACTIONS, consumables__subfield__start, consumables__subfield__end);
            mConsumablesTagHandler.setXMLHandler(XML_TAG__DD__CONSUMABLE_STATE, null, consumables__subfield__end);
            mConsumablesTagHandler.setXMLHandler(XML_TAG__DD__SUPPORTED_ACTIONS, consumables__subfield__start, null);
            mConsumablesTagHandler.setXMLHandler(XML_TAG__DD__CONSUMABLE_STATE_ACTION, null, consumables__subfield__end);
            mConsumablesTagHandler.setXMLHandler(XML_TAG__DD__DEFAULT_ACTION, null, consumables__subfield__end);
            mConsumablesTagHandler.setXMLHandler(XML_TAG__DD__MEASURED_QUANTITY_STATE, null, consumables__subfield__end);
            mConsumablesTagHandler.setXMLHandler(XML_TAG__CCDYN__SUPPORTED_CONSUMABLE, consumables__subfield__start, consumables__subfield__end);
            mConsumablesTagHandler.setXMLHandler(XML_TAG__CCDYN__SUPPORTED_CONSUMABLES, consumables__subfield__start, null);
            mConsumablesTagHandler.setXMLHandler(XML_TAG__DD__BRAND, null, consumables__subfield__end);
            mConsumablesTagHandler.setXMLHandler(XML_TAG__DD__CONSUMABLE_SELECTIBILITY_NUMBER, null, consumables__subfield__end);
            mConsumablesTagHandler.setXMLHandler(XML_TAG__DD__CONSUMABLE_STATION, null, consumables__subfield__end);
            mConsumablesTagHandler.setXMLHandler(XML_TAG__DD__PRODUCT_NUMBER, null, consumables__subfield__end);
            mConsumablesTagHandler.setXMLHandler(XML_TAG__DD__SERIAL_NUMBER, null, consumables__subfield__end);
            mConsumablesTagHandler.setXMLHandler(XML_TAG__DD2__CONSUMABLE_ID, null, consumables__subfield__end);
            mConsumablesTagHandler.setXMLHandler(XML_TAG__CCDYN__CONSUMABLE_UNIQUE_ID, null, consumables__subfield__end);
        }
        return rc;
    }

    @Override
    void notifyEvent(String eventName) {
    }

    @Override
    int processResource(String resourceName, String resourceURI, ManifestParser manifest, Bundle privateData) {
        // Unknown resource names and empty URIs both return LEDM_HANDLER_PROCESS_RESULT__FAILED. The
        // URI is stored even when empty, so a later empty value replaces an earlier one.
        int rc = Device.LEDM_HANDLER_PROCESS_RESULT__FAILED;
        if (CONSUMABLES_CONFIG_RESOURCE_TYPE_CAP.equals(resourceName)) {
            mConsumablesConfigCapURI = resourceURI;
            rc = !TextUtils.isEmpty(mConsumablesConfigCapURI) ? 0 : Device.LEDM_HANDLER_PROCESS_RESULT__FAILED;
        } else if (CONSUMABLES_CONFIG_RESOURCE_TYPE_DYN.equals(resourceName)) {
            mConsumablesConfigDynURI = resourceURI;
            rc = !TextUtils.isEmpty(mConsumablesConfigDynURI) ? 0 : Device.LEDM_HANDLER_PROCESS_RESULT__FAILED;
        }
        return rc;
    }

    @Override
    void debug() {
        if (mIsDebuggable) {
            deviceContext.log(Log.DEBUG, TAG,
                    String.format("\tConsumables Config Cap URI: %s" + "\tConsumables Config Dyn URI: %s", mConsumablesConfigCapURI, //$NON-NLS-1$
                            mConsumablesConfigDynURI));
        }
    }

    /**
     * Returns data pertaining to the current device's consumables. If this query fails, the data will be null and
     * the response code will be something other than 0.
     *
     * See {@link #getConsumablesInfo (Device, int, com.hp.sdd.nerdcomm.devcom2.Device.RequestCallback)} for more
     * information.
     */
    final class ConsumableInfo {

        /**
         * Filled in by the end handler. A field stays at its default unless its tag appeared
         * inside this ConsumableInfo.
         */
        Capacity capacity = null;
        LifeState lifeState = null;
        String label = null;
        String type = null;

      /**
       * The date the consumable was installed.
       */
        String installationDate;

      /**
       * The expiration date of the consumable.
       */
        String warrantyDate;
        Integer percentLevelRemaining = -1;
        String selectibilityNumber = null;
        String consumableStation = null;
        String productNumber = null;
        String serialNumber = null;
        String consumableID = null;
        StateActions stateActions = null;

      /**
       * Contains those consumable for which this consumable may be exchanged (e.g. an "intro" supply and the "standard" supply)
       */
        ArrayList<String> supportedConsumables = new ArrayList<String>();

        private ConsumableInfo() {
        }
    }

    /**
     * Contains the list of consumable info for all the consumables on a device, as well as
     * a String containing the un-formatted XML payload that was returned for the list.
     *
     */
    private static class ConsumableList extends ArrayList<ConsumableInfo> {
        /**
         * Set only by processRequest after a 200 response. Lists built elsewhere, such as the
         * match list in acknowledgeAlerts, keep it null.
         */
        private String rawXML;
    }

    final class LifeState {
        String state = null;
        String measuredQuantityState = null;
        String brand = null;

        private LifeState() {
        }
    }

    final class StateActions {
        String state = null;
        String defaultAction = null;
        ArrayList<String> supportedActions = null;

        private StateActions() {
        }
    }

    final class Capacity {
        String maxCapacity = null;
        String units = null;

        private Capacity() {
        }
    }

    final class SupportedConsumable {

        String label;

        ArrayList<String> selectibilityNumber = new ArrayList<String>();

        private SupportedConsumable() {
            label = "";
        }

        /**
         * Seeds the list with the info's own number, which may be null, and copies the info's
         * label.
         */
        private SupportedConsumable(ConsumableInfo info) {
            selectibilityNumber.add(info.selectibilityNumber);
            label = info.label;
        }
    }


    /**
     * Start handler. It creates the container object for a structure tag and stores it under that
     * tag name, replacing anything stored before. Leaf values are filled in later by the end
     * handler.
     */
    private RestXMLTagHandler.XMLStartTagHandler consumables__subfield__start = new RestXMLTagHandler.XMLStartTagHandler() {

        @SuppressWarnings("unchecked")
        @Override
        public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack stack, String name, String tag, Attributes att) {

          if (XML_TAG__CCDYN__CONSUMABLE_CONFIG_DYN.equals(tag)) {
                handler.setTagData(XML_TAG__CCDYN__CONSUMABLE_CONFIG_DYN, new ConsumableList());
            } else if (XML_TAG__CCDYN__CONSUMABLE_INFO.equals(tag)) {
                handler.setTagData(XML_TAG__CCDYN__CONSUMABLE_INFO, new ConsumableInfo());
            } else if (XML_TAG__DD__CAPACITY.equals(tag)) {
                handler.setTagData(XML_TAG__DD__CAPACITY, new Capacity());
          } else if (XML_TAG__CCDYN__SUPPORTED_CONSUMABLES.equals(tag)) {
            handler.setTagData(XML_TAG__CCDYN__SUPPORTED_CONSUMABLES, new HashMap<String, SupportedConsumable>());
          } else if (XML_TAG__CCDYN__SUPPORTED_CONSUMABLE.equals(tag)) {
            handler.setTagData(XML_TAG__CCDYN__SUPPORTED_CONSUMABLE, new SupportedConsumable());

            } else if (XML_TAG__DD__CONSUMABLE_LIFE_STATE.equals(tag)) {
                handler.setTagData(XML_TAG__DD__CONSUMABLE_LIFE_STATE, new LifeState());
            } else if (XML_TAG__DD__CONSUMABLE_STATE_AVAILABLE_ACTIONS.equals(tag)) {
                handler.setTagData(XML_TAG__DD__CONSUMABLE_STATE_AVAILABLE_ACTIONS, new StateActions());
            } else if (XML_TAG__DD__SUPPORTED_ACTIONS.equals(tag)) {
                // The action list is created only while an available-actions block is open; a
                // SupportedActions tag elsewhere is ignored. A second SupportedActions in the same
                // block starts a fresh list, dropping earlier actions.
                StateActions actions = (StateActions) handler.getTagData(XML_TAG__DD__CONSUMABLE_STATE_AVAILABLE_ACTIONS);
                if (actions != null) {
                    actions.supportedActions = new ArrayList<String>();
                }
            }
        }
    };

    /**
     * End handler. It copies leaf text into the innermost open container. On a container's own
     * closing tag, it attaches the container to its parent and clears its slot. A leaf arriving
     * after its container has closed therefore finds a null slot and is dropped.
     */
    private RestXMLTagHandler.XMLEndTagHandler consumables__subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {

        @SuppressWarnings("unchecked")
        @Override
        public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack stack, String name, String tag, String cdata) {

          if (XML_TAG__CCDYN__CONSUMABLE_INFO.equals(tag)) {
                // A ConsumableInfo outside a ConsumableConfigDyn block has no list to join and is
                // discarded.
                ConsumableList consumableList = (ConsumableList) handler.getTagData(XML_TAG__CCDYN__CONSUMABLE_CONFIG_DYN);
                ConsumableInfo info = (ConsumableInfo) handler.getTagData(XML_TAG__CCDYN__CONSUMABLE_INFO);
                if ((info != null) && (consumableList != null)) {
                    consumableList.add(info);
                }
                handler.setTagData(XML_TAG__CCDYN__CONSUMABLE_INFO, null);
            } else if (XML_TAG__DD__CAPACITY.equals(tag)) {
                ConsumableInfo info = (ConsumableInfo) handler.getTagData(XML_TAG__CCDYN__CONSUMABLE_INFO);
                if (info != null) {
                    // The assignment overwrites, so with several Capacity blocks in one
                    // ConsumableInfo the last one wins.
                    info.capacity = (Capacity) handler.getTagData(XML_TAG__DD__CAPACITY);
                }
                handler.setTagData(XML_TAG__DD__CAPACITY, null);
            } else if (XML_TAG__DD__MAX_CAPACITY.equals(tag)) {
                Capacity capacity = (Capacity) handler.getTagData(XML_TAG__DD__CAPACITY);
                if (capacity != null) {
                    capacity.maxCapacity = cdata;
                }
            } else if (XML_TAG__DD__UNIT.equals(tag)) {
                Capacity capacity = (Capacity) handler.getTagData(XML_TAG__DD__CAPACITY);
                if (capacity != null) {
                    capacity.units = cdata;
                }
          } else if (XML_TAG__DD__CONSUMABLE_LABEL_CODE.equals(tag)) {
            if (stack.isTagInStack(null, XML_TAG__CCDYN__CONSUMABLE_INFO)) {
              if (!stack.isTagInStack(null, XML_TAG__CCDYN__CONSUMABLE_PERSISTENT_STATE)) { // ignore the label inside the persistent state
                ConsumableInfo info = (ConsumableInfo) handler.getTagData(XML_TAG__CCDYN__CONSUMABLE_INFO);
                if (info != null) {
                  info.label = cdata;
                }
                }
            } else if (stack.isTagInStack(null, XML_TAG__CCDYN__SUPPORTED_CONSUMABLE)) {
              SupportedConsumable consumable = (SupportedConsumable) handler.getTagData(XML_TAG__CCDYN__SUPPORTED_CONSUMABLE);
              if (consumable != null) {
                consumable.label = cdata;
              }
            }
          } else if (XML_TAG__DD__CONSUMABLE_SELECTIBILITY_NUMBER.equals(tag)) {
            // Inside a ConsumableInfo the number is overwritten, last value wins, and may be
            // empty. Inside a SupportedConsumable each non-empty number is appended.
            if (stack.isTagInStack(null, XML_TAG__CCDYN__CONSUMABLE_INFO)) {
              ConsumableInfo info = (ConsumableInfo) handler.getTagData(XML_TAG__CCDYN__CONSUMABLE_INFO);
              if (info != null) {
                info.selectibilityNumber = cdata;
              }
            } else if (stack.isTagInStack(null, XML_TAG__CCDYN__SUPPORTED_CONSUMABLE)) {
              SupportedConsumable consumable = (SupportedConsumable) handler.getTagData(XML_TAG__CCDYN__SUPPORTED_CONSUMABLE);
              if (consumable != null) {
                if (!TextUtils.isEmpty(cdata)) {
                  consumable.selectibilityNumber.add(cdata);
                }
              }
              }
            } else if (XML_TAG__DD__CONSUMABLE_TYPE_ENUM.equals(tag)) {
                ConsumableInfo info = (ConsumableInfo) handler.getTagData(XML_TAG__CCDYN__CONSUMABLE_INFO);
                if (info != null) {
                    info.type = cdata;
                }
            } else if (XML_TAG__DD__DATE.equals(tag)) {
                // Only a Date nested in Installation is kept; other Date tags are ignored.
                if (stack.isTagInStack(null, XML_TAG__DD__INSTALLATION)) {
                    ConsumableInfo info = (ConsumableInfo) handler.getTagData(XML_TAG__CCDYN__CONSUMABLE_INFO);
                    if (info != null) {
                        info.installationDate = cdata;
                    }
                }
            } else if (XML_TAG__DD__EXPIRATION_DATE.equals(tag)) {
                ConsumableInfo info = (ConsumableInfo) handler.getTagData(XML_TAG__CCDYN__CONSUMABLE_INFO);
                if (info != null) {
                    info.warrantyDate = cdata;
                }
          } else if (XML_TAG__CCDYN__SUPPORTED_CONSUMABLE.equals(tag)) {
            HashMap<String, SupportedConsumable> supportedConsumables = (HashMap<String, SupportedConsumable>) handler.getTagData(XML_TAG__CCDYN__SUPPORTED_CONSUMABLES);
            SupportedConsumable consumable = (SupportedConsumable) handler.getTagData(XML_TAG__CCDYN__SUPPORTED_CONSUMABLE);
            if ((supportedConsumables != null) && (consumable != null)) {
              // The key is the label code, "" when the block had none. A later block with the same
              // label replaces the earlier one.
              supportedConsumables.put(consumable.label, consumable);
            }
            handler.setTagData(XML_TAG__CCDYN__SUPPORTED_CONSUMABLE, null);
            } else if (XML_TAG__DD__CONSUMABLE_PERCENTAGE_LEVEL_REMAINING.equals(tag)) {
                ConsumableInfo info = (ConsumableInfo) handler.getTagData(XML_TAG__CCDYN__CONSUMABLE_INFO);
                if (info != null) {
                    try {
                        // Missing or non-integer text throws NumberFormatException and leaves the
                        // previous value, -1 by default. Values are not clamped to 0..100.
                        info.percentLevelRemaining = Integer.valueOf(cdata);
                    } catch (NumberFormatException ignored) {
                    }
                }
            } else if (XML_TAG__DD__CONSUMABLE_LIFE_STATE.equals(tag)) {
                ConsumableInfo info = (ConsumableInfo) handler.getTagData(XML_TAG__CCDYN__CONSUMABLE_INFO);
                if (info != null) {
                    info.lifeState = (LifeState) handler.getTagData(XML_TAG__DD__CONSUMABLE_LIFE_STATE);
                }
                handler.setTagData(XML_TAG__DD__CONSUMABLE_LIFE_STATE, null);
            } else if (XML_TAG__DD__CONSUMABLE_STATE.equals(tag)) {
                // The available-actions block is checked first, so a ConsumableState nested in
                // both goes to the actions. Outside both it is ignored.
                if (stack.isTagInStack(null, XML_TAG__DD__CONSUMABLE_STATE_AVAILABLE_ACTIONS)) {
                    StateActions actions = (StateActions) handler.getTagData(XML_TAG__DD__CONSUMABLE_STATE_AVAILABLE_ACTIONS);
                    if (actions != null) {
                        actions.state = cdata;
                    }
                } else if (stack.isTagInStack(null, XML_TAG__DD__CONSUMABLE_LIFE_STATE)) {
                    LifeState lifeState = (LifeState) handler.getTagData(XML_TAG__DD__CONSUMABLE_LIFE_STATE);
                    if (lifeState != null) {
                        lifeState.state = cdata;
                    }
                }
            } else if (XML_TAG__DD__CONSUMABLE_STATE_AVAILABLE_ACTIONS.equals(tag)) {
                ConsumableInfo info = (ConsumableInfo) handler.getTagData(XML_TAG__CCDYN__CONSUMABLE_INFO);
                if (info != null) {
                    info.stateActions = (StateActions) handler.getTagData(XML_TAG__DD__CONSUMABLE_STATE_AVAILABLE_ACTIONS);
                }
                handler.setTagData(XML_TAG__DD__CONSUMABLE_STATE_AVAILABLE_ACTIONS, null);
            } else if (XML_TAG__DD__CONSUMABLE_STATE_ACTION.equals(tag)) {
                StateActions actions = (StateActions) handler.getTagData(XML_TAG__DD__CONSUMABLE_STATE_AVAILABLE_ACTIONS);
                // Empty action names are skipped. Actions seen before SupportedActions opens are
                // dropped, because the list is still null.
                if ((actions != null) && (actions.supportedActions != null) && (!TextUtils.isEmpty(cdata))) {
                    actions.supportedActions.add(cdata);
                }
            } else if (XML_TAG__DD__DEFAULT_ACTION.equals(tag)) {
                StateActions actions = (StateActions) handler.getTagData(XML_TAG__DD__CONSUMABLE_STATE_AVAILABLE_ACTIONS);
                if (actions != null) {
                    actions.defaultAction = cdata;
                }
            } else if (XML_TAG__DD__MEASURED_QUANTITY_STATE.equals(tag)) {
                LifeState lifeState = (LifeState) handler.getTagData(XML_TAG__DD__CONSUMABLE_LIFE_STATE);
                if (lifeState != null) {
                    lifeState.measuredQuantityState = cdata;
                }
            } else if (XML_TAG__DD__BRAND.equals(tag)) {
                // brand is only taken from within CONSUMABLE_LIFE_STATE
                if (stack.isTagInStack(null, XML_TAG__DD__CONSUMABLE_LIFE_STATE)) {
                    LifeState lifeState = (LifeState) handler.getTagData(XML_TAG__DD__CONSUMABLE_LIFE_STATE);
                    if (lifeState != null) {
                        lifeState.brand = cdata;
                    }
                }
            } else if (XML_TAG__DD__CONSUMABLE_STATION.equals(tag)) {
                ConsumableInfo info = (ConsumableInfo) handler.getTagData(XML_TAG__CCDYN__CONSUMABLE_INFO);
                if (info != null) {
                    info.consumableStation = cdata;
                }
            } else if (XML_TAG__DD__PRODUCT_NUMBER.equals(tag)) {
                ConsumableInfo info = (ConsumableInfo) handler.getTagData(XML_TAG__CCDYN__CONSUMABLE_INFO);
                if (info != null) {
                    info.productNumber = cdata;
                }
            } else if (XML_TAG__DD__SERIAL_NUMBER.equals(tag)) {
                ConsumableInfo info = (ConsumableInfo) handler.getTagData(XML_TAG__CCDYN__CONSUMABLE_INFO);
                if (info != null) {
                    info.serialNumber = cdata;
                }
          } else if (XML_TAG__DD2__CONSUMABLE_ID.equals(tag) || XML_TAG__CCDYN__CONSUMABLE_UNIQUE_ID.equals(tag)) {
                // ConsumableID and ConsumableUniqueID write the same field, so whichever closes
                // later wins.
                ConsumableInfo info = (ConsumableInfo) handler.getTagData(XML_TAG__CCDYN__CONSUMABLE_INFO);
			if (info != null) {
				info.consumableID = cdata;
			}
			}
        }
    };

    /**
     * If this object is of type {@link ConsumablesConfig.ConsumableList}, then return the rawXML
     * saved along with the list.
     *
     * @return the raw XML that was returned in response to this consumable information request or <code>null</code>
     */
    public static String getRawXML(final Object consumableInfo) {
        ConsumableList consumableData;
        String rawXML = null;
        try {
            consumableData = ConsumableList.class.cast(consumableInfo);
            if (consumableData != null) {
                rawXML = consumableData.rawXML;
            }
        } catch (ClassCastException cce) {
            // not the expected object class... just return null.
        }
        return rawXML;
    }

    /**
     * If this object is of type {@link ConsumablesConfig.ConsumableInfo}, then return the consumableID
     * for this consumable. A consumableID can be used to properly associate a consumable with
     * alert information returned by the StatusAlertInfo call.
     *
     * Note: a particular consumableID value may or may not be returned by a device with a particular firmware version,
     * depending on the consumable type.
     *
     * @param info  Must be of type ConsumableInfo.
     *
     * @return the consumableID for this consumable, or an empty string if the consumableID is not present or the
     *         object is not of the proper type.
     */
    public static String getConsumableID(final Object info) {
        ConsumableInfo consumableInfo;
        String consumableID = null;
        try {
            consumableInfo = ConsumableInfo.class.cast(info);
            if (consumableInfo != null) {
                consumableID = consumableInfo.consumableID;

            }
        } catch (ClassCastException cce) {
            // not the expected object class... fall through to the empty string.
        }
        if (consumableID == null) {
            consumableID = "";  // If this info does not have the consumableID then return an empty string.
        }
        return consumableID;
    }

    /**
     * If this object is of type {@link ConsumablesConfig.ConsumableInfo}, then return the consumableLabelCode for this
     * consumable.
     *
     * Note: a particular consumableLabelCode value may or may not be returned by a device with a particular
     * firmware version, depending on the consumable type.
     *
     * @param info  Must be of type ConsumableInfo.
     *
     * @return the consumableLabelCode for this consumable, or null if the consumableLabelCode is not present or
     *         ClassCastException
     */
    public static String getConsumableLabelCode(final Object info) {
        ConsumableInfo consumableInfo;
        String label = null;
        try {
            consumableInfo = ConsumableInfo.class.cast(info);
            if (consumableInfo != null) {
                label = consumableInfo.label;

            }
        } catch (ClassCastException cce) {
            // not the expected object class... just return null.
        }
        return label;
    }

    /**
     * Returns a string containing the brand associated with this consumable info. This will return an empty string if
     * the brand is not known or if the provided objected was not ConsumableInfo type.
     *
     * @param info  Must be of type ConsumableInfo.
     */

    public static String getBrand(final Object info) {
        ConsumableInfo consumableInfo;
        String brand = null;
        try {
            consumableInfo = ConsumableInfo.class.cast(info);
            if ((consumableInfo != null) && (consumableInfo.lifeState != null)) {
                brand = consumableInfo.lifeState.brand;
            }
        } catch (ClassCastException cce) {
            // ignore
        }
        if (brand == null) {
            brand = "";
        }
        return brand;
    }

    /**
     * Returns the measuredQuantityState associated with this consumable Information. This may return an
     * empty string if this tag is not provided or if the provides objected was not of ConsumableInfo type.
     *
     * @param info Must be of type ConsumableInfo.
     */
    public static String getLifeStateMeasuredQuantityState(Object info) {
        ConsumableInfo consumableInfo;
        String measuredQuantityState = null;
        try {
            consumableInfo = ConsumableInfo.class.cast(info);
            if ((consumableInfo != null) && (consumableInfo.lifeState != null)) {
                measuredQuantityState = consumableInfo.lifeState.measuredQuantityState;
            }
        } catch (ClassCastException cce) {
            // ignore
        }
        if (measuredQuantityState == null) {
            measuredQuantityState = "";
        }
        return measuredQuantityState;
    }

    /**
     * Returns the selectibility numbers of the consumables supported in place of this consumable. This returns
     * null if the provided object was not of ConsumableInfo type.
     *
     * @param info Must be of type ConsumableInfo.
     */
    public static ArrayList<String> getSupportedConsumables(Object info) {
        // Returns the info's own list, so changes made by the caller are seen through that info.
        // For a ConsumableInfo it is never null, since the field starts as an empty list. It holds
        // numbers only after processRequest has merged them.
        ConsumableInfo consumableInfo;
        ArrayList<String> supportedConsumables = null;
        try {
            consumableInfo = ConsumableInfo.class.cast(info);
            if (consumableInfo != null) {
                supportedConsumables = consumableInfo.supportedConsumables;
            }
        } catch (ClassCastException cce) {
            // ignore
        }
        return supportedConsumables;
    }

    /**
     * Returns a string containing the selectibilityNumber for consumable Information. This will
     * return an
     * empty string if this tag is not provided or if the provides objected was not of ConsumableInfo type.
     *
     * @param info Must be of type ConsumableInfo.
     */
    public static String getSelectibilityNumber(Object info) {
        ConsumableInfo consumableInfo;
        String selectibilityNumber = null;
        try {
            consumableInfo = ConsumableInfo.class.cast(info);
            if (consumableInfo != null) {
                selectibilityNumber = consumableInfo.selectibilityNumber;
            }
        } catch (ClassCastException cce) {
            // ignore
        }
        if (selectibilityNumber == null) {
            selectibilityNumber = "";
        }
        return selectibilityNumber;
    }

    /**
     * Returns a string containing the serial number for this consumable info. This
     * will return an empty string if the serial number is not known or if the
     * provided objected was not ConsumableInfo type.
     *
     * @param info  Must be of type ConsumableInfo.
     */

    public static String getSerialNumber(Object info) {
        ConsumableInfo consumableInfo;
        String serialNumber = null;
        try {
            consumableInfo = ConsumableInfo.class.cast(info);
            if (consumableInfo != null) {
                serialNumber = consumableInfo.serialNumber;
            }
        } catch (ClassCastException cce) {
            // ignore
        }
        if (serialNumber == null) {
            serialNumber = "";
        }
        return serialNumber;
    }

    /**
     * Returns a string containing the product number for this consumable info. This
     * will return an empty string if the product number is not known or if the
     * provided objected was not ConsumableInfo type.
     *
     * @param info  Must be of type ConsumableInfo.
     */

    public static String getProductNumber(Object info) {
        ConsumableInfo consumableInfo;
        String productNumber = null;
        try {
            consumableInfo = ConsumableInfo.class.cast(info);
            if (consumableInfo != null) {
                productNumber = consumableInfo.productNumber;
            }
        } catch (ClassCastException cce) {
            // ignore
        }
        if (productNumber == null) {
            productNumber = "";
        }
        return productNumber;
    }

    /**
     * Returns true if the consumable type is ink; otherwise returns false.
     *
     * @see #getConsumablesInfo(Device, int, Device.RequestCallback)
     *
     * @param info must be of type {@link ConsumablesConfig.ConsumableInfo}
     *
     * @return <code>true</code> if the consumable type is ink; <code>false</code> if not or not of the proper type
     */
    public static boolean isInk(final Object info) {
        ConsumableInfo consumableInfo;
        String type = null;

        try {
            consumableInfo = ConsumableInfo.class.cast(info);
            if (consumableInfo != null) {
                type = consumableInfo.type;
            }
        } catch (ClassCastException cce) {
            // ignore
        }
        // Exact, case-sensitive comparison with the listed type strings. Any other type, including
        // a null type, gives false.
        return (type != null) && ((type.equals("ink")) || (type.equals("inkCartridge")) || (type.equals("introInkSupply")) || (type.equals("intoInkCartridge")));
    }

    /**
     * Returns true if the consumable type is toner; otherwise returns false.
     *
     * @see #getConsumablesInfo(Device, int, Device.RequestCallback)
     *
     * @param info must be of type {@link ConsumablesConfig.ConsumableInfo}
     *
     * @return <code>true</code> if the consumable type is toner; <code>false</code> if not or not of the proper type
     */
    public static boolean isToner(final Object info) {
        ConsumableInfo consumableInfo;
        String type = null;

        try {
            consumableInfo = ConsumableInfo.class.cast(info);
            if (consumableInfo != null) {
                type = consumableInfo.type;
            }
        } catch (ClassCastException cce) {
            // ignore
        }
        // Exact, case-sensitive comparison. A null type gives false.
        return (type != null) && ((type.equals("toner")) || (type.equals("tonerCartridge")));
    }

    /**
     * Returns true if the consumable type is either ink or toner; otherwise returns false.
     *
     * @param info must be of type {@link ConsumablesConfig.ConsumableInfo}
     *
     * @return <code>true</code> if the consumable type is either ink or toner; <code>false</code> if neither or not of the proper type
     */
    public static boolean isInkOrToner(Object info) {
        return (isInk(info) || isToner(info));
    }

    /**
     * Returns the percentage level remaining for the consumable.
     * <p>
     * The percentage level remaining of ink or toner in the cartridge is obtained when the device populates the field. Otherwise,
     * -1 is returned.
     * <p>
     * <em><strong>Note:</strong> The percentage level may not always be populated and therefore must be verified when consulted.</em>
     *
     * @param info must be of type {@link ConsumablesConfig.ConsumableInfo}
     *
     * @return the percentage level remaining; -1 if not returned.
     */
    public static int getPercentRemaining(Object info) {
        ConsumableInfo consumableInfo;
        int percentRemaining = -1;
        try {
            consumableInfo = ConsumableInfo.class.cast(info);
            // percentLevelRemaining starts at -1 and is replaced only by a parsed integer. -1
            // therefore means the device sent no value or non-numeric text.
            if ((consumableInfo != null) && (consumableInfo.percentLevelRemaining != null)) {
                percentRemaining = consumableInfo.percentLevelRemaining;
            }
        } catch (ClassCastException cce) {
            // ignored
        }
        return percentRemaining;
    }

    /**
     * Returns the {@link ConsumablesConfig.Color} from the {@link ConsumablesConfig.ConsumableInfo}
     * object.
     *
     * @param info must be of type {@link ConsumablesConfig.ConsumableInfo}
     *
     * @return instance of {@link ConsumablesConfig.Color}. Returns null on error or if the label is not recognized.
     */
    public static Color getColor(Object info) {
        Color color = null;
        String label = null;
        ConsumableInfo consumableInfo;

        try {
            consumableInfo = ConsumableInfo.class.cast(info);
            if (consumableInfo != null) {
                label = consumableInfo.label;
            }
        } catch (ClassCastException cce) {
            // ignore
        }

        // Only these six exact, case-sensitive label codes map to a Color. Any other label,
        // including derived codes such as "lc", gives null, and OTHER is never returned here.
        if (label != null) {
            if (label.equals("Y")) {
                color = Color.YELLOW;
            } else if (label.equals("C")) {
                color = Color.CYAN;
            } else if (label.equals("M")) {
                color = Color.MAGENTA;
            } else if (label.equals("K")) {
                color = Color.BLACK;
            } else if (label.equals("pK")) {
                color = Color.PHOTO_BLACK;
            } else if (label.equals("CMY")) {
                color = Color.TRICOLOR;
            }
        }
        return color;
    }

    /**
     * Returns a string containing the lifeState status for this consumable info. This will
     * return an empty string if the status is not known or if the
     * provided objected was not ConsumableInfo type.
     *
     * @param info  Must be of type ConsumableInfo.
     */

    public static String getLifeStateStatus(Object info) {
        ConsumableInfo consumableInfo;
        String state = null;
        try {
            consumableInfo = ConsumableInfo.class.cast(info);
            if ((consumableInfo != null) && (consumableInfo.lifeState != null)) {
                state = consumableInfo.lifeState.state;
            }
        } catch (ClassCastException cce) {
            // ignore
        }
        if (state == null) {
            state = "";
        }
        return state;
    }

  /**
   * Submits a request to get consumables information. The provided callback will be fired with the response to the
   * request. If the request completed normally, the data is a {@link ConsumablesConfig.ConsumableList} holding
   * the {@link ConsumablesConfig.ConsumableInfo} items and the raw XML payload (see {@link #getRawXML(Object)});
   * otherwise the data is <code>null</code>.
   *
   * The {@link ConsumablesConfig.ConsumableInfo} objects in the list can be passed to the various static query methods
   * of this class to examine the consumables supply information.
   *
   * @param device device to associate with the request
   * @param requestID a client specified request ID
   * @param callback callback to associate with the request
   */
    public static void getConsumablesInfo(Device device, int requestID, Device.RequestCallback callback) {
        // Nothing is queued when initialRequestCheck returns false.
        if (initialRequestCheck(device, requestID, callback)) {
          device.queueRequest(CONSUMABLES_CONFIG_RESOURCE_TYPE_DYN, CONSUMABLES_CONFIG_GET_CONSUMABLES_INFO, null, requestID, callback);
        }
    }

    /**
     * Returns a message as follows:<br>
     * <ul>
     * <li><code>msg.what</code> - the value that was passed into the <code>requestID</code> parameter.</li>
     * <li><code>msg.arg1</code> - 0 if the request completed, 10 if no consumable list was parsed from the response,
     * 9 on any other failure, or REQUEST_RETURN_CODE__WTF if the command is not supported.</li>
     * <li><code>msg.arg2</code> - 0.</li>
     * <li><code>msg.obj</code> - the parsed consumable list, or <code>null</code>.</li>
     * </ul>
     *
     * @param command the command to execute
     * @param message the object specifying the command parameters
     * @param requestID a client specified message ID
     */
    @Override
    Message processRequest(int command, Object message, int requestID) {
        Message msg = null;

      switch (command) {
            case CONSUMABLES_CONFIG_GET_CONSUMABLES_INFO: {
              Device.HttpRequestResponsePair response;
              ConsumableList info = null;
                // 9 remains the result for a missing response or any status other than 200. 10 is
                // used only when a 200 body produced no ConsumableConfigDyn list.
                int rc = 9;

                response = deviceContext.doHttpGet(mConsumablesConfigDynURI, null, CONSUMABLES_CONFIG_GET_CONSUMABLES_INFO);
                if (response.response != null) {
                    switch (response.response.getStatusLine().getStatusCode()) {
                        case 200: {
                            deviceContext.parseXMLResponse(response, mConsumablesTagHandler, 0);
                            // The list exists only if a ConsumableConfigDyn start tag was seen. It
                            // holds every ConsumableInfo closed inside it, in document order.
                            info = (ConsumableList) mConsumablesTagHandler.getTagData(XML_TAG__CCDYN__CONSUMABLE_CONFIG_DYN);
                            if (info != null) {
                                info.rawXML = response.payload;
                            }

                            // fill in Supported Consumable info
                            // 1. get SupportedConsumable list (if present)
                            HashMap<String, SupportedConsumable> supportedConsumables = (HashMap<String, SupportedConsumable>) mConsumablesTagHandler.getTagData(XML_TAG__CCDYN__SUPPORTED_CONSUMABLES);

                            // 2. for each consumable add the supported selectibility numbers, if present
                            if (info != null) {
                              ListIterator<ConsumableInfo> consumableIter = info.listIterator();

                              while (consumableIter.hasNext()) {
                                ConsumableInfo entry = consumableIter.next();

                                // Supported consumables are joined to entries by label code. An
                                // entry with no SupportedConsumable of the same label gets only
                                // its own number.
                                SupportedConsumable consumable = (supportedConsumables == null) ? null : supportedConsumables.get(entry.label);
                                if (consumable != null) {
                                  entry.supportedConsumables.addAll(consumable.selectibilityNumber);
                                }

                                // add the consumable's own selectibility number
                                // unless this is an incompatible item
                                if ((entry.lifeState == null) || (entry.lifeState.state == null) || ((!entry.lifeState.state.toLowerCase(Locale.US).equals("incompatible")) && (!entry.lifeState.state.toLowerCase(Locale.US).equals("incompatibleconsumable")))) {
                                  // Empty numbers are not added, and a number already listed is
                                  // not added twice. For example, supported numbers A, B with own
                                  // number B stay A, B, while own number C gives A, B, C. The life
                                  // state test ignores case, so "Incompatible" also excludes the
                                  // own number.
                                  if (!TextUtils.isEmpty(entry.selectibilityNumber)){
                                    if (!entry.supportedConsumables.contains(entry.selectibilityNumber)) {
                                      entry.supportedConsumables.add(entry.selectibilityNumber);
                                    }
                                  }
                                }
                              }
                            }

                            if (info != null) {
                                rc = 0;
                            } else {
                                rc = 10;
                            }
                        } // end 200

                    } // end resp stat

                    // Clears the parsed objects from the shared tag handler after the list has
                    // been taken, so the next parse starts empty. This runs for any status once a
                    // response exists.
                    mConsumablesTagHandler.cleanupData();

                } // end resp != null

                // msg.what is the request ID, arg1 the result code and obj the list or null.
                msg = Message.obtain(null, requestID, rc, 0, info);
            }
        } // end switch

        if (msg == null) {
            // Reached only for an unknown command, which is reported with REQUEST_RETURN_CODE__WTF as described
            // above.
            msg = Message.obtain(null, requestID, Device.REQUEST_RETURN_CODE__WTF, 0, null);
        }
        return msg;
      }

  /**
   * Finds the consumable an alert refers to. The alert must carry both a user action detail and a
   * marker color, or null is returned. Candidates without available state actions are never
   * returned, and the first candidate in list order that passes wins.
   */
  private ConsumableInfo findConsumableMatch(final ConsumableList consumableInfoList, final ProductStatus.StatusAlertInfo alert) {
    final StringBuilder colorStringBuilder = new StringBuilder();
    if ((consumableInfoList == null) || consumableInfoList.isEmpty() || (alert == null) || (alert.alertDetails == null)) {
      return null;
    }
    ListIterator<ProductStatus.AlertDetails> alertDetailsIterator;
    String markerColor = null, markerLocation = null, consumableTypeEnum = null;
    boolean isUserActionPresent = false;
    alertDetailsIterator = alert.alertDetails.listIterator();
    while (alertDetailsIterator.hasNext()) {
      final ProductStatus.AlertDetails alertDetails = alertDetailsIterator.next();
      if (XML_TAG__AD__ALERT_DETAILS_MARKER_COLOR.equals(alertDetails.tag)) {
        markerColor = alertDetails.data;
      } else if (XML_TAG__AD__ALERT_DETAILS_CONSUMABLE_TYPE_ENUM.equals(alertDetails.tag)) {
        consumableTypeEnum = alertDetails.data;
      } else if (XML_TAG__AD__ALERT_DETAILS_MARKER_LOCATION.equals(alertDetails.tag)) {
        markerLocation = alertDetails.data;
      } else if (XML_TAG__AD__ALERT_DETAILS_USER_ACTION.equals(alertDetails.tag)) {
        isUserActionPresent = true;
      }
    }
    // Without a user action there is nothing to acknowledge, and without a marker color neither
    // the raw comparison nor the derived label code can be made.
    if (!isUserActionPresent || (markerColor == null)) {
      return null;
    }
    int countOfColors = 0;
    boolean isPhoto = false, isLightColor = false, isBlack = false, isDarkColor = false;
    boolean isMatteColor = false, isGreenColor = false, isSapphireColor = false;
    int i = 0;
    final int length = markerColor.length();

    // build the short label code (e.g. "pK", "lc") from the marker color description
    isBlack = isPhoto = isLightColor = isDarkColor = false;
    // Each pass consumes one token of the marker color. A modifier word (Photo, Light, Dark,
    // Matte) sets a flag, and the same pass then tries a color word right after it. So "LightCyan"
    // yields "lc" and "PhotoBlack" yields "pK". Modifier flags are cleared at the end of every
    // pass, so a space or '+' between modifier and color drops the modifier: "Photo Black" yields
    // just "K".
    while (i < length) {
      int singleColorLength = 0;

      // Green and Sapphire replace the usual first-letter code, so their flags are reset before
      // each token to keep them from carrying into the next color.
      isGreenColor = isSapphireColor = false;
      if (Character.isWhitespace(markerColor.charAt(i)) || (markerColor.charAt(i) == '+')) {
        i++;
        continue;
      } else if (COLOR_PHOTO.equals(markerColor.substring(i))) {
        colorStringBuilder.append("KCM"); //$NON-NLS-1$
        i += COLOR_PHOTO.length();
        continue;
      } else if (COLOR_GLOSSY_ENHANCER.equals(markerColor.substring(i)) || COLOR_GLOSSY_ENHANCER_NO_SPACE.equals(markerColor.substring(i))) {
        colorStringBuilder.append("E"); //$NON-NLS-1$
        i += COLOR_GLOSSY_ENHANCER.length();
        continue;
      } else if (COLOR_UNKNOWN.equals(markerColor.substring(i))) {
        colorStringBuilder.append(COLOR_UNKNOWN);
        i += COLOR_UNKNOWN.length();
        continue;
      } else if (COLOR_PHOTO.equals(markerColor.substring(i, Math.min(length, i + COLOR_PHOTO.length())))) {
        isPhoto = true;
        i += COLOR_PHOTO.length();
      } else if (COLOR_LIGHT.equals(markerColor.substring(i, Math.min(length, i + COLOR_LIGHT.length())))) {
        isLightColor = true;
        i += COLOR_LIGHT.length();
      } else if (COLOR_DARK.equals(markerColor.substring(i, Math.min(length, i + COLOR_DARK.length())))) {
        isDarkColor = true;
        i += COLOR_DARK.length();
      } else if (COLOR_MATTE.equals(markerColor.substring(i, Math.min(length, i + COLOR_MATTE.length())))) {
        isMatteColor = true;
        i += COLOR_MATTE.length();
      }
      // Black is tried after any modifier in the same pass. Photo or Light gives "pK", Dark or
      // Matte gives "mK", and a plain Black gives "K" and sets isBlack. isBlack stays set for the
      // rest of the string. Black never adds to countOfColors.
      if (COLOR_BLACK.equals(markerColor.substring(i, Math.min(length, i + COLOR_BLACK.length())))) {
        if (isPhoto || isLightColor) {
          colorStringBuilder.append('p');
        } else if (isDarkColor || isMatteColor) {
          colorStringBuilder.append('m');
        } else {
          isBlack = true;
        }
        colorStringBuilder.append('K');
        i += COLOR_BLACK.length();
      } else if (COLOR_CYAN.equals(markerColor.substring(i, Math.min(length, i + COLOR_CYAN.length())))) {
        singleColorLength = COLOR_CYAN.length();
      } else if (COLOR_MAGENTA.equals(markerColor.substring(i, Math.min(length, i + COLOR_MAGENTA.length())))) {
        singleColorLength = COLOR_MAGENTA.length();
      } else if (COLOR_YELLOW.equals(markerColor.substring(i, Math.min(length, i + COLOR_YELLOW.length())))) {
        singleColorLength = COLOR_YELLOW.length();
      } else if (COLOR_RED.equals(markerColor.substring(i, Math.min(length, i + COLOR_RED.length())))) {
        singleColorLength = COLOR_RED.length();
      } else if (COLOR_BLUE.equals(markerColor.substring(i, Math.min(length, i + COLOR_BLUE.length())))) {
        singleColorLength = COLOR_BLUE.length();
      } else if (COLOR_SILVER.equals(markerColor.substring(i, Math.min(length, i + COLOR_SILVER.length())))) {
        singleColorLength = COLOR_SILVER.length();
      } else if (COLOR_GREY.equals(markerColor.substring(i, Math.min(length, i + COLOR_GREY.length())))) {
        singleColorLength = COLOR_GREY.length();
      } else if (COLOR_VIOLET.equals(markerColor.substring(i, Math.min(length, i + COLOR_VIOLET.length())))) {
        singleColorLength = COLOR_VIOLET.length();
      } else if (COLOR_ORANGE.equals(markerColor.substring(i, Math.min(length, i + COLOR_ORANGE.length())))) {
        singleColorLength = COLOR_ORANGE.length();
      } else if (COLOR_GREEN.equals(markerColor.substring(i, Math.min(length, i + COLOR_GREEN.length())))) {
        isGreenColor = true;
        singleColorLength = COLOR_GREEN.length();
      } else if (COLOR_SAPPHIRE.equals(markerColor.substring(i, Math.min(length, i + COLOR_SAPPHIRE.length())))) {
        isSapphireColor = true;
        singleColorLength = COLOR_SAPPHIRE.length();
      }
      else {
        i++;  // skip input char that is not recognized
        // After the first letter, the rest of a lowercase run is skipped too, so an unknown word
        // such as "Pink" is dropped whole. The run stops at the next capital letter, space or '+'.
        while ((i < length) && Character.isLowerCase(markerColor.charAt(i))) {
          i++;
        }
      }
      if (singleColorLength > 0) {
        countOfColors++;
        if (isLightColor) {
          colorStringBuilder.append('l');
        } else if (isDarkColor) {
          colorStringBuilder.append('d');
        }

        // The code letter is the first letter of the color word: C, M, Y, R, B, S, G, V or O.
        // Green gives "GN" and Sapphire gives "B", the same letter as Blue. With Light or Dark the
        // letter is lowercased after its 'l' or 'd' prefix, so "DarkGrey" gives "dg".
        final String colorString = isGreenColor ? "GN" : (isSapphireColor ? "B" : markerColor.substring(i, i + 1)); //$NON-NLS-1$ //$NON-NLS-2$
        if (isLightColor || isDarkColor) {
          colorStringBuilder.append(colorString.toLowerCase(Locale.US));
        } else {
          colorStringBuilder.append(colorString.toUpperCase(Locale.US));
        }
        i += singleColorLength;
      }
      isPhoto = isLightColor = isDarkColor = isMatteColor = false;
    }
    // When a plain Black was seen together with at least two other colors, the black code moves to
    // the end. For example, "Black+Cyan+Magenta+Yellow" builds "KCMY" and becomes "CMYK". If a
    // "pK" is also present, it is removed and re-added as a trailing "k":
    // "Black+PhotoBlack+Cyan+Magenta" builds "KpKCM" and becomes "CMKk".
    if (isBlack && (countOfColors > 1)) {
      final int indexOfPK = colorStringBuilder.toString().indexOf("pK"); //$NON-NLS-1$
      if (indexOfPK != -1) {
        colorStringBuilder.delete(indexOfPK, indexOfPK + 2);
      }
      final int indexOfK = colorStringBuilder.toString().indexOf('K');
      if (indexOfK != -1) {
        colorStringBuilder.delete(indexOfK, indexOfK + 1);
      }
      colorStringBuilder.append('K');
      if (indexOfPK != -1) {
        colorStringBuilder.append('k');
      }
    }
    final String markerColorToCompare = colorStringBuilder.toString();

    ListIterator<ConsumableInfo> consumableInfoIterator;

    ConsumableInfo consumableInfo;
    consumableInfoIterator = consumableInfoList.listIterator();
    while (consumableInfoIterator.hasNext()) {
      consumableInfo = consumableInfoIterator.next();

      // skip consumables that have no available actions
      if (consumableInfo.stateActions == null) {
        continue;
      }

      // we must get a type match or no type was reported in the alert or consumable info
      if (!((TextUtils.isEmpty(consumableTypeEnum)) ||
            (TextUtils.isEmpty(consumableInfo.type)) ||
            (consumableTypeEnum.equals(consumableInfo.type)))) {
        continue; // no match
      }

      // if we get a match of the location... that is good and if present use it...
      if ((!TextUtils.isEmpty(markerLocation)) && (!TextUtils.isEmpty(consumableInfo.consumableStation)) && (markerLocation.equals(consumableInfo.consumableStation))) {
        // A location match returns at once, even when the label would not match.
        return consumableInfo;
      }

      // otherwise match on pen color
      if ((markerColor.equals(consumableInfo.label)) || (markerColorToCompare.equals(consumableInfo.label))) {
        return consumableInfo;
      }
    }

    return null;
  }


  /**
   * Acknowledges alerts by writing each matched consumable's default action back as its selected
   * action. Returns 10 for a null list and 0 for an empty list without contacting the device.
   * Returns 9 when nothing matched or the GET failed, and 0 only when the PUT answers 200.
   */
  @Override
  int acknowledgeAlerts(ArrayList<ProductStatus.StatusAlertInfo> alerts) {
    if (alerts == null) {
      return 10;
    }
    if (alerts.isEmpty()) {
      return 0;
    }
    int resultCode = 0;
    final ConsumableList modifiedConsumablesInfo = new ConsumableList();

    // Matching works on a fresh GET of the dynamic resource, not on any list a caller holds.
    Device.HttpRequestResponsePair response = deviceContext.doHttpGet(mConsumablesConfigDynURI, null, 0);
    if (response.response != null) {
      switch (response.response.getStatusLine().getStatusCode()) {
      case 200:
        deviceContext.parseXMLResponse(response, mConsumablesTagHandler, 0);
        final ConsumableList tempConsumablesInfo = (ConsumableList) mConsumablesTagHandler.getTagData(XML_TAG__CCDYN__CONSUMABLE_CONFIG_DYN);
        if (tempConsumablesInfo != null) {
          tempConsumablesInfo.rawXML = response.payload;
        }
        final ListIterator<ProductStatus.StatusAlertInfo> statusAlertInfoIterator = alerts.listIterator();
        ProductStatus.StatusAlertInfo statusAlertInfo;

        // Each alert is matched on its own, and an alert matching nothing is skipped. Two alerts
        // matching the same consumable add it twice, so it is written twice below.
        while (statusAlertInfoIterator.hasNext()) {
          statusAlertInfo = statusAlertInfoIterator.next();
          final ConsumableInfo consumableInfo = findConsumableMatch(tempConsumablesInfo, statusAlertInfo);
          if (consumableInfo != null) {
            modifiedConsumablesInfo.add(consumableInfo);
          }
        }
        mConsumablesTagHandler.cleanupData();
        break;
      }
    }

    // Also reached when the GET had no response or a status other than 200, since the list is then
    // still empty.
    if ((modifiedConsumablesInfo == null) || (modifiedConsumablesInfo.isEmpty())) {
      return 9;
    }
    final RestXMLWriter writer = new RestXMLWriter(deviceContext.deviceXMLNSHandler, XML_SCHEMA__CCDYN, XML_SCHEMA__DD);
    writer.writeStartTag(XML_SCHEMA__CCDYN, XML_TAG__CCDYN__CONSUMABLE_CONFIG_DYN, null);
    final ListIterator<ConsumableInfo> consumableInfoIterator = modifiedConsumablesInfo.listIterator();
    ConsumableInfo consumableInfo;

    while (consumableInfoIterator.hasNext()) {
      consumableInfo = consumableInfoIterator.next();
      // stateActions supplies both the state and the default action written below.
      if (consumableInfo.stateActions == null) {
        continue;
      }
      writer.writeStartTag(XML_SCHEMA__CCDYN, XML_TAG__CCDYN__CONSUMABLE_INFO, null);
      writer.writeTag(XML_SCHEMA__DD, XML_TAG__DD__CONSUMABLE_LABEL_CODE, null, "%s", consumableInfo.label); //$NON-NLS-1$
      writer.writeStartTag(XML_SCHEMA__CCDYN, XML_TAG__DD__CONSUMABLE_STATE_AVAILABLE_ACTIONS, null);
      writer.writeTag(XML_SCHEMA__DD, XML_TAG__DD__CONSUMABLE_STATE, null, "%s", consumableInfo.stateActions.state); //$NON-NLS-1$
      // The default action read by the GET is sent as the SelectedAction.
      writer.writeTag(XML_SCHEMA__DD, XML_TAG__DD__SELECTED_ACTION, null, "%s", consumableInfo.stateActions.defaultAction); //$NON-NLS-1$
      writer.writeEndTag(XML_SCHEMA__CCDYN, XML_TAG__DD__CONSUMABLE_STATE_AVAILABLE_ACTIONS);
      writer.writeEndTag(XML_SCHEMA__CCDYN, XML_TAG__CCDYN__CONSUMABLE_INFO);
    }
    writer.writeEndTag(XML_SCHEMA__CCDYN, XML_TAG__CCDYN__CONSUMABLE_CONFIG_DYN);
    // Stays 9 unless the PUT response exists and has status 200.
    resultCode = 9;
    response = deviceContext.doHttpPut(mConsumablesConfigDynURI, null, CONSUMABLES_CONFIG_CONTENT_TYPE, writer.getXMLPayload(), 0);
    if ((response.response != null) && (response.response.getStatusLine().getStatusCode() == 200)) {
      resultCode = 0;
    }
    return resultCode;
  }
}
