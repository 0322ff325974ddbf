package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Crashlytics' crash reporting: the crash log is written to Logcat under the tag
 * "Crashlytics". No crash-report server is reached.
 */
public class Crashlytics
{
	private static Context _context;

	public static void start( Context inContext )
	{
		_context = inContext;
		Log.i( "Crashlytics", "Crash reporting started for " + inContext );
	}

	// Nothing collects lines before reporting is started.
	public static void log( String inMessage )
	{
		// Crashlytics' own log(String) records only into the crash report, not to Logcat.
		if( _context != null )
			Log.i( "Crashlytics", inMessage );
	}
}
