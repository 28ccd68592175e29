/*
 * Answers HTTP requests from an XML test script in place of a real device, and otherwise passes
 * them to a live HttpClient. The constructor runs a SAX parse of the script through RestXMLParser
 * and a RestXMLTagHandler. Its start and end callbacks build a tree: a TestScript holds
 * ResourceNodes keyed by ResourceType, each ResourceNode holds ResourceLinks, and each
 * ResourceLink holds Results. The same parser is then switched to the verify callbacks, which
 * flatten any XML into lines of text so a POST or PUT body can be compared with an expected file.
 * getHttpResponse finds the node for the request path, picks a link by method and its active flag,
 * builds the response from a Result, and may hand the active flag to another link through an
 * update sequence, all while locked on the TestScript.
 */
package com.hp.sdd.nerdcomm.devcom2;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.ListIterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class DeviceTestHarness {

	private static final String TAG = "DeviceTestHarness";

	// Use non-camel case in constants since they will
	// likely match XML tag names.

	private static final String XML_TAG__TEST_SCRIPT = "TestScript";
	/**
	 * Each name is compared with the SAX qName in the callbacks below, so the script's element
	 * names must match these strings exactly, including case.
	 */
	private static final String XML_TAG__USE_DEVICE = "UseDevice";
	private static final String XML_TAG__RESOURCE_NODE = "ResourceNode";
	private static final String XML_TAG__CONTENT_TYPE = "ContentType";
	private static final String XML_TAG__RESOURCE_TYPE = "ResourceType";
	private static final String XML_TAG__RESOURCE_LINK = "ResourceLink";
	private static final String XML_TAG__RESOURCE_URI = "ResourceURI";
	private static final String XML_TAG__METHOD = "Method";
	private static final String XML_TAG__RESULT = "Result";
	private static final String XML_TAG_ATTRIBUTE__NAME = "name";
	private static final String XML_TAG_ATTRIBUTE__UNITS = "units";
	private static final String XML_TAG__STATUS_CODE = "StatusCode";
	private static final String XML_TAG__IF_MATCH = "IfMatch";
	private static final String XML_TAG__USE_ALWAYS = "UseAlways";
	private static final String XML_TAG__HEADERS = "Headers";
	private static final String XML_TAG__HEADER = "Header";
	private static final String XML_TAG__HEADER_NAME = "HeaderName";
	private static final String XML_TAG__HEADER_VALUE = "HeaderValue";

	private static final String XML_TAG__UPDATE_TEST_SEQUENCE = "UpdateTestSequence";
	private static final String XML_TAG__OLD_NODE = "OldNode";
	private static final String XML_TAG__NEW_NODE = "NewNode";
	/**
	 * InvalidateAfter's text is the timeout, and its units attribute is read by the start handler.
	 */
	private static final String XML_TAG__INVALIDATE_AFTER = "InvalidateAfter";

	/**
	 * The only units value that makes the timeout count uses; any other value, or none, means
	 * seconds.
	 */
	private static final String XML_TAG_ATTRIBUTE_VALUE__COUNT = "count";

	/**
	 * testNodes is keyed by the ResourceType text, and getHttpResponse looks it up with the
	 * request URI's path, so ResourceType must hold that path. useDevice stays null when the
	 * script has no UseDevice tag.
	 */
	private final class TestScript {
		private HashMap<String, ResourceNode> testNodes = new HashMap<String, ResourceNode>();
		private Boolean useDevice = null;
	}

	/**
	 * resourceLinks keeps script order and is searched by method. resourceLinkHash maps a link's
	 * name to the link, keeping only the first link with a given name, and is used only to resolve
	 * the OldNode and NewNode names of an update sequence.
	 */
	private final class ResourceNode {
		private String resourceType = null;
		private String contentType = null;
		private ArrayList<ResourceLink> resourceLinks = new ArrayList<ResourceLink>();
		private HashMap<String,ResourceLink> resourceLinkHash= new HashMap<String,ResourceLink>();
	}

	/**
	 * By default a link is reusable: useAlways is true, so it is not removed after answering.
	 * activeTestNode marks which of several links with the same method answers next.
	 */
	private final class ResourceLink {
		private String resourceLinkName;
		private String resourceURI;
		private String method;
		private ArrayList<Result> resultList;
		private Boolean useAlways;
		private boolean activeTestNode;

		private ResourceLink(String name) {
			resourceLinkName = name;
			resourceURI = null;
			method = null;
			resultList = new ArrayList<Result>();
			useAlways = true;
			activeTestNode = false;
		}
	}
	
	/**
	 * timestamp holds a use counter when byCount is true, and otherwise the epoch milliseconds of
	 * the first use. Setting it back to null restarts either kind of count.
	 */
	private final class UpdateSequence {
		private String oldNode = null;
		private String newNode = null;
		// time base invalidate - value is seconds
		// count base invalidate - value is number of times used
		private Integer timeout = null;
		private Long timestamp = null;
		private boolean byCount = false;
	}
	
	/**
	 * A null code becomes 417 when a response is built. attributes collects the text of child tags
	 * that have no handler of their own, such as IfMatch, keyed by tag name.
	 */
	private final class Result {
		Integer code = null;
		ArrayList<Pair<String,String>> headers = null;
		HashMap<String,String> attributes = new HashMap<String,String>();
		UpdateSequence updateSequence = null;
	}

	/**
	 * Opens a fresh holder object in the tag handler's data slot named after the tag. The end
	 * handler finds the enclosing objects by those same slot names, so only one object of each
	 * kind can be open at a time, and a nested tag of the same name would replace the outer one.
	 */
	private RestXMLTagHandler.XMLStartTagHandler test_script__subfield_start = new RestXMLTagHandler.XMLStartTagHandler() {
		@Override
		public void process(RestXMLTagHandler tagHandler,
				RestXMLParser.XMLTagStack tagStack, String uri, String qName,
				Attributes attributes) {
			if (TextUtils.equals(XML_TAG__TEST_SCRIPT, qName)) {
				tagHandler.setTagData(XML_TAG__TEST_SCRIPT, new TestScript());
				return;
			}
			if (TextUtils.equals(XML_TAG__RESOURCE_NODE, qName)) {
				tagHandler.setTagData(XML_TAG__RESOURCE_NODE,
						new ResourceNode());
				return;
			}
			if (TextUtils.equals(XML_TAG__RESOURCE_LINK, qName)) {
				String name = null;
				if (attributes != null) {
					name = attributes.getValue(XML_TAG_ATTRIBUTE__NAME);
				}
				tagHandler.setTagData(XML_TAG__RESOURCE_LINK, new ResourceLink(
						name));
				return;
			}
			// While a Result is open, child tags with no registered handler go to the generic end
			// handler and land in Result.attributes. The Result end tag removes this handler
			// again.
			if (TextUtils.equals(XML_TAG__RESULT, qName)) {
				tagHandler.setGenericXMLHandler(null,
						test_script_result_other__subfield__end);
				tagHandler.setTagData(XML_TAG__RESULT, new Result());
				return;
			}
			if (TextUtils.equals(XML_TAG__HEADERS, qName)) {
				tagHandler.setTagData(XML_TAG__HEADERS, new ArrayList<Pair<String,String>>());
				return;
			}
			if (TextUtils.equals(XML_TAG__UPDATE_TEST_SEQUENCE, qName)) {
				tagHandler.setTagData(XML_TAG__UPDATE_TEST_SEQUENCE, new UpdateSequence());
				return;
			}
			// The units attribute is only visible at the start tag, so it is kept in the slot
			// until the end tag supplies the number.
			if (TextUtils.equals(XML_TAG__INVALIDATE_AFTER, qName)) {
				String units = null;
				if (attributes != null) {
					units = attributes.getValue(XML_TAG_ATTRIBUTE__UNITS);
				}
				tagHandler.setTagData(XML_TAG__INVALIDATE_AFTER, units);
				return;
			}
			return;
		}
	};

	private RestXMLTagHandler.XMLEndTagHandler test_script__subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {

		@Override
		public void process(RestXMLTagHandler tagHandler,
				RestXMLParser.XMLTagStack tagStack, String uri, String qName, String content) {
			// A script with no usable nodes and UseDevice true adds nothing, so its slot is
			// cleared and the constructor treats the script as invalid. With UseDevice false, or
			// no UseDevice tag, an empty script is still kept.
			if (TextUtils.equals(XML_TAG__TEST_SCRIPT, qName)) {
				TestScript testScript = (TestScript) tagHandler
						.getTagData(XML_TAG__TEST_SCRIPT);
				if (testScript != null) {
					if (testScript.testNodes.isEmpty()) {
						if (testScript.useDevice != null) {
							if (testScript.useDevice) {
								tagHandler.setTagData(XML_TAG__TEST_SCRIPT,
										null);
							}
						}
					}
				}
				return;
			}
			if (TextUtils.equals(XML_TAG__USE_DEVICE, qName)) {
				TestScript testScript = (TestScript) tagHandler
						.getTagData(XML_TAG__TEST_SCRIPT);
				if (testScript != null) {
					// Boolean.valueOf yields true only for "true" in any case; any other text
					// gives false.
					testScript.useDevice = Boolean.valueOf(content);
				}
				return;
			}
			if (TextUtils.equals(XML_TAG__RESOURCE_NODE, qName)) {
				ResourceNode node = (ResourceNode) tagHandler
						.getTagData(XML_TAG__RESOURCE_NODE);
				TestScript testScript = (TestScript) tagHandler
						.getTagData(XML_TAG__TEST_SCRIPT);
				// A node is dropped if it has no ResourceType or no surviving links. A later node
				// with the same ResourceType replaces an earlier one in the map.
				if (node != null) {
					if (TextUtils.isEmpty(node.resourceType)) {
						node = null;
					} else {
						if (node.resourceLinks.isEmpty()) {
							node = null;
						}
					}
				}
				if (testScript != null) {
					if (node != null) {
						testScript.testNodes.put(node.resourceType, node);
					}
				}
				tagHandler.setTagData(XML_TAG__RESOURCE_NODE, null);
				return;
			}
			if (TextUtils.equals(XML_TAG__RESOURCE_TYPE, qName)) {
				ResourceNode node = (ResourceNode) tagHandler
						.getTagData(XML_TAG__RESOURCE_NODE);
				if (node != null) {
					node.resourceType = content;
				}
				return;
			}
			if (TextUtils.equals(XML_TAG__CONTENT_TYPE, qName)) {
				ResourceNode node = (ResourceNode) tagHandler
						.getTagData(XML_TAG__RESOURCE_NODE);
				if (node != null) {
					node.contentType = content;
				}
				return;
			}
			if (TextUtils.equals(XML_TAG__RESOURCE_LINK, qName)) {
				ResourceNode node = (ResourceNode) tagHandler
						.getTagData(XML_TAG__RESOURCE_NODE);
				ResourceLink link = (ResourceLink) tagHandler
						.getTagData(XML_TAG__RESOURCE_LINK);
				
				// A ResourceURI is resolved against the script's directory. A link whose file does
				// not exist is dropped, while a link with no URI is kept and later answers with an
				// empty body.
				if (link != null) {
					if (!TextUtils.isEmpty(link.resourceURI)) {
						File f = new File(parentDir, link.resourceURI);
						if (!f.exists()) {
							link = null;
						}
					}
				}
				if (node != null) {
					if (link != null) {
						node.resourceLinks.add(link);
						// A duplicate name still adds the link to the list, but only the first
						// link with that name can be reached by an update sequence.
						if (!TextUtils.isEmpty(link.resourceLinkName)) {
							if (!node.resourceLinkHash.containsKey(link.resourceLinkName)) {
								node.resourceLinkHash. put(link.resourceLinkName, link);
							}
						}
					}

				}
				tagHandler.setTagData(XML_TAG__RESOURCE_LINK, null);
				return;
			}
			if (TextUtils.equals(XML_TAG__RESOURCE_URI, qName)) {
				ResourceLink link = (ResourceLink) tagHandler
						.getTagData(XML_TAG__RESOURCE_LINK);
				if (link != null) {
					link.resourceURI = content;
				}
				return;
			}
			if (TextUtils.equals(XML_TAG__METHOD, qName)) {
				ResourceLink link = (ResourceLink) tagHandler
						.getTagData(XML_TAG__RESOURCE_LINK);
				if (link != null) {
					link.method = content;
				}
				return;
			}
			if (TextUtils.equals(XML_TAG__USE_ALWAYS, qName)) {
				ResourceLink link = (ResourceLink) tagHandler
						.getTagData(XML_TAG__RESOURCE_LINK);
				if (link != null) {
					link.useAlways = Boolean.valueOf(content);
				}
				return;
			}
			// The Result is attached to the currently open link and its generic child handler is
			// removed. A Result outside a link is discarded.
			if (TextUtils.equals(XML_TAG__RESULT, qName)) {

				ResourceLink link = (ResourceLink) tagHandler
						.getTagData(XML_TAG__RESOURCE_LINK);
				Result result = (Result) tagHandler.getTagData(XML_TAG__RESULT);
				if (link != null) {
					if (result != null) {
						link.resultList.add(result);
					}
				}
				tagHandler.setGenericXMLHandler(null, null);
				tagHandler.setTagData(XML_TAG__RESULT, null);
				return;
			}
			if (TextUtils.equals(XML_TAG__STATUS_CODE, qName)) {
				Result result = (Result) tagHandler.getTagData(XML_TAG__RESULT);
				if (result != null) {
					try {
						// Non-numeric text becomes 417, the same code used when no StatusCode is
						// given.
						result.code = Integer.valueOf(content);
					} catch (NumberFormatException e) {
						result.code = HttpStatus.SC_EXPECTATION_FAILED;
					}
				}
				return;
			}
			if (TextUtils.equals(XML_TAG__HEADERS, qName)) {
				ArrayList<Pair<String,String>> headerList = (ArrayList<Pair<String,String>>) tagHandler.getTagData(XML_TAG__HEADERS);
				Result result = (Result) tagHandler.getTagData(XML_TAG__RESULT);
				if (result != null) {
					// A Headers block outside a Result is built and then discarded.
					result.headers = headerList;
				}
				tagHandler.setTagData(XML_TAG__HEADERS, null);
				return;
			}

			if (TextUtils.equals(XML_TAG__HEADER, qName)) {
				ArrayList<Pair<String,String>> headerList = (ArrayList<Pair<String,String>>) tagHandler.getTagData(XML_TAG__HEADERS);
				if (headerList != null) {
					// The pair uses whatever HeaderName and HeaderValue text was stored, so a
					// missing one becomes null in the pair. Both are cleared so the next Header
					// cannot inherit them.
					headerList.add(Pair.create((String) tagHandler.getTagData(XML_TAG__HEADER_NAME), (String) tagHandler.getTagData(XML_TAG__HEADER_VALUE)));
				}
				tagHandler.setTagData(XML_TAG__HEADER_NAME, null);
				tagHandler.setTagData(XML_TAG__HEADER_VALUE, null);
				return;
			}

			if (TextUtils.equals(XML_TAG__HEADER_NAME, qName)) {
				tagHandler.setTagData(XML_TAG__HEADER_NAME, content);
				return;
			}
			
			if (TextUtils.equals(XML_TAG__HEADER_VALUE, qName)) {
				tagHandler.setTagData(XML_TAG__HEADER_VALUE, content);
				return;
			}
			
			// For example, units="count" with text 3 gives timeout 3 counted in uses, while any
			// other units with text 30 gives 30 seconds. Text that is not a number leaves timeout
			// null, and getHttpResponse then switches on the first use.
			if (TextUtils.equals(XML_TAG__INVALIDATE_AFTER, qName)) {
				String units = (String) tagHandler.getTagData(XML_TAG__INVALIDATE_AFTER);
				UpdateSequence u = (UpdateSequence) tagHandler.getTagData(XML_TAG__UPDATE_TEST_SEQUENCE);
				if (u != null) {
					try {
						u.timeout = Integer.valueOf(content);
						if (!TextUtils.isEmpty(units)) {
							u.byCount = TextUtils.equals(XML_TAG_ATTRIBUTE_VALUE__COUNT, units);
						} else {
							u.byCount = false;
						}
					} catch (NumberFormatException e) {
						u.timeout = null;
					}
				}
				tagHandler.setTagData(XML_TAG__INVALIDATE_AFTER, null);
				return;
			}
			
			// A sequence without a NewNode is discarded, and a kept sequence replaces any earlier
			// one on the current Result.
			if (TextUtils.equals(XML_TAG__UPDATE_TEST_SEQUENCE, qName)) {
				UpdateSequence u = (UpdateSequence) tagHandler.getTagData(XML_TAG__UPDATE_TEST_SEQUENCE);
				if (u != null) {
					if (TextUtils.isEmpty(u.newNode)) {
						u = null;
					}
				}
				Result result = (Result) tagHandler.getTagData(XML_TAG__RESULT);
				if (result != null) {
					result.updateSequence = u;
				}
				return;
			}
			// Left empty, OldNode means the link that answered the request.
			if (TextUtils.equals(XML_TAG__OLD_NODE, qName)) {
				UpdateSequence u = (UpdateSequence) tagHandler.getTagData(XML_TAG__UPDATE_TEST_SEQUENCE);
				if (u != null) {
					u.oldNode = content;
				}
				return;
			}
			if (TextUtils.equals(XML_TAG__NEW_NODE, qName)) {
				UpdateSequence u = (UpdateSequence) tagHandler.getTagData(XML_TAG__UPDATE_TEST_SEQUENCE);
				if (u != null) {
					u.newNode = content;
				}
				return;
			}
			// unknown or unwanted tag
			return;
		}
	};

	/**
	 * Stores each child tag's text under its tag name, so a repeated tag keeps only its last text.
	 * IfMatch has no registration in the constructor and reaches getHttpResponse by this path.
	 */
	private RestXMLTagHandler.XMLEndTagHandler test_script_result_other__subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {

		@Override
		public void process(RestXMLTagHandler tagHandler,
				RestXMLParser.XMLTagStack tagStack, String uri, String qName, String content) {
			Result result = (Result) tagHandler.getTagData(XML_TAG__RESULT);
			if (result != null) {
				result.attributes.put(qName, content);
			}
		}
	};

	/**
	 * Flattens a start tag into lines: the namespace URI if present, the name, then each attribute
	 * as prefix, name and value. Attributes are sorted first so their source order does not
	 * matter. The data slots are reused here: the TEST_SCRIPT slot holds the StringBuilder and the
	 * RESOURCE_NODE slot holds the attribute collector, both set by getHttpResponse before each
	 * parse. The collector is cleared after each tag.
	 */
	private RestXMLTagHandler.XMLStartTagHandler verify__subfield_start = new RestXMLTagHandler.XMLStartTagHandler() {

		@Override
		public void process(RestXMLTagHandler tagHandler,
				RestXMLParser.XMLTagStack tagStack, String uri, String qName,
				Attributes attributes) {
			StringBuilder stringBuilder = (StringBuilder) tagHandler
					.getTagData(XML_TAG__TEST_SCRIPT);
			// stringBuilder should not be null
			if (!TextUtils.isEmpty(uri)) {
				stringBuilder.append(uri).append('\n');
			}
			stringBuilder.append(qName).append('\n');
			if (attributes != null) {
				if (attributes.getLength() > 0) {
					RestXMLWriter.XMLAttributes orderedAttributes = (RestXMLWriter.XMLAttributes) tagHandler
							.getTagData(XML_TAG__RESOURCE_NODE);

					// orderedAttributes should not be null

					for (int i = 0; i < attributes.getLength(); i++) {
						orderedAttributes.add(attributes.getURI(i),
								attributes.getLocalName(i),
								attributes.getValue(i));
					}
					ArrayList<RestXMLWriter.XMLAttributes.Attribute> list = orderedAttributes
							.getAttributeList();
					Collections.sort(list);
					ListIterator<RestXMLWriter.XMLAttributes.Attribute> iter = list.listIterator();
					while (iter.hasNext()) {
						RestXMLWriter.XMLAttributes.Attribute attribute = iter
								.next();
						stringBuilder.append(attribute.prefix).append('\n');
						stringBuilder.append(attribute.name).append('\n');
						stringBuilder.append(attribute.value).append('\n');
					}
					orderedAttributes.clear();
				}
			}
		}
	};

	/**
	 * Adds the end tag's URI, name and text, so two documents give the same string only when their
	 * tags, sorted attributes and text match in document order.
	 */
	private RestXMLTagHandler.XMLEndTagHandler verify__subfield__end = new RestXMLTagHandler.XMLEndTagHandler() {

		@Override
		public void process(RestXMLTagHandler tagHandler,
				RestXMLParser.XMLTagStack tagStack, String uri, String qName, String content) {
			StringBuilder stringBuilder = (StringBuilder) tagHandler
					.getTagData(XML_TAG__TEST_SCRIPT);
			if (!TextUtils.isEmpty(uri)) {
				stringBuilder.append(uri).append('\n');
			}
			stringBuilder.append(qName).append('\n');
			stringBuilder.append(content).append('\n');
		}
	};

	/**
	 * Stays null unless the script parsed into a valid TestScript.
	 */
	RestXMLTagHandler verifyTagHandler = null;
	
	/**
	 * The base directory for every ResourceURI, taken from the script file's parent.
	 */
	private File parentDir = null;
	TestScript testScript = null;
	/**
	 * After the script is read, this parser and reader are reused to flatten request and expected
	 * bodies.
	 */
	RestXMLParser parser = null;
	XMLReader xmlParser = null;
	
	/**
	 * Leaves testScript null, so testScriptValid is false, useDevice is true, and every request
	 * goes to the HttpClient.
	 */
	DeviceTestHarness() {
		
	}

	/**
	 * If the file does not exist, nothing is set and the harness passes all requests through. An
	 * exception is only logged, and fields set before it stay set while testScript stays null.
	 */
	public DeviceTestHarness(File script) {
		try {
			if (script.exists()) {
				this.parentDir = script.getParentFile();
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				SAXParser saxParser = factory.newSAXParser();
				xmlParser = saxParser.getXMLReader();
				parser = new RestXMLParser();
				xmlParser.setContentHandler(parser);

				RestXMLTagHandler scriptTagHandler = new RestXMLTagHandler();
				scriptTagHandler.setXMLHandler(XML_TAG__TEST_SCRIPT,
						test_script__subfield_start, test_script__subfield__end);
				scriptTagHandler.setXMLHandler(XML_TAG__USE_DEVICE, null,
						test_script__subfield__end);
				scriptTagHandler.setXMLHandler(XML_TAG__RESOURCE_NODE,
						test_script__subfield_start, test_script__subfield__end);
				scriptTagHandler.setXMLHandler(XML_TAG__RESOURCE_TYPE, null,
						test_script__subfield__end);
				scriptTagHandler.setXMLHandler(XML_TAG__CONTENT_TYPE, null,
						test_script__subfield__end);
				scriptTagHandler.setXMLHandler(XML_TAG__RESOURCE_LINK,
						test_script__subfield_start, test_script__subfield__end);
				scriptTagHandler.setXMLHandler(XML_TAG__RESOURCE_URI, null,
						test_script__subfield__end);
				scriptTagHandler.setXMLHandler(XML_TAG__METHOD, null,
						test_script__subfield__end);
				scriptTagHandler.setXMLHandler(XML_TAG__RESULT,
						test_script__subfield_start, test_script__subfield__end);
				scriptTagHandler.setXMLHandler(XML_TAG__STATUS_CODE, null,
						test_script__subfield__end);
				scriptTagHandler.setXMLHandler(XML_TAG__USE_ALWAYS, null,
						test_script__subfield__end);
				scriptTagHandler.setXMLHandler(XML_TAG__HEADERS,
						test_script__subfield_start, test_script__subfield__end);
				scriptTagHandler.setXMLHandler(XML_TAG__HEADER,
						null, test_script__subfield__end);
				scriptTagHandler.setXMLHandler(XML_TAG__HEADER_NAME,
						null, test_script__subfield__end);
				scriptTagHandler.setXMLHandler(XML_TAG__HEADER_VALUE,
						null, test_script__subfield__end);
				scriptTagHandler.setXMLHandler(XML_TAG__UPDATE_TEST_SEQUENCE,
						test_script__subfield_start, test_script__subfield__end);
				scriptTagHandler.setXMLHandler(XML_TAG__OLD_NODE,
						null, test_script__subfield__end);
				scriptTagHandler.setXMLHandler(XML_TAG__NEW_NODE,
						null, test_script__subfield__end);
				scriptTagHandler.setXMLHandler(XML_TAG__INVALIDATE_AFTER,
						test_script__subfield_start, test_script__subfield__end);

				// Every tag the script uses is registered above before parsing starts. Any tag not
				// listed is ignored unless a Result's generic handler is active.
				parser.setHandlers(scriptTagHandler, null);

				FileInputStream scriptStream = new FileInputStream(script);
				try {
					xmlParser.parse(new InputSource(scriptStream));
				} finally {
					scriptStream.close();
				}
				
				// Swaps the parser over to the flattening callbacks, so every later parse in
				// getHttpResponse builds comparison strings instead of script objects.
				verifyTagHandler = new RestXMLTagHandler();
				verifyTagHandler.setGenericXMLHandler(
						verify__subfield_start,
						verify__subfield__end);
				parser.setHandlers(verifyTagHandler, null);
				
				// The slot is null if the file had no TestScript root, or if the end handler
				// cleared it as empty.
				TestScript t = (TestScript) scriptTagHandler.getTagData(XML_TAG__TEST_SCRIPT);
				if (t == null) {
					// the test script is invalid in some way
					verifyTagHandler = null;
					xmlParser = null;
					parser = null;
					parentDir = null;
				} else {
					testScript = t;
				}
			}
		} catch (ParserConfigurationException e) {
			Log.wtf(TAG, "Could not create main parser: " + e);
			// or rather, programmer error
			e.printStackTrace();
		} catch (SAXException e) {
			Log.wtf(TAG, "Could not create main parser: " + e);
			// or rather, programmer error
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			// unlikely
			Log.wtf(TAG, "script file not found");
			e.printStackTrace();
		} catch (IOException e) {
			// unlikely
			Log.wtf(TAG, "io exception");
			e.printStackTrace();
		}
	}
	
	boolean testScriptValid () {
		return testScript != null;
	}
	
	/*
	 * This will return true even if the test script has not been
	 * read in or is not valid.
	 */
	boolean useDevice () {
		// A UseDevice tag with any text other than "true" makes this false.
		boolean result = true;
		if (testScript != null) {
			if (testScript.useDevice != null) {
				result = testScript.useDevice;
			}
		}
		return result;
	}
	 
	/**
	 * Returns a scripted response when a link matches. Otherwise it returns a 424 when the script
	 * says not to use the device, or else the HttpClient's response. It can return null when there
	 * is no scripted answer and httpClient is null.
	 */
	HttpResponse getHttpResponse(DefaultHttpClient httpClient, HttpRequestBase request) throws ClientProtocolException, IOException {
		HttpResponse response = null;
		if (testScript != null) {
			if (request != null) {
				// The lock covers changes to active flags, use counters and link removal, and the
				// reuse of the single parser and verify handler.
				synchronized (testScript) {
					
					ResourceNode testNode = null;
					ResourceLink testLink = null;
					Result result = null;
				
					URI uri = request.getURI();
				
					if (uri != null) {
						// Only the path is matched; the host and query are ignored. For example, a
						// ResourceType of /a/b.xml matches a request for /a/b.xml?x=1.
						testNode = testScript.testNodes.get(uri.getPath());
					}
					if (testNode != null) {
						boolean lookForActiveNode = true;
						// Two passes: the first takes a link with the request's method that is
						// already active, and the second takes the first link with that method.
						// For example, with links GET A and GET B, where B is active, B answers;
						// with neither active, A answers and becomes active. Once a link is found
						// the second pass does nothing.
						while (true) {
							// first look for an active node
							// if not found, look for the first matching node
							ListIterator<ResourceLink> linkIterator = testNode.resourceLinks.listIterator();
							while ((testLink == null) && linkIterator.hasNext()) {
								ResourceLink link = linkIterator.next();
								// The comparison is exact and case-sensitive, and a link with no
								// Method never matches.
								if (request.getMethod().equals(link.method)) {
									if (lookForActiveNode) {
										if (link.activeTestNode) {
											testLink = link;
										}
									} else {
										testLink = link;
									}
								}
							}
							if (testLink != null) {
								if (!testLink.activeTestNode) {
									/*
									 * if we got here, there was at least one link with matching method
									 * and there was no active test node
									 * so, just set the first found as active
									 */
									testLink.activeTestNode = true;
								}
							}
							if (!lookForActiveNode) {
								break;
							} else {
								lookForActiveNode = false;
							}
						}
					}
					if (testLink != null) {
						if (TextUtils.equals(HttpGet.METHOD_NAME, request.getMethod())) {
							// GET ignores IfMatch and uses the first Result. With no Results, an
							// empty Result gives status 417 and no headers.
							result = testLink.resultList.isEmpty() ? new Result() : testLink.resultList.get(0);
							response = new BasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, result.code != null ? result.code : HttpStatus.SC_EXPECTATION_FAILED, "why not"));
							if (result.headers != null) {
								ListIterator<Pair<String,String>> headersIter = result.headers.listIterator();
								while (headersIter.hasNext()) {
									Pair<String,String> entry = headersIter.next();
									response.addHeader(new BasicHeader(entry.first, entry.second));
								}
							}
							AbstractHttpEntity entity;
							if (TextUtils.isEmpty(testLink.resourceURI)) {
								// make an empty response
								entity = new StringEntity("");
							} else {
								entity = new FileEntity(new File(parentDir, testLink.resourceURI), 
									testNode.contentType);
							}
							// The content type is set again on the entity, and it is null when the
							// node gave no ContentType.
							entity.setContentType(testNode.contentType);
							response.setEntity(entity);
						} else if (TextUtils.equals(HttpPost.METHOD_NAME, request.getMethod()) ||
								TextUtils.equals(HttpPut.METHOD_NAME, request.getMethod())) {
							// POST and PUT requests are assumed to be entity-enclosing.
							HttpEntityEnclosingRequestBase requestWithData = (HttpEntityEnclosingRequestBase) request;
							RestXMLWriter.XMLAttributes attributes = new RestXMLWriter.XMLAttributes();
							StringBuilder stringBuilder1 = new StringBuilder();
							StringBuilder stringBuilder2 = new StringBuilder();
							// The request body is flattened into stringBuilder1 and the expected
							// file into stringBuilder2 with the same handler. Parse errors are
							// ignored, so whatever was flattened before the error is compared.
							verifyTagHandler.setTagData(XML_TAG__TEST_SCRIPT, stringBuilder1);
							verifyTagHandler.setTagData(XML_TAG__RESOURCE_NODE, attributes);
							// add data from request to stringBuilder
							HttpEntity requestDataEntity = requestWithData.getEntity();
							if (requestDataEntity != null) {
								try {
									xmlParser.parse(new InputSource(requestDataEntity.getContent()));
								} catch (Exception e) {
									// keep going
								}
							}
							verifyTagHandler.cleanupData();
							
							verifyTagHandler.setTagData(XML_TAG__TEST_SCRIPT, stringBuilder2);
							verifyTagHandler.setTagData(XML_TAG__RESOURCE_NODE, attributes);
							AbstractHttpEntity expectedDataEntity;
							if (TextUtils.isEmpty(testLink.resourceURI)) {
								// make an empty response
								expectedDataEntity = new StringEntity("");
							} else {
								expectedDataEntity = new FileEntity(new File(parentDir, testLink.resourceURI), 
									testNode.contentType);
							}
							try {
								InputStream expectedStream = expectedDataEntity.getContent();
								try {
									xmlParser.parse(new InputSource(expectedStream));
								} finally {
									expectedStream.close();
								}
							} catch (Exception e) {
								// keep going
							}
							verifyTagHandler.cleanupData();

							// fake test for ifMatch - does data match
							
							boolean matchCondition = TextUtils.equals(stringBuilder1.toString(), stringBuilder2.toString());
							result = null;

							// The first Result whose IfMatch text parses to the same boolean wins.
							// Text other than "true" counts as false.
							ListIterator<Result> iter = testLink.resultList.listIterator();
							while (result == null && iter.hasNext()) {
								Result r = iter.next();
								if (r.attributes.containsKey(XML_TAG__IF_MATCH)) {
									if (matchCondition == Boolean.parseBoolean(r.attributes.get(XML_TAG__IF_MATCH))) {
										result = r;
									}
								}
							}
							// If no Result carries a matching IfMatch, the first Result answers,
							// or an empty one when there are none.
							if (result == null) {
								result = testLink.resultList.isEmpty() ? new Result() : testLink.resultList.get(0);
							}
							// create response
							response = new BasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, result.code != null ? result.code : HttpStatus.SC_EXPECTATION_FAILED, "why not"));
							if (result.headers != null) {
								ListIterator<Pair<String,String>> headersIter = result.headers.listIterator();
								while (headersIter.hasNext()) {
									Pair<String,String> entry = headersIter.next();
									response.addHeader(new BasicHeader(entry.first, entry.second));
								}
							}
							// an empty response for a put or post
							StringEntity emptyEntity = new StringEntity("");
							response.setEntity(emptyEntity);
						}
						
						/*
						 * we do not want to invalidate the test node if it is supposed to stay active.
						 * that means there is some update sequence to consider
						 */
						if (result != null) {
							if (result.updateSequence != null) {
								boolean doUpdate = false;
								ResourceLink oldNode = null;
								ResourceLink newNode = null;
								
								if (result.updateSequence.timeout != null) {
									// Counting example with timeout 3: the first and second uses
									// store 1 and 2, and the third reaches 3 and switches. The
									// counter is then reset to null.
									if (result.updateSequence.byCount) {
										long byCountTime = 0;
										if (result.updateSequence.timestamp != null) {
											byCountTime = result.updateSequence.timestamp;
										}
										byCountTime++;
										if (byCountTime >= result.updateSequence.timeout) {
											doUpdate = true;
										} else {
											doUpdate = false;
										}
										result.updateSequence.timestamp = byCountTime;
									} else {
										// The first use only records the time. A later use
										// switches once at least timeout seconds have passed since
										// then.
										if (result.updateSequence.timestamp != null) {
											long elapsedTime = (System.currentTimeMillis() - result.updateSequence.timestamp) / 1000;
											if (elapsedTime >= result.updateSequence.timeout) {
												doUpdate = true;
											} else {
												doUpdate = false;
											}
										} else {
											// by seconds, and no timestamp, set it to now;
											result.updateSequence.timestamp = System.currentTimeMillis();
										}
									}
								} else {
									// no valid timeout, update now
									doUpdate = true;
								}
								
							
								if (doUpdate) {
									// The names are looked up in resourceLinkHash. If NewNode
									// names no link, or OldNode names a missing one, nothing
									// changes, although a use counter has already been stored.
									if (TextUtils.isEmpty(result.updateSequence.oldNode)) {
										oldNode = testLink;
									} else {
										oldNode = testNode.resourceLinkHash.get(result.updateSequence.oldNode);
									}
									newNode = testNode.resourceLinkHash.get(result.updateSequence.newNode);
								}
								
								if (newNode != null && oldNode != null) {
									// Both kinds of old link lose the active flag, so the next
									// request picks the new link in the first pass. A non-reusable
									// old link is also removed from both the list and the name
									// map.
									if (!oldNode.useAlways) {
										testNode.resourceLinks.remove(oldNode);
										testNode.resourceLinkHash.remove(oldNode.resourceLinkName);
									}
									oldNode.activeTestNode = false;
									result.updateSequence.timestamp = null;
									newNode.activeTestNode = true;
								} 
							} else {
								// Without a sequence, a single-use link is removed after
								// answering. When the node has no links left, its path is dropped,
								// and later requests get the 424 or go to the HttpClient.
								if (!testLink.useAlways) {
									testNode.resourceLinks.remove(testLink);
									if (testNode.resourceLinks.isEmpty()) {
										testScript.testNodes.remove(uri.getPath());
									}
								}
							}
						}
					}
					if (response == null) {
						// Only an explicit UseDevice of false produces the 424; with no UseDevice
						// tag, requests fall through to the HttpClient.
						if (testScript.useDevice != null && !testScript.useDevice) {
							// no scripted response and the device is not to be used,
							// so make one.
					        response = new BasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, 424, "why not"));
							// give the caller an empty data entity
					        StringEntity emptyEntity = new StringEntity("");
					        response.setEntity(emptyEntity);
						}
					}
				}
			}
		}
        // Also reached when there is no valid script or the request is null.
        if (response == null && httpClient != null) {
        	// let the real http client do its thing.
			response = httpClient.execute(request);
        }
        return response;
	}
}
