package com.hp.sdd.nerdcomm.devcom2;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX content handler (set on a namespace-aware XMLReader) that keeps the stack of open elements,
 * collects each element's text, and hands the elements to a {@link RestXMLTagHandler}. Namespace
 * prefixes declared by the document are recorded in the {@link RestXMLNSHandler}, if one is set.
 */
public class RestXMLParser extends DefaultHandler {

    /**
     * The elements open at the moment, outermost first.
     */
    public static final class XMLTagStack {
        private final ArrayList<String[]> mTags = new ArrayList<String[]>();
        private final ArrayList<StringBuilder> mText = new ArrayList<StringBuilder>();

        XMLTagStack() {
        }

        /**
         * True when an element named localName is open. schema null matches any namespace; else
         * it is a schema key "prefix,namespace pattern,version" (or a plain namespace URI) and
         * the element's namespace must match the pattern, where '*' stands for any text.
         */
        public boolean isTagInStack(String schema, String localName) {
            String pattern = (schema == null) ? null : RestXMLNSHandler.schemaPattern(schema);
            for (int i = mTags.size() - 1; i >= 0; i--) {
                String[] tag = mTags.get(i);
                if (tag[1].equals(localName)
                        && (pattern == null || RestXMLNSHandler.namespaceMatches(pattern, tag[0]))) {
                    return true;
                }
            }
            return false;
        }

        public int size() {
            return mTags.size();
        }

        private void push(String namespaceURI, String localName) {
            mTags.add(new String[]{namespaceURI == null ? "" : namespaceURI, localName});
            mText.add(new StringBuilder());
        }

        private String pop() {
            mTags.remove(mTags.size() - 1);
            return mText.remove(mText.size() - 1).toString().trim();
        }

        private void appendText(char[] ch, int start, int length) {
            if (!mText.isEmpty()) {
                mText.get(mText.size() - 1).append(ch, start, length);
            }
        }

        private String currentText() {
            return mText.get(mText.size() - 1).toString().trim();
        }

        private void clear() {
            mTags.clear();
            mText.clear();
        }
    }

    private final XMLTagStack mTagStack = new XMLTagStack();
    private RestXMLTagHandler mTagHandler = null;
    private RestXMLNSHandler mNSHandler = null;

    public RestXMLParser() {
    }

    /**
     * Sets the handlers used by the next parses; either may be null.
     */
    public void setHandlers(RestXMLTagHandler tagHandler, RestXMLNSHandler nsHandler) {
        mTagHandler = tagHandler;
        mNSHandler = nsHandler;
    }

    @Override
    public void startDocument() throws SAXException {
        mTagStack.clear();
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        if (mNSHandler != null && prefix != null && prefix.length() > 0) {
            mNSHandler.addXMLNS(prefix, uri);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        String name = elementName(localName, qName);
        mTagStack.push(uri, name);
        if (mTagHandler != null) {
            RestXMLTagHandler.XMLStartTagHandler handler = mTagHandler.getStartHandler(name);
            if (handler != null) {
                handler.process(mTagHandler, mTagStack, uri, name, attributes);
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        mTagStack.appendText(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String name = elementName(localName, qName);
        if (mTagStack.size() == 0) {
            return;
        }
        if (mTagHandler != null) {
            RestXMLTagHandler.XMLEndTagHandler handler = mTagHandler.getEndHandler(name);
            if (handler != null) {
                handler.process(mTagHandler, mTagStack, uri, name, mTagStack.currentText());
            }
        }
        mTagStack.pop();
    }

    /**
     * The local name; a reader that is not namespace aware gives only the qualified name, whose
     * prefix is dropped.
     */
    private static String elementName(String localName, String qName) {
        if (localName != null && localName.length() > 0) {
            return localName;
        }
        int colon = (qName == null) ? -1 : qName.indexOf(':');
        return (colon < 0) ? qName : qName.substring(colon + 1);
    }
}
