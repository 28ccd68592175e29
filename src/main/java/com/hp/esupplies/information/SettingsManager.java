/*
 * Works out the app's locale strings, in the form country_language, from the device locale and a
 * locales table parsed from a raw XML resource. It also tracks first-run and upgrade state in
 * shared preferences. loadResources must run first: it fills the table once, resets the cached
 * locale values and records the initially installed version. The locale getters cache their
 * results lazily. Each getter first calls checkForLocaleChanges, which drops those caches whenever
 * the device default locale differs from the one last seen.
 */
package com.hp.esupplies.information;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.dalmelia.util.IOUtils;
import com.dalmelia.util.L;
import com.hp.esupplies.R;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.tools.debugSupport.Logger;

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

public final class SettingsManager {
	/**
	 * One shared instance, mutable and public; every field below is per-instance cached state.
	 */
	public static SettingsManager defaultManager = new SettingsManager();

	// locale-related
	private static final String kDEFAULT_LOCALE = "us_en";
	private static final String kDEFAULT_LANGUAGE_KEY = "DEFAULT_LANGUAGE";
	/**
	 * getCIRegionCode returns the CA code for country "ca" and the US code for every other
	 * country.
	 */
	private static final String kCI_US_REGION_CODE = "6590";
	private static final String kCI_CA_REGION_CODE = "6591";

	// first run / upgrade-related
	private static final String kPREFERENCES_SECTION = "com.hp.eSupplies.settings";
	private static final String kFIRST_RUN_KEY = "FirstRun";
	/**
	 * Filled with the current version name, giving one tracking key per installed version.
	 */
	private static final String kTRACKING_APPLIED_KEY_FORMAT = "UsageTrackingApplied%s";
	private static final String kINITIALLY_INSTALLED_VERSION_KEY = "InitialVersion";

	// XML tag names
	private static final String kDICT_NODE_TAG = "dict";
	private static final String kKEY_NODE_TAG = "key";
	private static final String kTRUE_NODE_TAG = "true";
	private static final String kFALSE_NODE_TAG = "false";
	private static final String kSTRING_NODE_TAG = "string";
	/**
	 * Searched with Arrays.binarySearch, so this array must stay sorted; false, string and true
	 * are already in alphabetical order.
	 */
	private static final String[] kVALUE_ELEMENTS = { kFALSE_NODE_TAG,
			kSTRING_NODE_TAG, kTRUE_NODE_TAG };

	/**
	 * Splits a country_language string, so index 0 is the country and index 1 is the language.
	 */
	private static Pattern sLocalePattern = Pattern.compile("_");

	/**
	 * Maps a locale key such as "us_en" to the key/value pairs in its dict entry; it is built once
	 * and then kept across calls to loadResources.
	 */
	private Map<String, Map<String, String>> fLocalesInfo = null;

	/**
	 * The device locale as last seen by checkForLocaleChanges; it starts null so the first check
	 * always clears the caches.
	 */
	private Locale fDefaultLocale = null;
	private String fLocale = null;
	private String fUserLocale = null;
	private Locale fLocaleInfo = null;
	private boolean fFirstRunFlag = true;
	private String fTrackingAppliedKey = null;
	private boolean fIsUpgraded = false;
	private String fInitiallyInstalledVersion = null;

