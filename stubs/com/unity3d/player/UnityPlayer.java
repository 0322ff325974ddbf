package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer, holding only what the plugins find by reflection.
 * Each message sent to Unity is written to Logcat under the tag "Unity" as "object.method: message".
 */
public class UnityPlayer
{
	/**
	 * Unity assigns this itself; here each test sets it.
	 */
	public static Activity currentActivity;

	public static void UnitySendMessage( String inObject, String inMethod, String inMessage )
	{
		Log.i( "Unity", inObject + "." + inMethod + ": " + inMessage );
	}
}
