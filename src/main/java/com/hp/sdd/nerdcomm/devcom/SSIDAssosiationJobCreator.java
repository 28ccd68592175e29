/*
 * Builds the XML profile body that tells a printer to join a wireless network, choosing one of
 * three templates by encryption type. getAssociationXML fills the %1$s slot with the SSID and, for
 * WPA and WEP, the %2$s slot with the passphrase. Both values are hex-encoded by toHex rather than
 * inserted as text.
 */
package com.hp.sdd.nerdcomm.devcom;

import android.util.Log;

import java.math.BigInteger;

public class SSIDAssosiationJobCreator {
	private final static String TAG = "SSIDAssosiationJobCreator";
	private static boolean mIsDebuggable = false;
	private final static String ENCRYPTION_WPA = "wpa";
	private final static String ENCRYPTION_WEP = "wep";

	/**
	 * In the WPA template, %1$s takes the hex SSID and %2$s takes the hex passphrase inside the
	 * pass-phrase element.
	 */
	private static String associateToWPANetworkXmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<io:Profile xmlns:io=\"http://www.hp.com/schemas/imaging/con/ledm/iomgmt/2008/11/30\" xmlns:wifi=\"http://www.hp.com/schemas/imaging/con/wifi/2009/06/26\">"
			+ "<io:AdapterProfile><io:WifiProfile>"
			+ "<wifi:SSID>%1$s</wifi:SSID><wifi:CommunicationMode>infrastructure</wifi:CommunicationMode>"
			+ "<wifi:EncryptionType>WPA_PSK</wifi:EncryptionType><wifi:AuthenticationMode>WPA_PSK</wifi:AuthenticationMode>"
			+ "<io:KeyInfo><io:WpaPassPhraseInfo><wifi:RsnEncryption>AESOrTKIP</wifi:RsnEncryption>"
			+ "<wifi:RsnAuthorization>autoWPA</wifi:RsnAuthorization><wifi:PassPhrase>%2$s</wifi:PassPhrase>"
			+ "</io:WpaPassPhraseInfo></io:KeyInfo></io:WifiProfile></io:AdapterProfile></io:Profile>";

	/**
	 * The WEP template uses default namespaces instead of prefixes, and it fixes the key at array
	 * index 1 with a 40-bit depth.
	 */
	private static String associateToWEPNetworkXmlString = "<?xml version=\"1.0\"?><Profile xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns=\"http://www.hp.com/schemas/imaging/con/ledm/iomgmt/2008/11/30\">"
			+ "<AdapterProfile><WifiProfile>"
			+ "<SSID xmlns=\"http://www.hp.com/schemas/imaging/con/wifi/2009/06/26\">%1$s</SSID>"
			+ "<CommunicationMode xmlns=\"http://www.hp.com/schemas/imaging/con/wifi/2009/06/26\">infrastructure</CommunicationMode>"
			+ "<EncryptionType xmlns=\"http://www.hp.com/schemas/imaging/con/wifi/2009/06/26\">WEP</EncryptionType>"
			+ "<AuthenticationMode xmlns=\"http://www.hp.com/schemas/imaging/con/wifi/2009/06/26\">openThenShared</AuthenticationMode>"
			+ "<KeyInfo><WepKeys><WepKey><WepKey xmlns=\"http://www.hp.com/schemas/imaging/con/wifi/2009/06/26\">%2$s</WepKey>"
			+ "<WepArrayIndex xmlns=\"http://www.hp.com/schemas/imaging/con/wifi/2009/06/26\">1</WepArrayIndex></WepKey>"
			+ "<WEPBitDepth xmlns=\"http://www.hp.com/schemas/imaging/con/wifi/2009/06/26\">WEP40</WEPBitDepth>"
			+ "<WEPKeyIndex xmlns=\"http://www.hp.com/schemas/imaging/con/wifi/2009/06/26\">index1</WEPKeyIndex></WepKeys>"
			+ "</KeyInfo></WifiProfile></AdapterProfile></Profile>";

	/**
	 * The open-network template has only the SSID slot, so no passphrase is passed when it is
	 * formatted.
	 */
	private static String associateToOPENNetworkXmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<io:Profile xmlns:io=\"http://www.hp.com/schemas/imaging/con/ledm/iomgmt/2008/11/30\" xmlns:wifi=\"http://www.hp.com/schemas/imaging/con/wifi/2009/06/26\">"
			+ "<io:AdapterProfile><io:WifiProfile>"
			+ "<wifi:SSID>%1$s</wifi:SSID><wifi:CommunicationMode>infrastructure</wifi:CommunicationMode>"
			+ "<wifi:EncryptionType>none</wifi:EncryptionType><wifi:AuthenticationMode>open</wifi:AuthenticationMode>"
			+ "</io:WifiProfile></io:AdapterProfile></io:Profile>";

	public final static String getAssociationXML(String SSID, String passPhrase,
			String encryption) {
		String returnValue = null;
		mIsDebuggable = false;

		if (mIsDebuggable)
			Log.d(TAG, "getAssociationXML: SSID " + SSID + " hex: "
					+ toHex(SSID));

		// A null encryption selects the open profile and ignores passPhrase. Otherwise the match
		// is exact and case-sensitive, so "WPA" or any other unrecognised value leaves returnValue
		// null.
		if (encryption == null)
			returnValue = String.format(associateToOPENNetworkXmlString,
					toHex(SSID));
		else if (encryption.equals(ENCRYPTION_WPA))
			returnValue = String.format(associateToWPANetworkXmlString,
					toHex(SSID), toHex(passPhrase));
		else if (encryption.equals(ENCRYPTION_WEP))
			returnValue = String.format(associateToWEPNetworkXmlString,
					toHex(SSID), toHex(passPhrase));

		return returnValue;
	}

	/**
	 * The bytes come from the default charset. For example, "AB" gives 0x41 0x42, which prints as
	 * "4142". An empty string gives "0".
	 */
	public final static String toHex(String arg) {
		// Signum 1 makes BigInteger read the bytes as an unsigned number, so a leading byte at or
		// above 0x80 does not produce a minus sign.
		return String.format("%x", new BigInteger(1, arg.getBytes()));
	}
}
