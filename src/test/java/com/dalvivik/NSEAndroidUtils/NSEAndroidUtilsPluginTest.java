/*
 * Robolectric tests of NSEAndroidUtilsPlugin's Unity-facing calls: screenshot sharing, messages to
 * Unity, JSON parsing, overlay layout placement and guarded UI-thread work. Every test drives the
 * one shared plugin object against a freshly built activity. setUp assigns that activity to
 * UnityPlayer.currentActivity, the field the plugin reads to find it. Messages the plugin sends to
 * Unity are read back from the Logcat lines the UnityPlayer stub writes under the tag "Unity".
 */
package com.dalvivik.NSEAndroidUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NSEAndroidUtilsPluginTest
{
	/**
	 * This is the shared singleton, so tests re-point UnityPlayer.currentActivity instead of
	 * making a new plugin.
	 */
	private final NSEAndroidUtilsPlugin plugin = NSEAndroidUtilsPlugin.instance();
	private Activity activity;

	@Before
	public void setUp()
	{
		// setup() takes the activity through creation to resumed, so its content view exists for
		// prepLayout to attach to.
		activity = Robolectric.buildActivity( Activity.class ).setup().get();
		UnityPlayer.currentActivity = activity;
	}

	private static String lastSentToUnity()
	{
		// This gives the newest message; with nothing logged, get(-1) throws
		// IndexOutOfBoundsException.
		List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag( "Unity" );
		return sent.get( sent.size() - 1 ).msg;
	}

	private String writePng( int width, int height ) throws Exception
	{
		// Each call writes the same file name, so a later call overwrites the earlier image. PNG
		// is lossless, so the quality argument of 100 is ignored.
		File png = new File( activity.getCacheDir(), "capture.png" );
		FileOutputStream out = new FileOutputStream( png );
		Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 ).compress( Bitmap.CompressFormat.PNG, 100, out );
		out.close();
		return png.getPath();
	}

	@Test
	public void shareScreenShotSharesAJpegCopyThroughTheChooser() throws Exception
	{
		plugin.ShareScreenShot( writePng( 40, 30 ), "Play", "now" );

		File copy = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ), "MyMaxAxeSharePic.jpg" );
		byte[] jpeg = Files.readAllBytes( copy.toPath() );
		// The bytes 0xFF 0xD8 open every JPEG, which shows the PNG was re-encoded rather than
		// copied byte for byte.
		assertEquals( (byte)0xFF, jpeg[0] );
		assertEquals( (byte)0xD8, jpeg[1] );
		Bitmap shared = BitmapFactory.decodeFile( copy.getPath() );
		assertEquals( 40, shared.getWidth() );
		assertEquals( 30, shared.getHeight() );

		// Robolectric records the started intent instead of launching it, and the chooser carries
		// the actual SEND intent under EXTRA_INTENT.
		Intent chooser = shadowOf( activity ).getNextStartedActivity();
		assertEquals( Intent.ACTION_CHOOSER, chooser.getAction() );
		Intent send = chooser.getParcelableExtra( Intent.EXTRA_INTENT );
		assertEquals( Intent.ACTION_SEND, send.getAction() );
		// The subject joins the two text arguments with a space: "Play" and "now" give "Play now".
		assertEquals( "Play now", send.getStringExtra( Intent.EXTRA_SUBJECT ) );
		assertEquals( "image/jpg", send.getType() );
		assertEquals( Uri.fromFile( copy ), send.getParcelableExtra( Intent.EXTRA_STREAM ) );

		// A second share replaces the copy.
		plugin.ShareScreenShot( writePng( 12, 8 ), "Play", "again" );
		// A width of 12 instead of 40 shows the fixed-name copy was replaced.
		assertEquals( 12, BitmapFactory.decodeFile( copy.getPath() ).getWidth() );
	}

	@Test
	public void unitySendMessageReachesTheManagerWithNullAsEmpty()
	{
		plugin.UnitySendMessage( "OnShared", null );
		// The stub logs "object.method: message", so the null message turned into an empty one
		// leaves nothing after ": ".
		assertEquals( "FlurryAndroidManager.OnShared: ", lastSentToUnity() );
	}

	@Test
	public void fromJSONGivesAStringMapOrNull()
	{
		Map<String,String> expected = new HashMap<String,String>();
		expected.put( "name", "axe" );
		expected.put( "level", "3" );
		// Non-string values come back as text: the number 3 becomes "3".
		assertEquals( expected, plugin.fromJSON( "{\"name\":\"axe\",\"level\":3}" ) );
		assertNull( plugin.fromJSON( null ) );
		// Null, empty and malformed input all give null instead of an exception.
		assertNull( plugin.fromJSON( "" ) );
		assertNull( plugin.fromJSON( "not json" ) );
	}

	@Test
	public void prepLayoutAnchorsOneLayoutOverTheContent()
	{
		// Each location is expected to yield the gravity at the same index, for example 2 gives
		// CENTER.
		int[] locations = { 0, 1, 2, 7 };
		// RelativeLayout keeps NO_GRAVITY as its default, top start.
		int[] gravities = { Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, Gravity.TOP | Gravity.CENTER_HORIZONTAL, Gravity.CENTER, Gravity.TOP | Gravity.START };
		ViewGroup content = activity.findViewById( android.R.id.content );
		for( int i = 0; i < locations.length; i++ )
		{
			// Every call after the first re-attaches the same layout.
			plugin.prepLayout( locations[i] );
			assertSame( content, plugin._layout.getParent() );
			// A single child after every call shows that repeated calls never stack extra layouts.
			assertEquals( 1, content.getChildCount() );
			assertEquals( gravities[i], plugin._layout.getGravity() );
		}
	}

	@Test
	public void runSafelyOnUiThreadSendsTheExceptionToTheCallback()
	{
		plugin.runSafelyOnUiThread( new Runnable()
		{
			public void run()
			{
				throw new IllegalStateException( "no view" );
			}
		}, "OnUiError" );
		// The check follows the call directly, so the runnable must already have run and its
		// failure been reported by the time runSafelyOnUiThread returns.
		assertEquals( "FlurryAndroidManager.OnUiError: no view", lastSentToUnity() );
	}
}
