package com.hp.esupplies.loyaltyengine;

/**
 * Constants used in the communication with the loyalty engine.
 */
public class LoyaltyEngineC {
	public final static String TOKEN_TYPE = "HPPassport";
	public final static String GET_API_KEY_SERVICE = "SuSuServices";
	public final static String REFERRER = "SuSuApp";
	/**
	 * Both version strings are kept, so callers can use either one.
	 */
	public final static String VERSION = "1.0";
	public static final String VERSION_2 = "2.0";
}
