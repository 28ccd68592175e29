/*
 * Chooses which of the app's supported locales to use, and tracks first-run and upgrade state.
 * Call loadResources first: it parses a raw XML resource named locales, laid out as dict/key
 * pairs, into a map from keys such as us_en to each locale's settings, and it reads or seeds the
 * initially installed version in private preferences. getUserLocale turns the system default
 * Locale into a country_language string. getLocale matches that string against the map, falling
 * back to the country's default language. getLocaleInfo builds a Locale from the result. These
 * three derived values are cached and cleared together by checkForLocaleChanges whenever the
 * system default Locale changes.
 */
package com.hp.esupplies.information;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.dalmelia.util.IOUtils;
import com.dalmelia.util.L;
import com.hp.esupplies.debugSupport.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class SettingsManagerLocale {
	/**
	 * Shared instance that holds all cached state.
	 */
	public static SettingsManagerLocale defaultManager = new SettingsManagerLocale();

	private static final String kTRACKING_APPLIED_KEY_FORMAT = "UsageTrackingApplied%s";

	/**
	 * Written country first, then language, matching the map keys; used whenever nothing better
	 * matches.
	 */
	private static final String kDEFAULT_LOCALE = "us_en";

	private static final String kCI_US_REGION_CODE = "6590";
	private static final String kCI_CA_REGION_CODE = "6591";

	private static final String kDICT_NODE_TAG = "dict";
	private static final String kKEY_NODE_TAG = "key";
	private static final String kSTRING_NODE_TAG = "string";
	private static final String kFALSE_NODE_TAG = "false";
	private static final String kTRUE_NODE_TAG = "true";

	/**
	 * Keep this array sorted, because getNextElementWithTags looks names up with
	 * Arrays.binarySearch; "false" < "string" < "true" holds today.
	 */
	private static final String[] kVALUE_ELEMENTS = { kFALSE_NODE_TAG, kSTRING_NODE_TAG, kTRUE_NODE_TAG };

	private static final String kPREFERENCES_SECTION = "com.hp.eSupplies.settings";
	private static final String kFIRST_RUN_KEY = "FirstRun";
	private static final String kINITIALLY_INSTALLED_VERSION_KEY = "InitialVersion";
	private static final String kDEFAULT_LANGUAGE_KEY = "DEFAULT_LANGUAGE";

	/**
	 * After a split, index 0 is the country and index 1 is the language.
	 */
	private static Pattern sLocalePattern = Pattern.compile("_");

	// ----------------------------------------------------------------------------------------------------------------------------------------------

	private Map<String, Map<String, String>> fLocalesInfo = null;
	/**
	 * Last system default Locale seen by checkForLocaleChanges.
	 */
	private Locale fDefaultLocale = null;

	private String fLocale = null;
	private String fUserLocale = null;
	private Locale fLocaleInfo = null;
	private boolean fFirstRunFlag = true;

	private String fTrackingAppliedKey = null;

	private boolean fIsUpgraded = false;
	private String fInitiallyInstalledVersion = null;

	// ----------------------------------------------------------------------------------------------------------------------------------------------

	public void loadResources(Context aContext) {
		// Clears the cached results so they are worked out again on next use.
		fUserLocale = null;
		fLocale = null;
		fLocaleInfo = null;

		if (fLocalesInfo == null && aContext != null) {// Если локации ещё не считаны
			InputStream theStream = aContext.getResources().openRawResource(aContext.getResources().getIdentifier("locales", "raw", aContext.getPackageName()));// открываем файл с локациями

			if (theStream != null) {
				fLocalesInfo = new HashMap<String, Map<String, String>>();

				try {
					// Any parse or close failure is swallowed, and the map keeps whatever was read
					// before it.
					readLocalesData(theStream);// считыаем локации
					theStream.close();// закрываем поток
				}

				catch (Exception anException) {
				} // ignored
			}
		}

		if (aContext != null) {
			SharedPreferences theSettings = aContext.getSharedPreferences(kPREFERENCES_SECTION, Context.MODE_PRIVATE);

			// Only the presence of the FirstRun key matters; its value is never read.
			fFirstRunFlag = !theSettings.contains(kFIRST_RUN_KEY);
			String theCurrentVersion = getCurrentVersion(aContext);

			// Built once per instance; for example, version "4.1" gives "UsageTrackingApplied4.1".
			if (fTrackingAppliedKey == null && theCurrentVersion != null)
				fTrackingAppliedKey = String.format(kTRACKING_APPLIED_KEY_FORMAT, theCurrentVersion);

			fInitiallyInstalledVersion = theSettings.getString(kINITIALLY_INSTALLED_VERSION_KEY, null);

			// Seeding: a fresh install records the current version. An existing install with no
			// record gets "3.0.0", so it counts as upgraded unless the current version is exactly
			// "3.0.0".
			if (fInitiallyInstalledVersion == null) {
				if (fFirstRunFlag)
					fInitiallyInstalledVersion = theCurrentVersion;
				else
					fInitiallyInstalledVersion = "3.0.0";

				if (fInitiallyInstalledVersion != null) {
					SharedPreferences.Editor theEditor = theSettings.edit();
					theEditor.putString(kINITIALLY_INSTALLED_VERSION_KEY, fInitiallyInstalledVersion);
					theEditor.commit();
				}
			}

			// Example: stored "3.0.0" and current "4.1" give true. A stored version with a null
			// current version also gives true.
			if (fInitiallyInstalledVersion == null)
				fIsUpgraded = false;
			else
				fIsUpgraded = !fInitiallyInstalledVersion.equals(theCurrentVersion);
		}
		else {
			// With no context, neither first run nor upgrade is reported.
			fFirstRunFlag = false;
			fIsUpgraded = false;
		}
	}

	// ----------------------------------------------------------------------------------------------------------------------------------------------

	public String getLocale() {
		// Runs first so that a changed system locale clears the caches before they are read.
		checkForLocaleChanges();

		if (fLocale == null) {
			String theUserLocale = getUserLocale();
			// проверка на существование локации
			if (theUserLocale != null && fLocalesInfo != null) {
				// Order of resolution: an exact key match, then an entry for the same country
				// whose DEFAULT_LANGUAGE is "true", then us_en. For example, user "ca_es" with no
				// such key picks the "ca_" entry flagged as default. If several entries are
				// flagged, HashMap iteration order decides which one wins.
				if (fLocalesInfo.containsKey(theUserLocale))
					fLocale = theUserLocale;// если локация присутсвует в списке локаций, использовать
				else {
					String theCountry = sLocalePattern.split(theUserLocale)[0];// получаем имя страны

					if (theCountry != null) {
						// The trailing underscore limits the prefix match to keys whose country
						// part is exactly this country.
						theCountry += '_';

						for (Map.Entry<String, Map<String, String>> theEntry : fLocalesInfo.entrySet()) {
							String theLocale = theEntry.getKey();

							if (theLocale.startsWith(theCountry)) {
								Map<String, String> theData = theEntry.getValue();
								String theDefaultLanguage = theData != null ? theData.get(kDEFAULT_LANGUAGE_KEY) : null;

								if (theDefaultLanguage != null && theDefaultLanguage.equals(kTRUE_NODE_TAG)) {
									fLocale = theLocale;
									break;
								}
							}
						}
					}
				}
			}

			// Also reached when loadResources was never run, because the map is then null.
			if (fLocale == null)
				fLocale = kDEFAULT_LOCALE;

			Logger.trace("Apply locale: " + fLocale);
		}

		return fLocale;
	}

	// ----------------------------------------------------------------------------------------------------------------------------------------------

	public Locale getUserLocale2() {
		// Example: user locale "uk_en" gives Locale("en", "uk"), with the app's uk code rather
		// than gb.
		return new Locale(getUserLocaleLanguage(), getUserLocaleCountry());
	}

	public String getUserLocale() {
		checkForLocaleChanges();

		// Example: system en_GB becomes "uk_en". The language codes iw and nb are mapped to he and
		// no before the country is joined to the language.
		if (fUserLocale == null) {
			Locale theLocale = Locale.getDefault();
			String theCountry = theLocale.getCountry();
			String theLanguage = theLocale.getLanguage();

			if (theCountry != null && theLanguage != null) {
				theCountry = theCountry.toLowerCase(Locale.US);
				theLanguage = theLanguage.toLowerCase(Locale.US);
				L.E("theLanuage : " + theLanguage);
				L.E("theCountry : " + theCountry);
				if (theCountry.equals("gb"))
					theCountry = "uk";

				if (theLanguage.equals("iw"))
					theLanguage = "he";
				if (theLanguage.equals("nb"))
					theLanguage = "no";

				fUserLocale = theCountry + '_' + theLanguage;
			}
			else
				fUserLocale = kDEFAULT_LOCALE;
		}

		return fUserLocale;
	}

	public String getUserLocaleCountry() {
		return sLocalePattern.split(getUserLocale())[0];
	}

	public String getUserLocaleLanguage() {
		return sLocalePattern.split(getUserLocale())[1];
	}

	public String getLocaleCountry() {
		return sLocalePattern.split(getLocale())[0];
	}

	public String getLocaleLanguage() {
		return sLocalePattern.split(getLocale())[1];
	}

	// ----------------------------------------------------------------------------------------------------------------------------------------------

	public String getCIRegionCode() {
		return getCIRegionCode(null);
	}

	/**
	 * A null aLocale uses the resolved locale. Only a country part of "ca", in any case, gives the
	 * Canada code; "ca_fr" yields 6591, while "uk_en" or any other locale yields 6590.
	 */
	public String getCIRegionCode(String aLocale) {
		String theLocale = aLocale != null ? aLocale : getLocale();
		String theCountry = sLocalePattern.split(theLocale)[0];

		return theCountry != null && theCountry.compareToIgnoreCase("ca") == 0 ? kCI_CA_REGION_CODE : kCI_US_REGION_CODE;
	}

	// ----------------------------------------------------------------------------------------------------------------------------------------------

	public Locale getLocaleInfo() {
		checkForLocaleChanges();

		if (fLocaleInfo == null) {
			String theLocaleCountry = getLocaleCountry();

			// uk is the app's own code, set from gb in getUserLocale, so the system default's
			// country, such as GB, is used in its place.
			if (theLocaleCountry.equals("uk")) {
				Locale theLocale = Locale.getDefault();
				theLocaleCountry = theLocale.getCountry();
			}

			// Example: "us_en" gives a Locale whose language is en and whose country is US.
			fLocaleInfo = new Locale(getLocaleLanguage(), theLocaleCountry);
		}

		return fLocaleInfo;
	}

	// ----------------------------------------------------------------------------------------------------------------------------------------------

	private static String getCurrentVersion(Context aContext) {
		// Stays null on any failure, which leaves the tracking key unset and changes how the
		// initial version is seeded.
		String theVersionName = null;

		try {
			PackageInfo thePackage = aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0);
			theVersionName = thePackage.versionName;
		}

		catch (Exception anException) {
		} // ignored

		return theVersionName;
	}

	private void checkForLocaleChanges() {
		L.I("LOCALE " + Locale.getDefault()+", "+fDefaultLocale);
		// fDefaultLocale starts null, so the first call always records the default and resets the
		// caches.
		if (!Locale.getDefault().equals(fDefaultLocale)) {
			fDefaultLocale = Locale.getDefault();
			fUserLocale = null;
			fLocale = null;
			fLocaleInfo = null;
		}
	}

	/**
	 * Expects a root element with a dict child. Each entry in that dict is a key element followed
	 * by a dict of that locale's settings.
	 */
	private void readLocalesData(InputStream aStream) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory theFactory = IOUtils.getDocumentBuilderFactory();
		DocumentBuilder theBuilder = theFactory.newDocumentBuilder();
		Document theDocument = theBuilder.parse(aStream);
		Node theDocumentRoot = theDocument.getDocumentElement();
		Element theRootDictionary = getNextElementWithTag(theDocumentRoot.getFirstChild(), kDICT_NODE_TAG);

		readLocalesDictionary(theRootDictionary);
	}

	/**
	 * Walks the siblings in pairs: it finds the next key, then the first dict after it. It stops
	 * at the first key that has no dict after it. Nodes in between, such as whitespace text, are
	 * skipped. A repeated key replaces the earlier entry.
	 */
	private void readLocalesDictionary(Node aDictionary) {
		Node theChild = aDictionary.getFirstChild();

		while (theChild != null) {
			Element theKeyElement = getNextElementWithTag(theChild, kKEY_NODE_TAG);

			if (theKeyElement != null)
				theChild = theKeyElement.getNextSibling();
			else
				theChild = null;

			Element theDataElement = getNextElementWithTag(theChild, kDICT_NODE_TAG);

			if (theKeyElement != null && theDataElement != null) {
				theChild = theDataElement.getNextSibling();

				String theKey = getElementText(theKeyElement);
				Map<String, String> theData = getLocaleData(theDataElement);

				if (theKey.length() > 0 && theData != null)
					fLocalesInfo.put(theKey, theData);
			}
			else
				break;
		}
	}

	/**
	 * Uses the same key/value pairing, with a value being a string, true or false element; true
	 * and false are stored as the strings "true" and "false". Pairs with an empty key or empty
	 * text, such as <string/>, are dropped. Always returns a map, which may be empty.
	 */
	private static Map<String, String> getLocaleData(Node anElement) {
		Map<String, String> theResult = new HashMap<String, String>();

		Node theChild = anElement.getFirstChild();

		while (theChild != null) {
			Element theKeyElement = getNextElementWithTag(theChild, kKEY_NODE_TAG);

			if (theKeyElement != null)
				theChild = theKeyElement.getNextSibling();
			else
				theChild = null;

			Element theValueElement = getNextElementWithTags(theChild, kVALUE_ELEMENTS);

			if (theKeyElement != null && theValueElement != null) {
				theChild = theValueElement.getNextSibling();

				String theKey = getElementText(theKeyElement);
				String theValue = getElementText(theValueElement);

				if (theKey.length() > 0 && theValue.length() > 0)
					theResult.put(theKey, theValue);
			}
			else
				break;
		}

		return theResult;
	}

	// ----------------------------------------------------------------------------------------------------------------------------------------------

	private static Element getNextElementWithTag(Node aFirstSibling, String aTag) {
		// Checks aFirstSibling itself and the siblings after it, not its children, and returns
		// null when none matches.
		if (aFirstSibling != null) {
			Element theElement = null;

			for (Node theNode = aFirstSibling; theNode != null; theNode = theNode.getNextSibling()) {
				if (theNode.getNodeType() == Node.ELEMENT_NODE && aTag.equals(theNode.getNodeName())) {
					theElement = (Element) theNode;
					break;
				}
			}

			return theElement;
		}
		else
			return null;
	}

	private static Element getNextElementWithTags(Node aFirstSibling, String[] aTags) {
		if (aFirstSibling != null) {
			Element theElement = null;

			for (Node theNode = aFirstSibling; theNode != null; theNode = theNode.getNextSibling()) {
				if (theNode.getNodeType() == Node.ELEMENT_NODE && Arrays.binarySearch(aTags, theNode.getNodeName()) >= 0) {
					theElement = (Element) theNode;
					break;
				}
			}

			return theElement;
		}
		else
			return null;
	}

	/**
	 * A null node gives "". For other nodes, only direct text children are kept, each one trimmed
	 * and then joined, so "<key> us_en </key>" gives "us_en"; nested elements are ignored.
	 */
	private static String getElementText(Node theElement) {
		String theText;

		if (theElement == null)
			theText = "";
		else {
			String theName = theElement.getNodeName();

			if (kTRUE_NODE_TAG.equals(theName))
				theText = kTRUE_NODE_TAG;
			else if (kFALSE_NODE_TAG.equals(theName))
				theText = kFALSE_NODE_TAG;
			else {
				StringBuilder theBuffer = new StringBuilder();
				NodeList theChildren = theElement.getChildNodes();
				int theChildrenCount = theChildren.getLength();

				for (int i = 0; i < theChildrenCount; i++) {
					Node theNode = theChildren.item(i);

					if (theNode.getNodeType() == Node.TEXT_NODE) {
						String theValue = theNode.getNodeValue();

						if (theValue != null) {
							theValue = theValue.trim();
							theBuffer.append(theValue);
						}
					}
				}

				theText = theBuffer.toString();
			}
		}

		return theText;
	}

	/**
	 * Meaningful only after loadResources has run with a context; before that it is false.
	 */
	public boolean isUpgraded() {
		return fIsUpgraded;
	}
}
