/*
 * Fetches the device's discovery tree over HTTP GET and parses it into a list of DiscoveryInfo
 * entries, one for each SupportedIfc or SupportedTree element. init registers start and end
 * callbacks on a RestXMLTagHandler. While parsing, the start callback creates the result list and
 * a current-entry slot in the handler's tag data. End callbacks fill in the current entry, and
 * closing its element appends it to the list. runDeviceDiscovery reads the list back and then
 * resets the tag data, and it does nothing unless init succeeded.
 */
package com.hp.sdd.nerdcomm.devcom2;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.xml.sax.Attributes;

final class DiscoveryTree extends LEDMBase {
    private static final String TAG = "DiscoveryTree";

    // XML tag names for the XML data that we will be parsing
    private static final String XML_TAG__LEDM__DISCOVERY_TREE = "DiscoveryTree";
    private static final String XML_TAG__LEDM__SUPPORTED_IFC = "SupportedIfc";
    private static final String XML_TAG__LEDM__SUPPORTED_TREE = "SupportedTree";
    private static final String XML_TAG__LEDM__MANIFEST_URI = "ManifestURI";
    private static final String XML_TAG__DD__RESOURCE_URI = "ResourceURI";
    private static final String XML_TAG__DD__REVISION = "Revision";
    private static final String XML_TAG__DD__RESOURCE_TYPE = "ResourceType";

    // Tag Data storage keys
    private static final String STORAGE_TAG__DISCOVERED_RESOURCE = "DevcomDiscoveredResource";

    // Device imp specific information
    private static final String DISCOVERY_TREE_URI = "/DevMgmt/DiscoveryTree.xml";
    /**
     * Created only when the base init returns 0; while it is null, runDeviceDiscovery sends no
     * request and returns null.
     */
    private RestXMLTagHandler _discoveryHandler;
  /*
   * To parse discovery data we are grouping the data events by :
   * 1) information that needs to be part of a discovery resource entity
   * 2) *everything* else
   */

    private RestXMLTagHandler.XMLStartTagHandler _ledm_subfield__start = new RestXMLTagHandler.XMLStartTagHandler() {
        @Override
        public void process(RestXMLTagHandler tagHandler, RestXMLParser.XMLTagStack parentStack, String namespaceURI, String tagName, Attributes tagAttributes) {
            // The root element starts an empty list; each SupportedIfc or SupportedTree start
            // replaces the current entry with a new one whose kind is taken from the tag name.
            if (XML_TAG__LEDM__DISCOVERY_TREE.equals(tagName)) {
                // list of discovered resources
                tagHandler.setTagData(XML_TAG__LEDM__DISCOVERY_TREE, new ArrayList<DiscoveryInfo>());
            } else if (XML_TAG__LEDM__SUPPORTED_IFC.equals(tagName) ||
                    XML_TAG__LEDM__SUPPORTED_TREE.equals(tagName)) {
                DiscoveryInfo info = new DiscoveryInfo(tagName);
                tagHandler.setTagData(STORAGE_TAG__DISCOVERED_RESOURCE, info);
            }
        }
    };

