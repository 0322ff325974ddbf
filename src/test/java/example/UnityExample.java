/*
 * Walks through sharing a screenshot, crash reporting and a saved game against one Robolectric
 * activity. At the end it prints the "Unity" and "Crashlytics" Logcat lines in the order they were
 * written. Those lines appear after the earlier println output, because the dump runs last.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.dalvivik.NSEAndroidUtils.NSEAndroidUtilsPlugin;
import com.dalvivik.NSECrashlytics.NSECrashlyticsPlugin;
import com.ixsafen.SavedGames;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays Unity's part, calling the plugins as the game's C# does, and prints what
 * reaches Unity. Run with `mvn -q test -Dtest=UnityExample`; the default test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
	@Test
	public void playUnitysPart() throws Exception
	{
		Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
		// This is set before any plugin call, because the plugins find the activity through this
		// field.
		UnityPlayer.currentActivity = activity;

		// Unity's screen capture.
		File screenshot = new File( activity.getCacheDir(), "screenshot.png" );
		// A solid blue 64×48 PNG in the cache directory is the file ShareScreenShot reads.
		Bitmap screen = Bitmap.createBitmap( 64, 48, Bitmap.Config.ARGB_8888 );
		screen.eraseColor( Color.BLUE );
		FileOutputStream out = new FileOutputStream( screenshot );
		screen.compress( Bitmap.CompressFormat.PNG, 100, out );
		out.close();

		NSEAndroidUtilsPlugin.instance().ShareScreenShot( screenshot.getPath(), "I reached level 3!", "https://example.com/game" );
		// The started intent is the chooser, and the SEND intent it wraps holds the subject, type
		// and stream.
		Intent share = shadowOf( activity ).getNextStartedActivity().getParcelableExtra( Intent.EXTRA_INTENT );
		System.out.println( "Share chooser: action " + share.getAction() + ", subject \"" + share.getStringExtra( Intent.EXTRA_SUBJECT )
			+ "\", type " + share.getType() + ", stream " + share.getParcelableExtra( Intent.EXTRA_STREAM ) );

		NSECrashlyticsPlugin crashlytics = NSECrashlyticsPlugin.instance();
		crashlytics.Init();
		crashlytics.Log( "level 3 started" );
		crashlytics.Log( "boss reached" );
		try
		{
			// Crash throws, and catching it lets the saved-game part still run.
			crashlytics.Crash();
		}
		catch( RuntimeException e )
		{
			System.out.println( "Unity: AndroidJavaException: " + e );
		}

		SavedGames savedGames = new SavedGames();
		savedGames.SaveSavedGame( "progress", "{\"level\":3}" );
		// As in SavedGamesTest, the first save of a new name reports a conflict, so the same save
		// is sent twice before the load.
		savedGames.SaveSavedGame( "progress", "{\"level\":3}" );
		savedGames.LoadSavedGame( "progress" );

		// ShadowLog.getLogs keeps all tags in writing order, and the filter keeps only Unity
		// messages and the crash log.
		for( ShadowLog.LogItem item : ShadowLog.getLogs() )
			if( item.tag.equals( "Unity" ) || item.tag.equals( "Crashlytics" ) )
				System.out.println( item.tag + ": " + item.msg );
	}
}
