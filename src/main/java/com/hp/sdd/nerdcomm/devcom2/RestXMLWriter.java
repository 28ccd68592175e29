package com.hp.sdd.nerdcomm.devcom2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Builds an XML request body element by element. Elements and attributes are named by a schema
 * key ("prefix,namespace pattern,version", see {@link RestXMLNSHandler}), by a plain namespace URI,
 * or by null for no namespace. The namespaces of the schemas given to the constructor are declared
 * on the first element; any other namespace is declared on the element that uses it.
 * Text is escaped; start and end tags must be balanced by the caller.
 */
public class RestXMLWriter {

    private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    /**
     * An ordered list of attributes for one element. The methods return this, so that
     * {@code attributes.clear().add(...)} can be passed straight to a write call.
     */
    public static class XMLAttributes {

        public static class Attribute implements Comparable<Attribute> {
            /** the attribute's schema key or namespace URI, or null */
            public final String prefix;
            public final String name;
            public final String value;

            Attribute(String prefix, String name, String value) {
                this.prefix = prefix;
                this.name = name;
                this.value = value;
            }

            /**
             * Orders by namespace (none first), then name, then value.
             */
            @Override
            public int compareTo(Attribute other) {
                int result = compare(prefix, other.prefix);
                if (result == 0) {
                    result = compare(name, other.name);
                }
                if (result == 0) {
                    result = compare(value, other.value);
                }
                return result;
            }

            private static int compare(String a, String b) {
                if (a == null) {
                    return (b == null) ? 0 : -1;
                }
                return (b == null) ? 1 : a.compareTo(b);
            }
        }

        private final ArrayList<Attribute> mAttributes = new ArrayList<Attribute>();

        public XMLAttributes() {
        }

        public XMLAttributes clear() {
            mAttributes.clear();
            return this;
        }

        public XMLAttributes add(String schema, String name, String value) {
            mAttributes.add(new Attribute(schema, name, value));
            return this;
        }

        /**
         * The attributes in the order they were added (the list itself, not a copy).
         */
        public ArrayList<Attribute> getAttributeList() {
            return mAttributes;
        }
    }

    private final RestXMLNSHandler mNSHandler;
    private final String[] mSchemas;
    /** prefix to namespace URI, for the namespaces declared on the first element */
    private final LinkedHashMap<String, String> mDeclared = new LinkedHashMap<String, String>();
    private final StringBuilder mXml = new StringBuilder();
    /** namespace URI to prefix, for the plain URIs used so far */
    private final LinkedHashMap<String, String> mPlainPrefixes = new LinkedHashMap<String, String>();
    private boolean mRootWritten = false;
    private int mGeneratedPrefixes = 0;

    /**
     * @param nsHandler resolves the schema keys to the namespaces the device uses; may be null
     * @param schemas   the schemas to declare on the first element
     */
    public RestXMLWriter(RestXMLNSHandler nsHandler, String... schemas) {
        mNSHandler = nsHandler;
        mSchemas = (schemas != null) ? schemas : new String[0];
    }

    public void writeStartTag(String schema, String tag, XMLAttributes attributes) {
        openTag(schema, tag, attributes);
        mXml.append('>');
    }

    public void writeEndTag(String schema, String tag) {
        mXml.append("</").append(qualifiedName(schema, tag, null)).append('>');
    }

    /**
     * Writes a whole element whose text is String.format(Locale.US, format, args), escaped; a
     * null format writes an empty element.
     */
    public void writeTag(String schema, String tag, XMLAttributes attributes, String format, Object... args) {
        openTag(schema, tag, attributes);
        if (format == null) {
            mXml.append("/>");
        } else {
            mXml.append('>');
            escape(String.format(Locale.US, format, args), false);
            mXml.append("</").append(qualifiedName(schema, tag, null)).append('>');
        }
    }

    /**
     * Writes a whole element holding rawData as markup, unescaped (e.g. a document the device
     * sent). An XML declaration at the start of rawData is left out, since one may only stand at
     * the start of a document.
     */
    public void writeTagRawData(String schema, String tag, XMLAttributes attributes, String rawData) {
        openTag(schema, tag, attributes);
        mXml.append('>');
        if (rawData != null) {
            String data = rawData.trim();
            if (data.startsWith("<?xml")) {
                int end = data.indexOf("?>");
                data = (end < 0) ? "" : data.substring(end + 2).trim();
            }
            mXml.append(data);
        }
        mXml.append("</").append(qualifiedName(schema, tag, null)).append('>');
    }

