/*
 * Builds one Message from an XML reward reply as SAX callbacks arrive. startElement creates the
 * Message on MESSAGE and opens a fresh mInnerText buffer for each element whose text is wanted.
 * characters appends to that buffer only while it is non-null, and endElement copies the buffer
 * into a Message field or into a pending link or terms value. Flags for LINK, TERMS and the three
 * IMAGE sizes decide which child elements are captured. Link and terms parts collect in fields and
 * become ButtonData and TandCData when their enclosing element closes. Callers read the result
 * with getMessage after the parse.
 */
package com.hp.esupplies.loyaltyengine.parser;

import com.hp.esupplies.messagecenter.Message;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MessageParser extends DefaultHandler {

	/**
	 * Holds the message built from parsing.
	 */
	private Message mMessage; 
	/**
	 * Text of the element being read. While it is null, character data is dropped. Each captured
	 * start tag replaces it with an empty builder.
	 */
	private StringBuilder mInnerText;
	/**
	 * Link parts read from LINK children. They are combined only when LINK closes.
	 */
	private String mLinkURL;
	private String mLinkText;
	private String mLinkMethod;
	private String mLinkPayload;
	private String mLinkHeader;

	/** Flag to know if we're processing the Link "level" of the message. */
	private boolean linkOn; 

	
	/**
	 * Records which IMAGE size is open, so endElement knows which graphic setter gets the text.
	 */
	private boolean imageSmallOn;
	private boolean imageMediumOn;
	private boolean imageLargeOn;
	
	/**
	 * True between the TERMS start and end tags. It gates the two terms child elements.
	 */
	private boolean mTNCOn;
	private String mTNCURL;
	private String mTNCText;
	
	public Message getMessage() {
		return this.mMessage;
	}
	
	public MessageParser() {
		super();
	}
	
    @Override
    public void characters(char[] c_array, int start, int length)
    throws SAXException
    { 
    	super.characters(c_array, start, length);

    	// The null check skips text outside captured elements, such as whitespace after a plain
    	// field has closed and cleared the buffer.
    	if (length > 0 && mInnerText != null) {
    		
    		mInnerText.append(c_array, start, length);
    	}

    }
    
    @Override
    public void startElement(String uri, String localName, String name, Attributes attrs)
    throws SAXException
    {
    
    	if(localName.equalsIgnoreCase("MESSAGE"))
    	{
    		this.mMessage = new Message();
    	}
    	else if(localName.equalsIgnoreCase("MESSAGE_TYPE")) {
    		mInnerText = new StringBuilder(); 
    	}
    	else if(localName.equalsIgnoreCase("REWARD_ID")) {
    		mInnerText = new StringBuilder(); 
    	}else if(localName.equalsIgnoreCase("REWARD_NAME")) {
    		mInnerText = new StringBuilder(); 
    	}
    	else if(localName.equalsIgnoreCase("TITLE")) {
    		mInnerText = new StringBuilder(); 
    	}
    	else if(localName.equalsIgnoreCase("DESCRIPTION")) {
    		mInnerText = new StringBuilder(); 
    	}
    	else if(localName.equalsIgnoreCase("IMAGE") && attrs.getValue("name").equals("small")) {
    		this.imageSmallOn = true;
    		mInnerText = new StringBuilder(); 
    	}
    	else if(localName.equalsIgnoreCase("IMAGE") && attrs.getValue("name").equals("medium")) {
    		this.imageMediumOn = true;
    		mInnerText = new StringBuilder(); 
    	}
    	else if(localName.equalsIgnoreCase("IMAGE") && attrs.getValue("name").equals("large")) {
    		this.imageLargeOn = true;
    		mInnerText = new StringBuilder(); 
    	}
    	else if(localName.equalsIgnoreCase("LINK")) {
    		// LINK only sets the flag. URL, TEXT, METHOD, PAYLOAD and HEADERS are captured only
    		// while it is set, so those names elsewhere are ignored.
    		this.linkOn = true;
    	}
    	else if(localName.equalsIgnoreCase("URL") && this.linkOn) {
    		mInnerText = new StringBuilder();
    	}
    	else if(localName.equalsIgnoreCase("TEXT") && this.linkOn) {
    		mInnerText = new StringBuilder();
    	}
    	else if(localName.equalsIgnoreCase("METHOD") && this.linkOn) {
    		mInnerText = new StringBuilder();
    	}
    	else if(localName.equalsIgnoreCase("PAYLOAD") && this.linkOn) {
    		mInnerText = new StringBuilder();
    	}
    	else if(localName.equalsIgnoreCase("HEADERS") && this.linkOn) {
    		mInnerText = new StringBuilder();
    	}
    	else if(localName.equalsIgnoreCase("TERMS")) {
    		//This Message has a Terms and Conditions
    		this.mTNCOn = true;
    		
    	}
    	else if(localName.equalsIgnoreCase("TERMS_URL_LOCATION") && this.mTNCOn) {
    		mInnerText = new StringBuilder();
    	}
    	else if(localName.equalsIgnoreCase("TERMS_URL_TEXT") && this.mTNCOn) {
    		mInnerText = new StringBuilder(); 
    	}
    }
    
    @Override
    public void endElement(String uri, String localName, String name)
    throws SAXException
    {
    	// A MESSAGE start tag must come before these elements, because mMessage is written here.
    	if(localName.equalsIgnoreCase("MESSAGE_TYPE")) {
    		mMessage.setMessageType(mInnerText.toString());
    		mInnerText = null;
    	}
    	else if(localName.equalsIgnoreCase("REWARD_ID")) {
    		mMessage.setId(mInnerText.toString());
    		mInnerText = null;
    	}
    	else if(localName.equalsIgnoreCase("REWARD_NAME")) {
    		mMessage.setRewardName(mInnerText.toString());
    		mInnerText = null;
    	}
    	else if(localName.equalsIgnoreCase("TITLE")) {
    		mMessage.setTitle(mInnerText.toString());
    		mInnerText = null;
    	}
    	else if(localName.equalsIgnoreCase("DESCRIPTION")) {
    		mMessage.setDescription(mInnerText.toString());
    		mInnerText = null;
    	}
    	else if(localName.equalsIgnoreCase("IMAGE") && this.imageSmallOn) {
    		this.imageSmallOn = false;
    		mMessage.setGraphicSmall(mInnerText.toString());
    	}
    	else if(localName.equalsIgnoreCase("IMAGE") && this.imageMediumOn) {
    		this.imageMediumOn = false;
    		mMessage.setGraphicMedium(mInnerText.toString());
    	}
    	else if(localName.equalsIgnoreCase("IMAGE") && this.imageLargeOn) {
    		this.imageLargeOn = false;
    		mMessage.setGraphicLarge(mInnerText.toString());

    	}
    	else if(localName.equalsIgnoreCase("LINK")) {
    		// ButtonData receives whatever link parts have been read. A part absent from this LINK
    		// is null, or keeps its value from an earlier LINK in the same parse.
    		this.mMessage.setButtonData(new Message.ButtonData(mLinkURL, mLinkText, mLinkMethod, mLinkPayload, mLinkHeader));
    		this.linkOn = false;
    	}
    	else if(localName.equalsIgnoreCase("URL") && this.linkOn) {
    		// After each link part, the buffer is replaced with an empty builder instead of null.
    		// Text between link children therefore collects there until the next captured start
    		// tag replaces it.
    		this.mLinkURL = mInnerText.toString();
    		mInnerText = new StringBuilder();
    	}
    	else if(localName.equalsIgnoreCase("TEXT") && this.linkOn) {
    		this.mLinkText = mInnerText.toString();
    		mInnerText = new StringBuilder();
		}
    	else if(localName.equalsIgnoreCase("METHOD") && this.linkOn) {
    		this.mLinkMethod = mInnerText.toString();
    		mInnerText = new StringBuilder();
		}
    	else if(localName.equalsIgnoreCase("PAYLOAD") && this.linkOn) {
    		this.mLinkPayload = mInnerText.toString();
    		mInnerText = new StringBuilder();
		}
    	else if(localName.equalsIgnoreCase("HEADERS") && this.linkOn) {
    		this.mLinkHeader = mInnerText.toString();
    		mInnerText = new StringBuilder();
		}
    	else if(localName.equalsIgnoreCase("TERMS")) {
    		//This Message has a Terms and Conditions
    		this.mTNCOn = false;
    		// Text goes first and URL second. Either one is null if its element never appeared
    		// during this parse.
    		this.mMessage.setTandCData(new Message.TandCData(mTNCText, mTNCURL));
    	}
    	else if(localName.equalsIgnoreCase("TERMS_URL_LOCATION") && this.mTNCOn) {
    		this.mTNCURL = mInnerText.toString();
    		mInnerText = null; 
    	}
    	else if(localName.equalsIgnoreCase("TERMS_URL_TEXT") && this.mTNCOn) {
    		this.mTNCText = mInnerText.toString();
    		mInnerText = null; 
    	}
    }
  
}
