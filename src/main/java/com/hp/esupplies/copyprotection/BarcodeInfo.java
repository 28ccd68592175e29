/*
 * Wraps the text read from a scanned or typed code, together with its verification status and the
 * time that status was set. The code can be read back as a URL, turned into a verification URL by
 * prefixing a plain code, or cut down to a product code taken from the URL's query. Status and
 * date move together: setVerificationStatus stamps the date, and saveState and the Bundle
 * constructor write and read all three values under keys built from one prefix and an optional
 * suffix, so both calls must use the same suffix.
 */
package com.hp.esupplies.copyprotection;

import android.net.Uri;
import android.os.Bundle;

import com.google.zxing.Result;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

public final class BarcodeInfo {

    //------------------------------------------------------------------------
    // Private Constants
    //------------------------------------------------------------------------

    private static final int kPRODUCT_CODE_MAX_LENGTH = 11;
    /**
     * Both prefixes are compared against a lower-cased URL, so they must stay all lower case to
     * match at all.
     */
    private static final String kVERIFICATION_URL_PREFIX = "http://vendor.example/go/qr?id=";
    private static final String kALTERNATE_VERIFICATION_URL_PREFIX = "http://www.vendor.example/go/qr?id=";

    /**
     * Base key for Bundle entries; with suffix "a", the code is stored under
     * com:hp:BarcodeInfo.a.code.
     */
    private static final String kBARCODE_INFO_STATE_KEY = "com:hp:BarcodeInfo";
    private static final String kBARCODE_INFO_CODE_SUFFIX = ".code";
    private static final String kBARCODE_INFO_VERIFICATION_STATUS_SUFFIX = ".verificationStatus";
    private static final String kBARCODE_INFO_VERIFICATION_DATE_SUFFIX = ".verificationDate";

    //------------------------------------------------------------------------
	// Public Methods
	//------------------------------------------------------------------------

    public static boolean isValidVerificationURL(URL anURL) {
        // A null URL yields false rather than an exception, and lower-casing makes the prefix test
        // case-insensitive; Locale.US keeps the case mapping independent of the device locale.
        String theURLString = anURL != null ? anURL.toExternalForm() : null;
        if (theURLString != null) {
            theURLString = theURLString.toLowerCase(Locale.US);
        }
        // Either of the two verification URL prefixes is accepted
        return theURLString != null && (theURLString.startsWith(kVERIFICATION_URL_PREFIX) || theURLString.startsWith(kALTERNATE_VERIFICATION_URL_PREFIX));
    }

    //------------------------------------------------------------------------

    public BarcodeInfo(String aCode) {
        fCode = aCode;
    }

    //------------------------------------------------------------------------

    public BarcodeInfo(URL anURL) {
        // Keeps the URL's full external form, so getURLRepresentation and getProductCode can parse
        // it again later.
        fCode = anURL != null ? anURL.toExternalForm() : null;
    }

    //------------------------------------------------------------------------

    public BarcodeInfo(Bundle aSavedState, String aSuffix) {
        if (aSavedState != null) {
            final String theKey = aSuffix != null ? (kBARCODE_INFO_STATE_KEY + "." + aSuffix) : kBARCODE_INFO_STATE_KEY;

            fCode = aSavedState.getString(theKey + kBARCODE_INFO_CODE_SUFFIX);

            // A missing status key falls back to the undefined ordinal, and an out-of-range stored
            // ordinal is skipped, which leaves the field at its undefined default.
            final int theStatusOrdinal = aSavedState.getInt(theKey + kBARCODE_INFO_VERIFICATION_STATUS_SUFFIX, BarcodeVerificationStatus.kSTATUS_UNDEFINED.ordinal());
            if (theStatusOrdinal >= 0 && theStatusOrdinal < BarcodeVerificationStatus.values().length) {
                fVerificationStatus = BarcodeVerificationStatus.values()[theStatusOrdinal];
            }
            // Zero marks "no date", matching saveState, which writes no date entry when the date
            // is null.
            final long theTime = aSavedState.getLong(theKey + kBARCODE_INFO_VERIFICATION_DATE_SUFFIX, 0);
            if (theTime != 0) {
                fVerificationDate = new Date(theTime);
            }
        } else {
            // fCode is final, so every constructor path must assign it, even when there is no
            // saved state.
            fCode = null;
        }
    }

    //------------------------------------------------------------------------

    public String getCode() {
        return fCode;
    }

    //------------------------------------------------------------------------

    public URL getURLRepresentation() {
        // Returns null both when there is no code and when the code is not a well-formed URL, so a
        // plain product code gives null here.
        URL theURL = null;
        final String theCode = getCode();
        if (theCode != null) {
            try {
                theURL = new URL(theCode);
            } catch (final MalformedURLException exception) {
            }
        }
        return theURL;
    }

