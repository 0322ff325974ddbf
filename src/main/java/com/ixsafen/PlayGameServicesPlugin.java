/*
 * Connects the Play Games plugin to Unity through reflection, so it runs whether or not the Unity
 * player is on the classpath. The constructor looks up three things in order: UnityPlayer, its
 * static currentActivity field and its static UnitySendMessage method. getActivity and
 * UnitySendMessage use whichever of these were found. Otherwise they fall back to _activity, and
 * to a toast plus a log line. All callers share the one object from instance(), and with it one
 * helper.
 */
package com.ixsafen;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.google.example.games.basegameutils.GameHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONObject;

/**
 * The Play Games plugin that SavedGames reports through: the same Unity bridge as the other
 * plugins, messages going to the Unity object "GPGManager", and the sign-in helper whose client
 * the saved-game calls use.
 */
public class PlayGameServicesPlugin
{
	// Singleton
	private static PlayGameServicesPlugin _instance = null;
	/**
	 * Creates the plugin on the first call and returns the same object afterwards.
	 */
	public static PlayGameServicesPlugin instance()
	{
		// The object is created on the first call, so the reflective lookups run only once in the
		// process.
		if( _instance == null )
			_instance = new PlayGameServicesPlugin();
		return _instance;
	}

	public GameHelper helper = new GameHelper();

	
	// ---- Unity boilerplate
	
	public Activity _activity; // convenience so we dont have to pass the activity into alerts
	/**
	 * Each of these stays null when its lookup fails, and getActivity and UnitySendMessage test
	 * the one they need before using it.
	 */
	private Class<?> _unityPlayerClass;
	private Field _unityPlayerActivityField;
	private Method _unitySendMessageMethod;

	/**
	 * Each lookup depends on the one before it. A failure leaves the later fields null, which
	 * means "not running in Unity".
	 */
	public PlayGameServicesPlugin()
	{
		try
		{
			_unityPlayerClass = Class.forName( "com.unity3d.player.UnityPlayer" );
			_unityPlayerActivityField = _unityPlayerClass.getField( "currentActivity" );
			_unitySendMessageMethod = _unityPlayerClass.getMethod( "UnitySendMessage", String.class, String.class, String.class );
		}
		catch( Exception e )
		{
			Log.i( "NSE", "could not find UnityPlayer or its members: " + e.getMessage() );
		}
	}
	
	
	// returns the Unity Activity when running in Unity, and _activity otherwise
	protected Activity getActivity()
	{
		if( _unityPlayerActivityField != null )
		{
			try
			{
				// currentActivity is static, so Field.get ignores the object passed to it.
				return (Activity)_unityPlayerActivityField.get( _unityPlayerClass );
			}
			catch( Exception e )
			{
				Log.i( "NSE", "error getting currentActivity: " + e.getMessage() );
			}
		}
		
		// This is also reached when the read above throws, and it gives null if nothing has set
		// _activity.
		return _activity;
	}
	
	
	// passes messages back to Unity; outside Unity they are shown as a toast
	public void UnitySendMessage( String methodName, String message )
	{	
		if( message == null )
			message = "";
		
		if( _unitySendMessageMethod != null )
		{
			try
			{
				// The receiver is null because UnitySendMessage is a static method.
				_unitySendMessageMethod.invoke( null, "GPGManager", methodName, message );
			}
			catch( Exception e )
			{
				Log.i( "NSE", "could not call UnitySendMessage: " + e.getMessage() );
			}
		}
		else
		{
			Toast.makeText( getActivity(), "UnitySendMessage:\n" + methodName + "\n" + message, Toast.LENGTH_LONG ).show();
			Log.i( "NSE", "UnitySendMessage: GPGManager, " + methodName + ", " + message );
		}
	}
	
	
	// turns a map of params into a JSON object's text
	public String jsonize( Map<String,Object> map )
	{
		// Key order follows the map's iteration, so a HashMap gives no fixed order; for example, a
		// map with key "key" and value "slot1" becomes {"key":"slot1"}.
		return new JSONObject( map ).toString();
	}
}
