/*
 * Sets the shared reseller parser to read "dealer" elements whose logo text comes from
 * "dealer_logo".
 */
package com.hp.esupplies.shopping.parser;

public class CIResellerParser extends ResellerParser {

    public CIResellerParser ()
    {
        super ();
        setDealerTag ( "dealer" );
        setIDTag ( "id" );
        setNameTag ( "name" );
        setLogoTag ( "dealer_logo" );
    }
}
