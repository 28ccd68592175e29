/*
 * Debug logging that builds a message in one of several forms and hands it to printLogMessage. The
 * forms are plain, with an exception's stack frames, with the caller's stack, formatted, or under
 * a sub-tag. printLogMessage writes to Log.d only while kDEBUG_FLAG is true. The exception and
 * stack forms test the flag first as well, so no string is built while logging is off.
 */
package com.hp.esupplies.tools.debugSupport;

import android.util.Log;

public class Logger
{
	/**
	 * Base tag for every line; the two-argument trace with a non-empty sub-tag such as "Net" logs
	 * under "GobySupplies/Net", and a null or empty sub-tag falls back to this.
	 */
	private static final String kTAG = "GobySupplies";
	private static boolean kDEBUG_FLAG = false;


	public static void trace(String aMessage)
	{
		Logger.printLogMessage(kTAG, aMessage);
	}


	//	Start - Debug printing methods
	//----------------------------------------------------------------------------------------------
	public static void trace(String aMessage, Exception anException)
	{
		if( anException == null )
		{
			Logger.printLogMessage(kTAG, aMessage);
		}
		else
		{
			if( kDEBUG_FLAG == true )
			{
				StringBuilder theMessage = new StringBuilder(aMessage);
				// Example: message "Load" with an IOException gives "Load(java.io.IOException:
				// ...)\n" followed by each frame as Class::method (File:line).
				theMessage.append('(').append(anException.toString()).append(")\n");
				StackTraceElement[] theStackTrace = anException.getStackTrace();
				for( StackTraceElement theElement : theStackTrace )
				{
					theMessage.append(theElement.getClassName()).
							   append("::").append(theElement.getMethodName()).
							   append(" (").append(theElement.getFileName()).append(':').
							   append(theElement.getLineNumber()).append(')');
				}
				Logger.printLogMessage(kTAG, theMessage.toString());
			}
		}
	}
	//----------------------------------------------------------------------------------------------
	public static void printStackTrace(String aMessage)
	{
		if( kDEBUG_FLAG == true )
		{
			StringBuilder theMessage = new StringBuilder(aMessage);
			theMessage.append(" stack: ");
			StackTraceElement[] theStackTrace = Thread.currentThread().getStackTrace();

			//	The following constant, currently the value 3, skips the first elements of the trace,
			//	which belong to the stack trace lookup and to this logging method.
			final int kCOUNT_OF_STACK_ELEMENTS_TO_SKIP = 3;

			for( int i = kCOUNT_OF_STACK_ELEMENTS_TO_SKIP, theStackSize = theStackTrace.length; i < theStackSize; ++i ) 
			{
				StackTraceElement theElement = theStackTrace[i];
				theMessage.append(theElement.getMethodName()).
						   append(" (").append(theElement.getFileName()).append(':').
						   append(theElement.getLineNumber()).append(")");
				theMessage.append(", ");
			}
			Logger.printLogMessage(kTAG, theMessage.toString());
		}
	}
	
	//----------------------------------------------------------------------------------------------
	public static void traceFormat(String aFormat, Object... anArgs)
	{
		// String.format uses the default locale and throws IllegalFormatException when the
		// arguments do not match the format.
		Logger.trace(String.format(aFormat, anArgs));
	}
	
	//----------------------------------------------------------------------------------------------
	public static void trace(String aTag, String aMessage)
	{
			// check if any messages are to be logged.
			if( kDEBUG_FLAG == true )
				Logger.printLogMessage((aTag != null && aTag.length() > 0 ? (kTAG + '/' + aTag) : kTAG), aMessage);
	}

	private static void printLogMessage(String aTag, String aMessage)
	{
		if( kDEBUG_FLAG == true )
		{
			Log.d(aTag, aMessage);
		}
	}
	//	end - Debug printing methods
}
