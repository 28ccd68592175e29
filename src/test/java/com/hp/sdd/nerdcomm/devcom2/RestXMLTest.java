/*
 * Checks the devcom2 XML layer. The parse helper feeds a namespace-aware SAX reader into
 * RestXMLParser with a tag handler and a namespace handler, either of which may be null. Handlers
 * registered by local name get end callbacks with the element's own trimmed text and the open-tag
 * stack, and a generic start callback sees only the unregistered elements. Schema keys of the form
 * prefix, URI pattern and default version resolve to the URIs a document declared. RestXMLWriter
 * output, with its namespace declarations and escaping, is parsed back to show it round-trips.
 */
package com.hp.sdd.nerdcomm.devcom2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The parsing and writing rules the LEDM handlers rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RestXMLTest {

    /**
     * A schema key: prefix, namespace URI pattern with * and default version. RestXMLNSHandler and
     * RestXMLWriter take keys in this form.
     */
    private static final String DD = "dd,http://www.hp.com/schemas/imaging/con/dictionaries/*,1.0";
    /**
     * DOC declares this namespace with 2007/11/05 in place of *, which the writer test expects to
     * win over the key's default 2007.
     */
    private static final String PRDCFGDYN = "prdcfgdyn,http://www.hp.com/schemas/imaging/con/ledm/productconfigdyn/*,2007";

    /**
     * Revision appears twice: at the top outside ProductInformation, and inside it with
     * surrounding spaces. Model holds its own text plus a child, and Empty has no text.
     */
    private static final String DOC = "<?xml version=\"1.0\"?>"
            + "<p:Root xmlns:p=\"http://www.hp.com/schemas/imaging/con/ledm/productconfigdyn/2007/11/05\""
            + " xmlns:d=\"http://www.hp.com/schemas/imaging/con/dictionaries/1.0/\">"
            + "<d:Version><d:Revision>top</d:Revision></d:Version>"
            + "<p:ProductInformation><d:Version><d:Revision>  FW1 </d:Revision></d:Version>"
            + "<d:Model type=\"x\">M1<d:Inner>i</d:Inner></d:Model><d:Other>o</d:Other><d:Empty/></p:ProductInformation>"
            + "</p:Root>";

    /**
     * Namespace awareness makes elements reach RestXMLParser with their namespace URI and local
     * name, which the stack checks match against the key patterns.
     */
    private static void parse(String xml, RestXMLTagHandler handler, RestXMLNSHandler nsHandler) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        RestXMLParser parser = new RestXMLParser();
        parser.setHandlers(handler, nsHandler);
        reader.setContentHandler(parser);
        reader.parse(new InputSource(new StringReader(xml)));
    }

    @Test
    public void parserDispatchesByLocalNameWithOwnTextAndTagStack() throws Exception {
        final List<String> seen = new ArrayList<String>();
        RestXMLTagHandler handler = new RestXMLTagHandler();
        RestXMLTagHandler.XMLEndTagHandler end = new RestXMLTagHandler.XMLEndTagHandler() {
            @Override
            public void process(RestXMLTagHandler h, RestXMLParser.XMLTagStack stack, String ns, String name, String data) {
                // Revision counts only inside ProductInformation of the productconfigdyn namespace
                if (stack.isTagInStack(PRDCFGDYN, "ProductInformation") && stack.isTagInStack(DD, "Version")) {
                    h.setTagData(name, data);
                }
                // Records every end callback, adding @Version while a Version is open; a null
                // namespace matches any namespace.
                seen.add(name + "=" + data + (stack.isTagInStack(null, "Version") ? "@Version" : ""));
            }
        };
        handler.setXMLHandler("Revision", null, end);
        handler.setXMLHandler("Model", null, end);
        handler.setXMLHandler("Empty", null, end);
        // registered without callbacks: the generic callbacks must not see it
        handler.setXMLHandler("Other", null, null);
        // The generic start callback fires for every element without its own registration: Root,
        // Version, ProductInformation and Inner, but not Revision, Model, Empty or Other.
        handler.setGenericXMLHandler(new RestXMLTagHandler.XMLStartTagHandler() {
            @Override
            public void process(RestXMLTagHandler h, RestXMLParser.XMLTagStack stack, String ns, String name, Attributes attributes) {
                seen.add("generic:" + name);
            }
        }, null);
        RestXMLNSHandler nsHandler = new RestXMLNSHandler(null);

        parse(DOC, handler, nsHandler);

        // Only the inner Revision passes the stack check, and its text arrives trimmed from "  FW1
        // ".
        assertEquals("FW1", handler.getTagData("Revision"));
        // Model's data is M1, its own text without Inner's i. Empty gives an empty string, not
        // null.
        assertEquals("[generic:Root, generic:Version, Revision=top@Version, generic:ProductInformation, generic:Version,"
                + " Revision=FW1@Version, generic:Inner, Model=M1, Empty=]", seen.toString());
        // a schema key's pattern must match the element's namespace
        assertEquals("http://www.hp.com/schemas/imaging/con/dictionaries/1.0/", nsHandler.getNamespaceURI(DD));
        // cleanupData drops the stored tag data, after which lookups give null.
        handler.cleanupData();
        assertNull(handler.getTagData("Revision"));
    }

    @Test
    public void stackMatchesNamespacePatternNotPrefix() throws Exception {
        final boolean[] found = new boolean[2];
        RestXMLTagHandler handler = new RestXMLTagHandler();
        handler.setXMLHandler("Revision", null, new RestXMLTagHandler.XMLEndTagHandler() {
            @Override
            public void process(RestXMLTagHandler h, RestXMLParser.XMLTagStack stack, String ns, String name, String data) {
                // Prefix q and version 2.0 still match DD, because only the URI pattern counts.
                found[0] |= stack.isTagInStack(DD, "Version");
                found[1] |= stack.isTagInStack("x,http://other.example/*,1", "Version");
            }
        });
        // No namespace handler here; the stack check works without one.
        parse("<a xmlns:q=\"http://www.hp.com/schemas/imaging/con/dictionaries/2.0/\"><q:Version><q:Revision>r</q:Revision></q:Version></a>",
                handler, null);
        assertTrue(found[0]);
        assertFalse(found[1]);
    }

    @Test
    public void attributesOfAnElementBecomeNameValuePairsOrNull() throws Exception {
        final List<Object> lists = new ArrayList<Object>();
        RestXMLTagHandler handler = new RestXMLTagHandler();
        handler.setGenericXMLHandler(new RestXMLTagHandler.XMLStartTagHandler() {
            @Override
            public void process(RestXMLTagHandler h, RestXMLParser.XMLTagStack stack, String ns, String name, Attributes attributes) {
                lists.add(RestXMLElementAttributeDataPair.parseAttributes(attributes));
            }
        }, null);
        parse("<a><b type=\"x-model\" n:v=\"2\" xmlns:n=\"urn:n\"/></a>", handler, null);
        // An element without attributes gives null, not an empty list.
        assertNull(lists.get(0));
        // Attributes are named by local name, and the xmlns:n declaration is not among them.
        assertEquals("[type:x-model, v:2]", String.valueOf(lists.get(1)));
    }

    @Test
    public void writerDeclaresDeviceNamespacesAndEscapes() throws Exception {
        RestXMLNSHandler nsHandler = new RestXMLNSHandler(null);
        // learnt from a device document: its prdcfgdyn version wins over the key's default
        parse(DOC.replaceAll("(</?)p:", "$1prdcfgdyn:").replace("xmlns:p=", "xmlns:prdcfgdyn="), null, nsHandler);
        // The keys passed here are declared on the root element. prdcfgdyn uses the learnt
        // 2007/11/05 URI, and ss, unseen in any document, uses its pattern with the default
        // 2007/11/07 in place of *.
        RestXMLWriter writer = new RestXMLWriter(nsHandler, PRDCFGDYN,
                "ss,http://www.hp.com/schemas/imaging/ljs/shopforsuppliesrequest/*,2007/11/07");
        RestXMLWriter.XMLAttributes attributes = new RestXMLWriter.XMLAttributes();
        writer.writeStartTag(PRDCFGDYN, "Root", null);
        // The format is filled first, giving x<y-z&, and is then escaped along with the attribute
        // value.
        writer.writeTag("ss,http://www.hp.com/schemas/imaging/ljs/shopforsuppliesrequest/*,2007/11/07", "Name",
                attributes.clear().add(null, "type", "a\"b"), "%s-%s", "x<y", "z&");
        // dd is not among the writer's keys, so the element declares it itself, with the 1.0 URI.
        writer.writeTag(DD, "Empty", null, null);
        // Raw data goes in unescaped, with its XML declaration and the newline after it dropped.
        writer.writeTagRawData(PRDCFGDYN, "Data", null, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<r>1</r>");
        writer.writeEndTag(PRDCFGDYN, "Root");

        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<prdcfgdyn:Root xmlns:prdcfgdyn=\"http://www.hp.com/schemas/imaging/con/ledm/productconfigdyn/2007/11/05\""
                + " xmlns:ss=\"http://www.hp.com/schemas/imaging/ljs/shopforsuppliesrequest/2007/11/07\">"
                + "<ss:Name type=\"a&quot;b\">x&lt;y-z&amp;</ss:Name>"
                + "<dd:Empty xmlns:dd=\"http://www.hp.com/schemas/imaging/con/dictionaries/1.0/\"/>"
                + "<prdcfgdyn:Data><r>1</r></prdcfgdyn:Data></prdcfgdyn:Root>", writer.getXMLPayload());
        // and it reads back
        RestXMLTagHandler handler = new RestXMLTagHandler();
        handler.setGenericXMLHandler(null, new RestXMLTagHandler.XMLEndTagHandler() {
            @Override
            public void process(RestXMLTagHandler h, RestXMLParser.XMLTagStack stack, String ns, String name, String data) {
                // Stores each element's text under its local name, so Name's escapes read back as
                // the original characters.
                h.setTagData(name, data);
            }
        });
        parse(writer.getXMLPayload(), handler, null);
        assertEquals("x<y-z&", handler.getTagData("Name"));
    }
}