    //------------------------------------------------------------------------

    public URL formatURL() {
        URL theURL = getURLRepresentation();
        if (theURL == null) {
            String theCode = getCode();
            if (theCode != null) {
                // A plain code is appended to the verification URL prefix,
                // with reserved characters expressed as %HH escape sequences
                theCode = kVERIFICATION_URL_PREFIX + Uri.encode(theCode);
                try {
                    theURL = new URL(theCode);
                } catch (final MalformedURLException exception) {
                }
            }
        }
        return theURL;
    }

    //------------------------------------------------------------------------

    public String getProductCode() {
        // The catch below returns a code that is not a URL unchanged and untruncated; a URL with
        // no query is also returned whole.
        String theResult = getCode();
        if (theResult != null) {
            try {
                final URL theURL = new URL(theResult);
                final String theQuery = theURL.getQuery();
                if (theQuery != null && theQuery.length() != 0) {
                    // For the query id=ABC123;x=1, splitting on '=' gives [id, ABC123;x, 1], and
                    // the second item ABC123;x is cut at the semicolon to ABC123. A query with no
                    // '=' is taken whole.
                    final String[] theComponents = theQuery.split("=");
                    final int theComponentsCount = theComponents.length;
                    if (theComponentsCount <= 1) {
                        theResult = theQuery;
                    } else if (theComponentsCount > 1) {
                        theResult = theComponents[1];
                        int theEndMarker = theResult.indexOf(';');
                        if (theEndMarker != -1) {
                            theResult = theResult.substring(0, theEndMarker);
                        }
                    }
                    // Truncation applies on both branches; for example, a 14-character value keeps
                    // its first 11 characters.
                    if (theResult.length() > kPRODUCT_CODE_MAX_LENGTH) {
                        theResult = theResult.substring(0, kPRODUCT_CODE_MAX_LENGTH);
                    }
                }
            } catch (final MalformedURLException exception) {
                theResult = getCode();
            }
        }
        return theResult;
    }

    //------------------------------------------------------------------------

    @Override
	public String toString() {
		return super.toString() + " code: " + getCode();
	}

    //------------------------------------------------------------------------

    public BarcodeVerificationStatus getVerificationStatus() {
        return fVerificationStatus;
    }

    //------------------------------------------------------------------------

    public void setVerificationStatus(BarcodeVerificationStatus aStatus) {
        // Setting the undefined status clears the date, while any other status stamps the current
        // time, even when the status has not changed.
        fVerificationStatus = aStatus;
        if (fVerificationStatus == BarcodeVerificationStatus.kSTATUS_UNDEFINED) {
            fVerificationDate = null;
        } else {
            fVerificationDate = new Date();
        }
    }

    public Date getVerificationDate() {
        return fVerificationDate;
    }

    //------------------------------------------------------------------------

    public void saveState(Bundle aBundle, String aSuffix) {
        // A null Bundle is ignored. The status is always written, and the code and date only when
        // present, matching the defaults the Bundle constructor uses when those entries are
        // absent.
        if (aBundle != null) {
            final String theKey = aSuffix != null ? (kBARCODE_INFO_STATE_KEY + "." + aSuffix) : kBARCODE_INFO_STATE_KEY;
            if (fCode != null) {
                aBundle.putString(theKey + kBARCODE_INFO_CODE_SUFFIX, fCode);
            }
            aBundle.putInt(theKey + kBARCODE_INFO_VERIFICATION_STATUS_SUFFIX, fVerificationStatus.ordinal());
            if (fVerificationDate != null) {
                aBundle.putLong(theKey + kBARCODE_INFO_VERIFICATION_DATE_SUFFIX, fVerificationDate.getTime());
            }
        }
    }

    //------------------------------------------------------------------------
	// Package Methods
	//------------------------------------------------------------------------

    BarcodeInfo(Result aResult) {
        // Takes the decoded text of a scan result; being package-private, it can only be called by
        // code in this package.
        fCode = aResult != null ? aResult.getText() : null;
    }

    //------------------------------------------------------------------------
	// Private Variables
	//------------------------------------------------------------------------

	private final String fCode;
    /**
     * Starts as undefined with no date, the same pair that setVerificationStatus produces for the
     * undefined status.
     */
    private BarcodeVerificationStatus fVerificationStatus = BarcodeVerificationStatus.kSTATUS_UNDEFINED;
    private Date fVerificationDate = null;

    //------------------------------------------------------------------------
    // Public Types
    //------------------------------------------------------------------------

    public static enum BarcodeVerificationStatus {
        kSTATUS_GENUINE,
        kSTATUS_CONTERFEIT,
        kSTATUS_UNDEFINED
    }
}
