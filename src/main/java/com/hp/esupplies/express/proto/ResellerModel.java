/*
 * Maps a ResellerModel XML element onto a reseller's three logo URLs, dealer id, reseller name and
 * trading name. It inherits the optional ERRORS element, so callers can check isError() before
 * they use the fields.
 */
package com.hp.esupplies.express.proto;

import com.hp.esupplies.express.response.MayHaveErrorsResponse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "ResellerModel")
public class ResellerModel extends MayHaveErrorsResponse {
    /*
    <LogoUrlLarge/>
    <LogoUrlMedium/>
    <LogoUrlSmall/>
    <DealerId></DealerId>
    <ResellerName></ResellerName>
    <TradingName/>
    */
    @Element(name = "LogoUrlLarge", required = false)
    private String mLogoUrlLarge;

    @Element(name = "LogoUrlMedium", required = false)
    private String mLogoUrlMedium;

    @Element(name = "LogoUrlSmall", required = false)
    private String mLogoUrlSmall;

    /**
     * DealerId and ResellerName have no required=false, so Simple XML treats them as mandatory and
     * fails the read when either is missing.
     */
    @Element(name = "DealerId")
    private String mDealerId;

    @Element(name = "ResellerName")
    private String mResellerName;

    @Element(name = "TradingName", required = false)
    private String mTradingName;


    /**
     * Returns the DealerId value; callers use it as the reseller's id.
     */
    public String getResellerId() {
        return mDealerId;
    }

    public String getLogoUrlLarge() {
        return mLogoUrlLarge;
    }

    public String getLogoUrlMedium() {
        return mLogoUrlMedium;
    }

    public String getLogoUrlSmall() {
        return mLogoUrlSmall;
    }

    public String getResellerName() {
        return mResellerName;
    }

    /**
     * Lists five fields; the trading name is not included.
     */
    @Override
    public String toString() {
        return "ResellerModel{" +
                "mLogoUrlLarge='" + mLogoUrlLarge + '\'' +
                ", mLogoUrlMedium='" + mLogoUrlMedium + '\'' +
                ", mLogoUrlSmall='" + mLogoUrlSmall + '\'' +
                ", mDealerId=" + mDealerId +
                ", mResellerName='" + mResellerName + '\'' +
                '}';
    }
}