    /**
     * The document written so far, with its XML declaration.
     */
    public String getXMLPayload() {
        return XML_DECLARATION + mXml.toString();
    }

    @Override
    public String toString() {
        return getXMLPayload();
    }

    private void openTag(String schema, String tag, XMLAttributes attributes) {
        LinkedHashMap<String, String> localDeclarations = new LinkedHashMap<String, String>();
        if (!mRootWritten) {
            mRootWritten = true;
            for (String rootSchema : mSchemas) {
                String[] parts = RestXMLNSHandler.splitSchema(rootSchema);
                String uri = namespaceURI(rootSchema);
                String prefix = (parts != null) ? parts[0] : findOrMakePrefix(uri);
                if (uri != null && !mDeclared.containsKey(prefix)) {
                    mDeclared.put(prefix, uri);
                    localDeclarations.put(prefix, uri);
                }
            }
        }
        mXml.append('<').append(qualifiedName(schema, tag, localDeclarations));
        StringBuilder attributeText = new StringBuilder();
        if (attributes != null) {
            for (XMLAttributes.Attribute attribute : attributes.getAttributeList()) {
                attributeText.append(' ').append(qualifiedName(attribute.prefix, attribute.name, localDeclarations))
                        .append("=\"").append(escapeAttribute(attribute.value)).append('"');
            }
        }
        for (Map.Entry<String, String> declaration : localDeclarations.entrySet()) {
            mXml.append(" xmlns:").append(declaration.getKey()).append("=\"")
                    .append(escapeAttribute(declaration.getValue())).append('"');
        }
        mXml.append(attributeText);
    }

    /**
     * prefix:name for the schema; a namespace not declared on the first element is added to
     * localDeclarations (when given) so that the element being opened declares it.
     */
    private String qualifiedName(String schema, String name, Map<String, String> localDeclarations) {
        if (schema == null || schema.length() == 0) {
            return name;
        }
        String uri = namespaceURI(schema);
        String[] parts = RestXMLNSHandler.splitSchema(schema);
        String prefix;
        if (parts != null) {
            prefix = parts[0];
        } else {
            prefix = findOrMakePrefix(uri);
        }
        if (!uri.equals(mDeclared.get(prefix)) && localDeclarations != null && !localDeclarations.containsKey(prefix)) {
            localDeclarations.put(prefix, uri);
        }
        return prefix + ":" + name;
    }

    private String namespaceURI(String schema) {
        if (mNSHandler != null) {
            return mNSHandler.getNamespaceURI(schema);
        }
        String[] parts = RestXMLNSHandler.splitSchema(schema);
        return (parts == null) ? schema : parts[1].replace("*", parts[2]);
    }

    /**
     * The prefix already used for a plain namespace URI, else the device's own prefix for it, else
     * a new one (ns1, ns2, ...).
     */
    private String findOrMakePrefix(String uri) {
        String prefix = mPlainPrefixes.get(uri);
        if (prefix != null) {
            return prefix;
        }
        for (Map.Entry<String, String> entry : mDeclared.entrySet()) {
            if (entry.getValue().equals(uri)) {
                mPlainPrefixes.put(uri, entry.getKey());
                return entry.getKey();
            }
        }
        prefix = (mNSHandler != null) ? mNSHandler.getPrefix(uri) : null;
        while (prefix == null || mDeclared.containsKey(prefix) || mPlainPrefixes.containsValue(prefix)) {
            prefix = "ns" + (++mGeneratedPrefixes);
        }
        mPlainPrefixes.put(uri, prefix);
        return prefix;
    }

    private void escape(String text, boolean attribute) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    mXml.append("&amp;");
                    break;
                case '<':
                    mXml.append("&lt;");
                    break;
                case '>':
                    mXml.append("&gt;");
                    break;
                case '"':
                    mXml.append(attribute ? "&quot;" : "\"");
                    break;
                default:
                    mXml.append(c);
            }
        }
    }

    private static String escapeAttribute(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
