/*
 * Fetches an LEDM manifest over HTTP, rebuilds its nested ResourceMap/ResourceNode layout as a
 * tree of ManifestNode objects, then walks the tree depth-first and hands each node to a
 * ManifestResourceCallback. init registers start and end callbacks for each manifest tag on one
 * RestXMLTagHandler. While parsing, those callbacks share state only through the handler's tag
 * data, keyed by tag names: the node that owns the open resource map, the resource node being
 * filled, and the pending ResourceType text. init must return 0 before parseManifest is called;
 * parseManifest parses, reports full URIs built by getFullURI, and then calls cleanupData.
 */
package com.hp.sdd.nerdcomm.devcom2;

import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.xml.sax.Attributes;

import android.util.Log;

/**
 * Sub-handler to deal with parsing manifest type data.
 *
 */
@SuppressWarnings("unused")
final class ManifestParser extends LEDMBase {

    private static final String TAG = "ManifestParser";

    private static final String XML_TAG__MAP__MANIFEST = "Manifest";
    private static final String XML_TAG__MAP__RESOURCE_MAP = "ResourceMap";
    private static final String XML_TAG__MAP__BASE = "Base";
    private static final String XML_TAG__MAP__RESOURCE_NODE = "ResourceNode";

    private static final String XML_TAG__DD__RESOURCE_TYPE = "ResourceType";

    private static final String XML_TAG__DD__RESOURCE_URI = "ResourceURI";


    /**
     * Tag-data key, not an XML tag: holds the text captured for a ResourceType until its end tag
     * copies it into the current node.
     */
    private static final String STORAGE_TAG__RESOURCE_TYPE_DATA = "devcomResourceTypeData";

    /**
     * Created only when super.init returns 0; the same handler, with its tag data, is reused by
     * every parseManifest call.
     */
    private RestXMLTagHandler _manifestHandler;

    ManifestParser(Device hpPrinter) {
        this.init(hpPrinter);
    }

    @Override
    int init(Device hpPrinter) {
        int initCode;
        initCode = super.init(hpPrinter);
        if (initCode == 0) {
            _manifestHandler = new RestXMLTagHandler();
            // Manifest needs only a start callback. Base and ResourceURI need only end callbacks
            // because their values arrive with the end tag. ResourceMap and ResourceNode need both
            // to keep the tree position right.
            _manifestHandler.setXMLHandler(XML_TAG__MAP__MANIFEST, _map_subfield__start, null);
            _manifestHandler.setXMLHandler(XML_TAG__MAP__RESOURCE_MAP, _map_subfield__start, _map_subfield__end);
            _manifestHandler.setXMLHandler(XML_TAG__MAP__RESOURCE_NODE, _map_subfield__start, _map_subfield__end);
            _manifestHandler.setXMLHandler(XML_TAG__MAP__BASE, null, _map_subfield__end);
            _manifestHandler.setXMLHandler(XML_TAG__DD__RESOURCE_URI, null, _dd_subfield__end);
            // ResourceType's start callback swaps in a generic end handler so the text of elements
            // nested inside it can be captured.
            _manifestHandler.setXMLHandler(XML_TAG__DD__RESOURCE_TYPE, _dd_subfield__start, _dd_subfield__end);
        }
        return initCode;
    }

    /**
     * One entry in the manifest tree; parentNode is null only for the node a top-level ResourceMap
     * creates, and a node's resourceURI is a segment relative to its ancestors.
     */
    final class ManifestNode {
        ManifestNode parentNode;
        ArrayList<ManifestNode> children;
        String resourceType = null;
        String resourceURI = null;
        boolean isRoot = false;

        public ManifestNode(ManifestNode parent) {
            parentNode = parent;
            children = new ArrayList<ManifestNode>();
        }

        @Override
        public String toString() {
            return null;
        }
    }

