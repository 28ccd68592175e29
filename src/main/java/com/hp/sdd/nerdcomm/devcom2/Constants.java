/*
 * Key names for the debug options kept in preferences: logging to a file, the log levels, and XML
 * logging.
 */
package com.hp.sdd.nerdcomm.devcom2;

public class Constants {
	// shared preferences
	public static final String PREFS_DEBUG_LOGTOFILE = "debug_logtofile";
	public static final String PREFS_DEBUG_LEVEL     = "debug_levels";
	public static final String PREFS_DEBUG_XML		 = "debug_xml";
}
