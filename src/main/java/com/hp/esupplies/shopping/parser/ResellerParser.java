/*
 * SAX handler that turns a reseller XML feed into a list of CIDealer objects, using element names
 * that subclasses set through the four setters before parsing. startDocument creates a fresh list.
 * startElement either opens a dealer or starts a text buffer for a name or logo element, and
 * characters fills that buffer. endElement stores the buffered text on the current dealer, or
 * appends the finished dealer to the list.
 */
package com.hp.esupplies.shopping.parser;

import com.hp.esupplies.shoppingServices.CI.CIDealer;

import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class ResellerParser extends DefaultHandler {

    protected String mDealerTag;
    protected String mNameTag;
    protected String mLogoTag;
    protected String mIDTag;
    protected List<CIDealer> mDealers;
    protected StringBuilder mInnerText; //any content inside <>...</> gets added to this buffer
    /**
     * Dealer being built between a dealer start and end tag; null outside one.
     */
    protected CIDealer mTempDealer;

    public ResellerParser ()
    {
        super ();
    }

    //These values are fundamentally dependent on the structure of the XML returned
    //by the server.

    public void setDealerTag ( String aTag )
    {
        mDealerTag = aTag;
    }

    public void setIDTag ( String aTag )
    {
        mIDTag = aTag;
    }

    public void setNameTag ( String aTag )
    {
        mNameTag = aTag;
    }

    public void setLogoTag ( String aTag )
    {
        mLogoTag = aTag;
    }

    /**
     * Holds only dealers whose closing tag was seen; null until startDocument has run.
     */
    public List<CIDealer> getParsedReSellers ()
    {
        return mDealers;
    }

    @Override
    public void characters ( char[] chars, int start, int length ) throws SAXException
    {
        super.characters ( chars, start, length );
        // SAX may split one text run across several calls, so chunks are appended; text outside a
        // name or logo element is dropped while the buffer is null.
        if ( ( length > 0 ) && ( mInnerText != null ) )
        {
            mInnerText.append ( chars, start, length );
        }
    }

    @Override
    public void startDocument () throws SAXException
    {
        super.startDocument ();
        // A new list for each parse, so reusing the handler does not mix results from earlier
        // documents.
        mDealers = new LinkedList<CIDealer>();
    }

    @Override
    public void startElement ( String uri, String localName, String qName, Attributes attributes ) throws SAXException
    {
        super.startElement ( uri, localName, qName, attributes );

        // Tags compare ignoring case; the dealer ID is read from an attribute of the dealer
        // element, not from child text.
        if ( localName.equalsIgnoreCase ( mDealerTag ) )
        {
            mTempDealer = new CIDealer ();
            mTempDealer.setDealerID ( attributes.getValue ( mIDTag ) );
        }
        else if ( localName.equalsIgnoreCase ( mNameTag ) )
        {
            mInnerText = new StringBuilder();
        }
        else if ( localName.equalsIgnoreCase ( mLogoTag ) )
        {
            mInnerText = new StringBuilder ();
        }
    }

    @Override
    public void endElement ( String uri, String localName, String qName ) throws SAXException
    {
        super.endElement ( uri, localName, qName );
        if ( localName.equalsIgnoreCase ( mDealerTag ) )
        {
            mDealers.add(mTempDealer);
            mTempDealer = null;
        }
        else if ( localName.equalsIgnoreCase ( mNameTag ) )
        {
            // Name and logo closings write into mTempDealer, so those elements are expected inside
            // a dealer element.
            mTempDealer.setDealerName ( mInnerText.toString() );
            mInnerText = null;
        }
        else if ( localName.equalsIgnoreCase ( mLogoTag ) )
        {
            mTempDealer.setDealerLogoUrl ( mInnerText.toString() );
            mInnerText = null;
        }
    }

}