	public void loadResources(Context aContext) {
		fUserLocale = null;
		fLocale = null;
		fLocaleInfo = null;

		// Read locales
		if (fLocalesInfo == null && aContext != null) {
			InputStream theStream = aContext.getResources().openRawResource(
					R.raw.locales);
			if (theStream != null) {
				fLocalesInfo = new HashMap<String, Map<String, String>>();
				// Parse errors are swallowed, so the table may hold only the entries read before
				// the failure, or none.
				try {
					readLocalesData(theStream);
					theStream.close();
				} catch (Exception e) {
					// Ignored
				}
			}
		}

		// check if it is first run
		if (aContext != null) {
			SharedPreferences theSettings = aContext.getSharedPreferences(
					kPREFERENCES_SECTION, Context.MODE_PRIVATE);
			// First run means the FirstRun key is absent from this preferences section.
			fFirstRunFlag = !theSettings.contains(kFIRST_RUN_KEY);

			String theCurrentVersion = getCurrentVersion(aContext);

			if (fTrackingAppliedKey == null && theCurrentVersion != null) {
				fTrackingAppliedKey = String.format(kTRACKING_APPLIED_KEY_FORMAT, theCurrentVersion);
			}

			// check if the application is upgraded
			fInitiallyInstalledVersion = theSettings.getString(
					kINITIALLY_INSTALLED_VERSION_KEY, null);
			// The initial version is stored once. On first run it is the current version; on a
			// later run with nothing stored, the fixed fallback string is used. If the version
			// name could not be read on first run, nothing is stored and the next run uses the
			// fallback.
			if (fInitiallyInstalledVersion == null) {
				if (fFirstRunFlag) {
					fInitiallyInstalledVersion = theCurrentVersion;
				} else {
					// Assume 3.0.0 is the initial version stored (stored value
					// is absent)
					fInitiallyInstalledVersion = "3.0.0";
				}
				if (fInitiallyInstalledVersion != null) {
					SharedPreferences.Editor theEditor = theSettings.edit();
					theEditor.putString(kINITIALLY_INSTALLED_VERSION_KEY,
							fInitiallyInstalledVersion);
					theEditor.commit();
				}
			}
			// For example, a stored initial version "A" with current version "B" gives true, as
			// does a null current version with a stored value.
			fIsUpgraded = fInitiallyInstalledVersion != null
					&& (!fInitiallyInstalledVersion.equals(theCurrentVersion));
		} else {
			fFirstRunFlag = false;
			fIsUpgraded = false;
		}

		// The usage tracker is told about the change after the locale caches have been reset
		// above.
		AppServices.i().getUsageTracker().handleLocaleChange();
	}

	/**
	 * Returns application locale used for resource localization. The returned
	 * string not necessarily matches the Locale object: if the locale is not
	 * supported by the app, the app switches to the locale marked as default
	 * language for the same country, or to us_en if there is none.
	 * 
	 * @return The application's locale.
	 */
	public String getLocale() {
		checkForLocaleChanges();

		if (fLocale == null) {
			String theUserLocale = getUserLocale();
			if (theUserLocale != null && fLocalesInfo != null) {
				if (fLocalesInfo.containsKey(theUserLocale)) {
					fLocale = theUserLocale;
				} else {
					// Fallback for unsupported locales: for user locale "ca_xx" missing from the
					// table, any entry starting with "ca_" whose DEFAULT_LANGUAGE is "true" is
					// chosen. If none matches, the result is us_en.
					String theCountry = sLocalePattern.split(theUserLocale)[0];

					if (theCountry != null) {
						theCountry = theCountry + "_";

						// HashMap iteration order is unspecified, so if several entries for one
						// country are marked default, which one is chosen is not fixed.
						for (Map.Entry<String, Map<String, String>> theEntry : fLocalesInfo
								.entrySet()) {
							String theLocale = theEntry.getKey();
							if (theLocale.startsWith(theCountry)) {
								Map<String, String> theData = theEntry
										.getValue();
								String s = null;
								if (theData != null) {
									s = theData.get(kDEFAULT_LANGUAGE_KEY);
								} else {
									s = null;
								}
								// The value is the string "true" because getElementText turns a
								// <true/> element into that text.
								if (s != null && s.equals("true")) {
									fLocale = theLocale;
									break;
								}
							}
						}
					}
				}
			}

			if (fLocale == null) {
				fLocale = kDEFAULT_LOCALE;
			}
			Logger.trace("Apply locale: " + fLocale);
		}

		return fLocale;
	}
	
	/**
	 * Get user locale (real locale set in the phone)
	 * @return user locale
	 */
	public Locale getUserLocale2(){
		return new Locale(getUserLocaleLanguage(), getUserLocaleCountry()); 
	}