    private RestXMLTagHandler.XMLStartTagHandler _map_subfield__start = new RestXMLTagHandler.XMLStartTagHandler() {
        @Override
        public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack tagStack, String namespaceURI, String localName, Attributes attr) {
            if (XML_TAG__MAP__MANIFEST.equals(localName)) {
                // nothing to do
            } else if (XML_TAG__MAP__RESOURCE_MAP.equals(localName)) {
                // A nested resource map hangs off the current resource node; the first one creates the root node.
                ManifestNode currentNode = (ManifestNode) handler.getTagData(XML_TAG__MAP__RESOURCE_NODE);
                if (currentNode == null) {
                    currentNode = new ManifestNode(null);
                    handler.setTagData(XML_TAG__MAP__RESOURCE_NODE, currentNode);
                }
                // Later ResourceNode starts attach to whatever node is stored under the
                // ResourceMap key, so this makes the current node their parent.
                handler.setTagData(XML_TAG__MAP__RESOURCE_MAP, currentNode);
            } else if (XML_TAG__MAP__RESOURCE_NODE.equals(localName)) {
                // Expects a ResourceMap to be open already; the new node becomes a child of that
                // map's owner and the target of later Base, ResourceType and ResourceURI values.
                ManifestNode parentNode = (ManifestNode) handler.getTagData(XML_TAG__MAP__RESOURCE_MAP);
                ManifestNode currentNode;
                currentNode = new ManifestNode(parentNode);
                parentNode.children.add(currentNode);
                // No end callback restores the previous resource node, so values go to the most
                // recently opened node.
                handler.setTagData(XML_TAG__MAP__RESOURCE_NODE, currentNode);
            }
        }
    };

    private RestXMLTagHandler.XMLEndTagHandler _map_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
        @Override
        public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack tagStack, String namespaceURI, String localName, String tagValue) {
            // Closing a nested map steps the map owner back up one level, so sibling ResourceNodes
            // that follow attach to the enclosing map. The outermost owner has no parent, so it
            // stays stored, and parseManifest reads it as the tree's root after parsing.
            if (XML_TAG__MAP__RESOURCE_MAP.equals(localName)) {
                ManifestNode currentNode = (ManifestNode) handler.getTagData(XML_TAG__MAP__RESOURCE_MAP);
                if (currentNode != null) {
                    if (currentNode.parentNode != null) {
                        handler.setTagData(XML_TAG__MAP__RESOURCE_MAP, currentNode.parentNode);
                    }
                }
            } else if (XML_TAG__MAP__BASE.equals(localName)) {
                ManifestNode currentNode = (ManifestNode) handler.getTagData(XML_TAG__MAP__RESOURCE_NODE);
                if ((currentNode != null) && (tagValue != null)) {
                    // Any other non-null text clears isRoot; a null value leaves the flag
                    // unchanged.
                    if (tagValue.equalsIgnoreCase("root")) {
                        currentNode.isRoot = true;
                    } else {
                        currentNode.isRoot = false;
                    }
                }
            }
        }
    };

    private RestXMLTagHandler.XMLStartTagHandler _dd_subfield__start = new RestXMLTagHandler.XMLStartTagHandler() {
        @Override
        public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack tagStack, String namespaceURI, String localName, Attributes attr) {
            if (XML_TAG__DD__RESOURCE_TYPE.equals(localName)) {
                // Until the ResourceType end tag clears it, this generic handler stores each end
                // tag's text under the storage key, so the last text stored is the value that
                // survives.
                handler.setGenericXMLHandler(null, _GENERIC_subfield__end);
            }
        }
    };

    private RestXMLTagHandler.XMLEndTagHandler _dd_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {

        @Override
        public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack tagStack, String namespaceURI, String localName, String tagValue) {
            // Both branches write to the most recently opened resource node; if there is none, the
            // ResourceType value is dropped but its capture state is still reset.
            ManifestNode currentNode = (ManifestNode) handler.getTagData(XML_TAG__MAP__RESOURCE_NODE);
            if (XML_TAG__DD__RESOURCE_TYPE.equals(localName)) {
                if (currentNode != null) {
                    currentNode.resourceType = (String) handler.getTagData(STORAGE_TAG__RESOURCE_TYPE_DATA);
                }
                // Removing the generic handler and clearing the stored text keeps one node's type
                // from leaking into the next ResourceType.
                handler.setGenericXMLHandler(null, null);
                handler.setTagData(STORAGE_TAG__RESOURCE_TYPE_DATA, null);
            } else if (XML_TAG__DD__RESOURCE_URI.equals(localName) && (currentNode != null)) {
                currentNode.resourceURI = tagValue;
            }
        }
    };

    private RestXMLTagHandler.XMLEndTagHandler _GENERIC_subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {
        @Override
        public void process(RestXMLTagHandler handler, RestXMLParser.XMLTagStack tagStack, String namespaceURI, String localName, String tagValue) {
            handler.setTagData(STORAGE_TAG__RESOURCE_TYPE_DATA, tagValue);
        }
    };

    /**
     * Walks from the node up to the root, prepending each non-null URI and adding a '/' when a
     * segment lacks one. Example: take a node with "status" under a parent with "/DevMgmt" and a
     * root with no URI. "status" becomes "/status", then "/DevMgmt/status", and the root adds
     * nothing.
     */
    private String getFullURI(ManifestNode node) {
        StringBuilder uriString = new StringBuilder();
        ManifestNode current = node;
        while (current != null) {
            if (current.resourceURI != null) {
                uriString.insert(0, current.resourceURI);
                if (current.resourceURI.charAt(0) != '/') {
                    uriString.insert(0, '/');
                }
            }
            current = current.parentNode;
        }
        return uriString.toString();
    }

    private void reportNode(ManifestNode node, ManifestResourceCallback cb) {
        if (node != null) {
            String fullURI = getFullURI(node);
            // Logs only when debugging is enabled; the callback gets both the node's own URI
            // segment and the assembled full path.
            if (mIsDebuggable) {
                deviceContext.log(Log.VERBOSE, TAG, String.format("Found (root=%s) resource %s at: %s", node.isRoot, node.resourceType, fullURI));
            }
            if (cb != null) {
                cb.resourceNode(node.isRoot, node.resourceType, node.resourceURI, fullURI);
            }
        }
    }

    /**
     * Pre-order depth-first walk: a node is reported before its children, in the order they were
     * added, so the root created for the top map comes first.
     */
    private void reportNodes(ManifestNode node, ManifestResourceCallback cb) {
        if (node != null) {
            reportNode(node, cb);
            for (int i = 0; i < node.children.size(); i++) {
                reportNodes(node.children.get(i), cb);
            }
        }
    }

    /**
     * Fetches the manifest file and reports the LEDM resources found in it.
     *
     * @param manifestURI URI path of the LEDM manifest file.
     * @param cb          Callback to handle resource nodes as they are found.
     */
    void parseManifest(String manifestURI, ManifestResourceCallback cb) {
        if (deviceContext != null) {
            // init must have returned 0 first so that _manifestHandler exists.
            Device.HttpRequestResponsePair hrrPair = deviceContext.doHttpGet(manifestURI, null, 0);
            if (hrrPair.response != null) {
                switch (hrrPair.response.getStatusLine().getStatusCode()) {
                    case HttpStatus.SC_OK:
                        // Only a 200 response is parsed and reported; any other status reports
                        // nothing to cb.
                        deviceContext.parseXMLResponse(hrrPair, _manifestHandler, 0);
                        // The tree is read from the handler's tag data before cleanupData runs.
                        ManifestNode currentNode = (ManifestNode) _manifestHandler.getTagData(XML_TAG__MAP__RESOURCE_MAP);
                        reportNodes(currentNode, cb);
                        break;
                    default:
                        break;
                }
                deviceContext.httpConsumeContent();
            }
            // Runs whether or not a response arrived or had status 200.
            _manifestHandler.cleanupData();
        }
    }

    /**
     * An LEDM resource is represented in an LEDM manifest with a ResourceType, and ResourceURI.
     */
    public static interface ManifestResourceCallback {
        /**
         * isRoot is true when the node's Base value was "root"; resourceURI is the node's own
         * segment and fullURI is that segment joined with its ancestors' segments.
         */
        void resourceNode(boolean isRoot, String resourceType, String resourceURI, String fullURI);
    }
}
