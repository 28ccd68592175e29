/*
 * Sends debug messages to the Android log at debug level under one fixed tag, optionally with a
 * sub-tag, an exception's stack frames, or the caller's current stack added. Every public method
 * builds a string and hands it to printLogMessage, so changing the level or sink there changes all
 * output.
 */
package com.hp.esupplies.debugSupport;

import android.util.Log;

public class Logger {
	private static final String kTAG = "IBFS_MIC";

	// --------------------------------------------------------------------------------------------------------------------------------

	public static void trace(String aMessage) {
		printLogMessage(kTAG, aMessage);
	}

	/**
	 * A null exception makes this the same as trace(aMessage). Otherwise the text is the message,
	 * then the exception's toString in parentheses and a newline, then each frame written as
	 * Class::method (File:line).
	 */
	public static void trace(String aMessage, Exception anException) {
		if (anException == null)
			printLogMessage(kTAG, aMessage);
		else {
			StringBuilder theMessage = new StringBuilder(aMessage);
			theMessage.append('(').append(anException.toString()).append(")\n");

			for (StackTraceElement theElement : anException.getStackTrace())
				theMessage.append(theElement.getClassName()).append("::").append(theElement.getMethodName()).append(" (").append(theElement.getFileName()).append(':').append(
						theElement.getLineNumber()).append(')');

			printLogMessage(kTAG, theMessage.toString());
		}
	}

	public static void printStackTrace(String aMessage) {
		StringBuilder theMessage = new StringBuilder(aMessage);
		theMessage.append(" stack: ");

		StackTraceElement[] theTrace = Thread.currentThread().getStackTrace();
		int theLength = theTrace.length;

		// Starting at index 3 leaves out the first three entries of the current thread's stack,
		// which sit nearest the getStackTrace call. Each remaining frame is written as method
		// (File:line) followed by a comma.
		for (int i = 3; i < theLength; i++) {
			StackTraceElement theElement = theTrace[i];
			theMessage.append(theElement.getMethodName()).append(" (").append(theElement.getFileName()).append(':').append(theElement.getLineNumber()).append("), ");
		}
		printLogMessage(kTAG, theMessage.toString());
	}

	public static void traceFormat(String aFormat, Object... anArgs) {
		// String.format throws if aFormat does not match the arguments, so in that case nothing is
		// logged.
		trace(String.format(aFormat, anArgs));
	}

	// --------------------------------------------------------------------------------------------------------------------------------

	public static void trace(String aTag, String aMessage) {
		// A tag of "net" logs under "IBFS_MIC/net"; a null or empty tag logs under plain
		// "IBFS_MIC".
		if (aTag != null && aTag.length() > 0)
			aTag = kTAG + '/' + aTag;
		else
			aTag = kTAG;

		printLogMessage(aTag, aMessage);
	}

	// --------------------------------------------------------------------------------------------------------------------------------

	private static void printLogMessage(String aTag, String aMessage) {
		Log.d(aTag, aMessage);
	}

}