	/**
	 * Returns user's current locale.
	 * 
	 * @return User's current locale.
	 */
	public String getUserLocale() {
		checkForLocaleChanges();

		if (fUserLocale == null) {
			Locale theLocale = Locale.getDefault();
			String theCountry = theLocale.getCountry();
			String theLanguage = theLocale.getLanguage();

			if (theCountry != null && theLanguage != null) {
				theCountry = theCountry.toLowerCase(Locale.US);
				theLanguage = theLanguage.toLowerCase(Locale.US);

				L.E("theLanuage : " + theLanguage);
				L.E("theCountry : " + theCountry);

				// Remaps device codes to the table's codes: gb becomes uk, iw becomes he and nb
				// becomes no. For example, device locale en_GB gives "uk_en".
				if (theCountry.equals("gb")) {
					theCountry = "uk";
				}

				if (theLanguage.equals("iw")) {
					theLanguage = "he";
				}

				if (theLanguage.equals("nb")) {
					theLanguage = "no";
				}

				fUserLocale = theCountry + "_" + theLanguage;
			} else {
				fUserLocale = kDEFAULT_LOCALE;
			}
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

	public String getCIRegionCode() {
		return getCIRegionCode(null);
	}

	public String getCIRegionCode(String aLocale) {
		String theLocale;
		if (aLocale != null) {
			theLocale = aLocale;
		} else {
			theLocale = getLocale();
		}

		String theCountry = sLocalePattern.split(theLocale)[0];
		// Only the country part counts: "ca_fr" gives 6591, while "us_en" or "uk_en" gives 6590.
		return (theCountry != null && theCountry.compareToIgnoreCase("ca") == 0) ? kCI_CA_REGION_CODE
				: kCI_US_REGION_CODE;
	}

	public Locale getLocaleInfo() {
		checkForLocaleChanges();

		if (fLocaleInfo == null) {
			String theLocaleCountry = getLocaleCountry();
			// "uk" is the table's code rather than the device country, so the device's own country
			// (for example "GB") is used to build the Locale object.
			if (theLocaleCountry.equals("uk")) {
				Locale theLocale = Locale.getDefault();
				theLocaleCountry = theLocale.getCountry();
			}
			fLocaleInfo = new Locale(getLocaleLanguage(), theLocaleCountry);
		}

		return fLocaleInfo;
	}
	
	private static String getCurrentVersion(Context aContext) {
		String theVersionName = null;

		try {
			PackageInfo thePackage = aContext
					.getPackageManager()
					.getPackageInfo(aContext.getPackageName(), 0);
			theVersionName = thePackage.versionName;
		} catch (Exception e) {
			// Ignored
		}

		return theVersionName;
	}

	private void checkForLocaleChanges() {

		L.I("LOCALE " + Locale.getDefault() + ", " + fDefaultLocale);

		// On a change, all three cached strings and locales are cleared so the next getter
		// recomputes them from the new default.
		if (!Locale.getDefault().equals(fDefaultLocale)) {
			fDefaultLocale = Locale.getDefault();
			fUserLocale = null;
			fLocale = null;
			fLocaleInfo = null;
		}
	}

	/**
	 * Expects a root element whose first dict child holds the locale table; other nodes before
	 * that dict are skipped.
	 */
	private void readLocalesData(InputStream aStream)
			throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory theFactory = IOUtils.getDocumentBuilderFactory();
		DocumentBuilder theBuilder = theFactory.newDocumentBuilder();

		Document theDocument = theBuilder.parse(aStream);
		Node theDocumentRoot = theDocument.getDocumentElement();
		Element theRootDictionary = getNextElementWithTag(
				theDocumentRoot.getFirstChild(), kDICT_NODE_TAG);

		readLocalesDictionary(theRootDictionary);
	}

	/**
	 * Reads alternating key and dict elements, skipping text and other nodes in between. Reading
	 * stops at the first key without a following dict, and entries with an empty key are dropped.
	 */
	private void readLocalesDictionary(Node aDictionary) {
		Node theChild = aDictionary.getFirstChild();

		while (theChild != null) {
			Element theKeyElement = getNextElementWithTag(theChild,
					kKEY_NODE_TAG);
			if (theKeyElement != null) {
				theChild = theKeyElement.getNextSibling();
			} else {
				theChild = null;
			}

			Element theDataElement = getNextElementWithTag(theChild,
					kDICT_NODE_TAG);
			if (theKeyElement != null && theDataElement != null) {
				theChild = theDataElement.getNextSibling();
				String theKey = getElementText(theKeyElement);
				Map<String, String> theData = getLocaleData(theDataElement);
				if (theKey.length() > 0 && theData != null) {
					fLocalesInfo.put(theKey, theData);
				}
			} else {
				break;
			}
		}
	}

	/**
	 * Each key must be followed by a false, string or true element; pairs with an empty key or
	 * empty value are dropped, for example a key followed by an empty <string></string>.
	 */
	private static Map<String, String> getLocaleData(Node anElement) {
		Map<String, String> theResult = new HashMap<String, String>();
		Node theChild = anElement.getFirstChild();

		while (theChild != null) {
			Element theKeyElement = getNextElementWithTag(theChild,
					kKEY_NODE_TAG);
			if (theKeyElement != null) {
				theChild = theKeyElement.getNextSibling();
			} else {
				theChild = null;
			}

			Element theValueElement = getNextElementWithTags(theChild,
					kVALUE_ELEMENTS);
			if (theKeyElement != null && theValueElement != null) {
				theChild = theValueElement.getNextSibling();

				String theKey = getElementText(theKeyElement);
				String theValue = getElementText(theValueElement);
				if (theKey.length() > 0 && theValue.length() > 0) {
					theResult.put(theKey, theValue);
				}
			} else {
				break;
			}
		}

		return theResult;
	}

	/**
	 * The search includes the starting node itself, then moves through its following siblings
	 * only; it never descends into children.
	 */
	private static Element getNextElementWithTag(Node aFirstSibling,
			String aTag) {
		Element theElement = null;

		if (aFirstSibling != null) {
			for (Node theNode = aFirstSibling; theNode != null; theNode = theNode
					.getNextSibling()) {
				if (theNode.getNodeType() == Node.ELEMENT_NODE
						&& aTag.equals(theNode.getNodeName())) {
					theElement = (Element) theNode;
					break;
				}
			}
		}

		return theElement;
	}

	private static Element getNextElementWithTags(Node aFirstSibling,
			String[] aTags) {
		Element theElement = null;

		if (aFirstSibling != null) {
			for (Node theNode = aFirstSibling; theNode != null; theNode = theNode
					.getNextSibling()) {
				if (theNode.getNodeType() == Node.ELEMENT_NODE
						&& Arrays.binarySearch(aTags, theNode.getNodeName()) >= 0) {
					theElement = (Element) theNode;
					break;
				}
			}
		}

		return theElement;
	}

	/**
	 * true and false elements yield their tag name as text. Other elements yield the concatenation
	 * of their direct text children, each trimmed, and a null node yields an empty string.
	 */
	private static String getElementText(Node theElement) {
		String s = null;

		if (theElement == null) {
			s = "";
		} else {
			String theName = theElement.getNodeName();
			if (kTRUE_NODE_TAG.equals(theName)) {
				s = kTRUE_NODE_TAG;
			} else if (kFALSE_NODE_TAG.equals(theName)) {
				s = kFALSE_NODE_TAG;
			} else {
				StringBuilder theBuffer = new StringBuilder();

				NodeList theChildren = theElement.getChildNodes();
				int theChildrenCount = theChildren.getLength();

				for (int i = 0; i < theChildrenCount; ++i) {
					Node theNode = theChildren.item(i);
					if (theNode.getNodeType() == Node.TEXT_NODE) {
						String theValue = theNode.getNodeValue();
						if (theValue != null) {
							theValue = theValue.trim();
							theBuffer.append(theValue);
						}
					}
				}

				s = theBuffer.toString();
			}
		}

		return s;
	}

	public boolean isUpgraded() {
		return fIsUpgraded;
	}
}
