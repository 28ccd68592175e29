package com.hp.sdd.nerdcomm.devcom2;

import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * The callbacks and the scratch data of one kind of LEDM document. Callbacks are registered by
 * element local name (the namespace is not part of the key); an element without its own
 * registration goes to the generic callbacks, if any. The tag data is a map from a key of the
 * caller's choice to any object, filled by the callbacks during a parse and read afterwards.
 */
public class RestXMLTagHandler {

    /**
     * Called when an element starts; the element is already on the tag stack.
     */
    public interface XMLStartTagHandler {
        void process(RestXMLTagHandler tagHandler, RestXMLParser.XMLTagStack tagStack, String namespaceURI,
                     String localName, Attributes attributes);
    }

    /**
     * Called when an element ends, with its own text (trimmed, "" when it has none); the element is
     * still on the tag stack.
     */
    public interface XMLEndTagHandler {
        void process(RestXMLTagHandler tagHandler, RestXMLParser.XMLTagStack tagStack, String namespaceURI,
                     String localName, String data);
    }

    private static final class Handlers {
        final XMLStartTagHandler start;
        final XMLEndTagHandler end;

        Handlers(XMLStartTagHandler start, XMLEndTagHandler end) {
            this.start = start;
            this.end = end;
        }
    }

    private final HashMap<String, Handlers> mHandlers = new HashMap<String, Handlers>();
    private final HashMap<String, Object> mTagData = new HashMap<String, Object>();
    private Handlers mGenericHandlers = null;

    public RestXMLTagHandler() {
    }

    /**
     * Registers the callbacks of the elements named localName; either may be null. A registered
     * element never reaches the generic callbacks, even for a null callback.
     */
    public void setXMLHandler(String localName, XMLStartTagHandler startHandler, XMLEndTagHandler endHandler) {
        mHandlers.put(localName, new Handlers(startHandler, endHandler));
    }

    /**
     * Callbacks for every element that has no registration of its own; (null, null) removes them.
     */
    public void setGenericXMLHandler(XMLStartTagHandler startHandler, XMLEndTagHandler endHandler) {
        mGenericHandlers = (startHandler == null && endHandler == null) ? null : new Handlers(startHandler, endHandler);
    }

    public Object getTagData(String key) {
        return mTagData.get(key);
    }

    /**
     * Stores value under key; a null value removes the key.
     */
    public void setTagData(String key, Object value) {
        if (value == null) {
            mTagData.remove(key);
        } else {
            mTagData.put(key, value);
        }
    }

    /**
     * Drops all tag data; the registered callbacks, generic ones included, stay.
     */
    public void cleanupData() {
        mTagData.clear();
    }

    XMLStartTagHandler getStartHandler(String localName) {
        Handlers handlers = mHandlers.containsKey(localName) ? mHandlers.get(localName) : mGenericHandlers;
        return (handlers != null) ? handlers.start : null;
    }

    XMLEndTagHandler getEndHandler(String localName) {
        Handlers handlers = mHandlers.containsKey(localName) ? mHandlers.get(localName) : mGenericHandlers;
        return (handlers != null) ? handlers.end : null;
    }
}
