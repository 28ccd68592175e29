/*
 * Sets the shared reseller parser to read "reseller" elements whose logo text comes from
 * "logo_square".
 */
package com.hp.esupplies.shopping.parser;

public class EzBuyResellerParser extends ResellerParser {

    public EzBuyResellerParser ()
    {
        super ();
        setDealerTag ( "reseller" );
        setIDTag ( "id" );
        setNameTag ( "name" );
        setLogoTag ( "logo_square" );
    }
}
