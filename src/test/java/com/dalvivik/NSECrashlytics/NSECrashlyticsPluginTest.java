/*
 * Runs NSECrashlyticsPlugin through one ordered sequence: Init, two Log calls, a message to Unity,
 * then Crash. Init has to come first, because the Crashlytics stub drops log lines until start has
 * been called. The crash log and the Unity messages are both read back from Logcat by tag.
 */
package com.dalvivik.NSECrashlytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NSECrashlyticsPluginTest
{
	@Test
	public void initLogAndCrash()
	{
		Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
		UnityPlayer.currentActivity = activity;
		NSECrashlyticsPlugin plugin = NSECrashlyticsPlugin.instance();

		plugin.Init();
		plugin.Log( "level 3 started" );
		plugin.Log( "boss reached" );
		List<String> crashLog = new ArrayList<String>();
		for( ShadowLog.LogItem item : ShadowLog.getLogsForTag( "Crashlytics" ) )
			crashLog.add( item.msg );
		// Init is expected to pass the activity to start, and the start line embeds the activity's
		// text form.
		assertEquals( Arrays.asList( "Crash reporting started for " + activity, "level 3 started", "boss reached" ), crashLog );

		plugin.UnitySendMessage( "OnCrashReported", "ok" );
		// Index 0 holds only if this is the first "Unity" message in this test.
		assertEquals( "CrashlyticsManager.OnCrashReported: ok", ShadowLog.getLogsForTag( "Unity" ).get( 0 ).msg );

		try
		{
			plugin.Crash();
			fail( "Crash must throw" );
		}
		catch( RuntimeException e )
		{
			// Crash must throw a RuntimeException with exactly this message.
			assertEquals( "Crashlytics Test Crash", e.getMessage() );
		}
	}
}