    /**
     * End tags are ignored unless an entry is current; ManifestURI sets that entry's URI, and
     * closing the Ifc or Tree element commits the entry.
     */
    private RestXMLTagHandler.XMLEndTagHandler _lemd_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
        @Override
        public void process(RestXMLTagHandler tagHandler, RestXMLParser.XMLTagStack parentStack, String namespaceURI, String tagName, String value) {
            DiscoveryInfo info = (DiscoveryInfo) tagHandler.getTagData(STORAGE_TAG__DISCOVERED_RESOURCE);
            if (null != info) {
                if (XML_TAG__LEDM__MANIFEST_URI.equals(tagName)) {
                    info.resourceURI = value;
                } else if (XML_TAG__LEDM__SUPPORTED_IFC.equals(tagName) || XML_TAG__LEDM__SUPPORTED_TREE.equals(tagName)) {
                    ArrayList<DiscoveryInfo> results = (ArrayList<DiscoveryInfo>) tagHandler.getTagData(XML_TAG__LEDM__DISCOVERY_TREE);
                    // If the root DiscoveryTree element never started, there is no list and the
                    // finished entry is dropped.
                    if (null != results)
                        results.add(info);
                    // Clearing the slot keeps later leaf tags that sit outside any entry from
                    // being written into the entry just committed.
                    tagHandler.setTagData(STORAGE_TAG__DISCOVERED_RESOURCE, null);
                }
            }
        }
    };

    /**
     * Fills the current entry from ResourceURI, Revision and ResourceType. It writes the same URI
     * field as ManifestURI, so whichever of the two closes last wins.
     */
    private RestXMLTagHandler.XMLEndTagHandler _dd_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
        @Override
        public void process(RestXMLTagHandler tagHandler, RestXMLParser.XMLTagStack parentStack, String namespaceURI, String tagName, String value) {
            DiscoveryInfo info = (DiscoveryInfo) tagHandler.getTagData(STORAGE_TAG__DISCOVERED_RESOURCE);
            if (null != info) {
                if (XML_TAG__DD__RESOURCE_URI.equals(tagName)) {
                    info.resourceURI = value;
                } else if (XML_TAG__DD__REVISION.equals(tagName)) {
                    info.revision = value;
                } else if (XML_TAG__DD__RESOURCE_TYPE.equals(tagName)) {
                    info.resourceType = value;
                }
            }
        }
    };

    DiscoveryTree(Device dc) {
        init(dc);
    }

    @Override
    int init(Device _deviceContext) {
        int retVal = super.init(_deviceContext);
        // Handlers are registered only after a successful base init, and each registration gives a
        // start callback and an end callback.
        if (retVal == 0) {
            // setup the tag handler
            _discoveryHandler = new RestXMLTagHandler();
            // The root needs only a start callback, which creates the list.
            _discoveryHandler.setXMLHandler(XML_TAG__LEDM__DISCOVERY_TREE, _ledm_subfield__start, null);
            _discoveryHandler.setXMLHandler(XML_TAG__LEDM__MANIFEST_URI, null, _lemd_subfield__end);
            // All three leaf tags share one end callback, which tells them apart by tag name.
            _discoveryHandler.setXMLHandler(XML_TAG__DD__RESOURCE_URI, null, _dd_subfield__end);
            _discoveryHandler.setXMLHandler(XML_TAG__DD__RESOURCE_TYPE, null, _dd_subfield__end);
            _discoveryHandler.setXMLHandler(XML_TAG__DD__REVISION, null, _dd_subfield__end);
            _discoveryHandler.setXMLHandler(XML_TAG__LEDM__SUPPORTED_IFC, _ledm_subfield__start, _lemd_subfield__end);
            _discoveryHandler.setXMLHandler(XML_TAG__LEDM__SUPPORTED_TREE, _ledm_subfield__start, _lemd_subfield__end);
        }
        return retVal;
    }

    /**
     * Returns null when init failed, when there is no response, or when no list was built. On a
     * status other than 200 nothing is parsed, so the result comes from whatever the handler's tag
     * data holds.
     */
    ArrayList<DiscoveryInfo> runDeviceDiscovery() {
        ArrayList<DiscoveryInfo> discoveredResources = null;
        if (null != _discoveryHandler) {
            Device.HttpRequestResponsePair reqRespPair = deviceContext.doHttpGet(DISCOVERY_TREE_URI, null, 0);
            if (null != reqRespPair.response) {
                switch (reqRespPair.response.getStatusLine().getStatusCode()) {
                    case HttpStatus.SC_OK:
                        // Parse the discovery information
                        deviceContext.parseXMLResponse(reqRespPair, _discoveryHandler, 0);
                        break;
                    default:
                        // means that we have a bad response code
                        break;
                }

                // Read before cleanupData, because the cleanup resets the tag data and would lose
                // the list.
                discoveredResources = (ArrayList<DiscoveryInfo>) _discoveryHandler.getTagData(XML_TAG__LEDM__DISCOVERY_TREE);
                deviceContext.httpConsumeContent();
            }
            // in case there was a result entity, whether we used it or not, this will clean that up and reset the tag data
            _discoveryHandler.cleanupData();
        }
        return discoveredResources;
    }

    /* -----------------------------------------------------------------------------------------------------------------------------------
     *  Parcelable interface implementation
     * -----------------------------------------------------------------------------------------------------------------------------------
     */
    static class DiscoveryInfo implements Parcelable {
        /**
         * When built from parsing, exactly one of these two flags is true, since entries are only
         * created for SupportedIfc or SupportedTree.
         */
        public boolean isTree;
        public boolean isIFC;
        public String resourceType = null;
        public String resourceURI = null;
        public String revision = null;

        private DiscoveryInfo(String typeName) {
            isTree = XML_TAG__LEDM__SUPPORTED_TREE.equals(typeName);
            isIFC = XML_TAG__LEDM__SUPPORTED_IFC.equals(typeName);
        }

        /**
         * Brackets its three log lines with lockDebugLog and unlockDebugLog and prints an empty
         * string for a null revision.
         */
        public void debug(Device deviceContext) {
            String str = isTree ? "Tree" : (isIFC ? "IFC" : "Other");
            deviceContext.lockDebugLog();
            deviceContext.log(Log.DEBUG, TAG, String.format("\t%s resource type: %s", str, resourceType));
            deviceContext.log(Log.DEBUG, TAG, String.format("\tURI: %s", resourceURI));
            deviceContext.log(Log.DEBUG, TAG, String.format("\tRevision: %s", (null == revision) ? "" : revision));
            deviceContext.unlockDebugLog();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Booleans are written as ints, and the write order must match the read order in the
            // Parcel constructor.
            dest.writeInt(isTree ? 1 : 0);
            dest.writeInt(isIFC ? 1 : 0);
            dest.writeString(resourceType);
            dest.writeString(resourceURI);
            // A null revision is written as "", so it comes back as "" rather than null, while a
            // null type or URI is passed through as written.
            dest.writeString((null == revision) ? "" : revision);
        }

        /**
         * Android requires this static CREATOR to rebuild Parcelable objects; newArray only
         * allocates an empty array.
         */
        public static final Parcelable.Creator<DiscoveryInfo> CREATOR = new Parcelable.Creator<DiscoveryInfo>() {
            public DiscoveryInfo createFromParcel(Parcel in) {
                return new DiscoveryInfo(in);
            }

            public DiscoveryInfo[] newArray(int size) {
                return new DiscoveryInfo[size];
            }
        };

        private DiscoveryInfo(Parcel in) {
            isTree = (in.readInt() != 0);
            isIFC = (in.readInt() != 0);
            resourceType = in.readString();
            resourceURI = in.readString();
            revision = in.readString();
        }
    }
}
