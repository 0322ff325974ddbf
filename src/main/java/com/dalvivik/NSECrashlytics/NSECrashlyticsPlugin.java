package com.dalvivik.NSECrashlytics;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Same Unity bridge as NSEAndroidUtilsPluginBase, repeated here instead of extending it, plus the
 * Crashlytics calls.
 */
public class NSECrashlyticsPlugin 
{
	// Singleton
	private static NSECrashlyticsPlugin _instance = null;
	/**
	 * Creates the plugin on the first call and returns the same object afterwards.
	 */
	public static NSECrashlyticsPlugin instance()
	{
		if( _instance == null )
			_instance = new NSECrashlyticsPlugin();
		return _instance;
	}

	
	// ---- Unity boilerplate
	
	public Activity _activity; // convenience so we dont have to pass the activity into alerts
	private Class<?> _unityPlayerClass;
	private Field _unityPlayerActivityField;
	private Method _unitySendMessageMethod;

	/**
	 * Each lookup depends on the one before it. A failure leaves the later fields null, which
	 * means "not running in Unity".
	 */
	public NSECrashlyticsPlugin()
	{
		try
        {
            // get our UnityPlayer class, activity and UnitySendMessage method
            _unityPlayerClass = Class.forName( "com.unity3d.player.UnityPlayer" );
            _unityPlayerActivityField = _unityPlayerClass.getField( "currentActivity" );
            _unitySendMessageMethod = _unityPlayerClass.getMethod( "UnitySendMessage", String.class, String.class, String.class );
        }
        catch( ClassNotFoundException e )
        {
            Log.i( "NSE", "could not find UnityPlayer class: " + e.getMessage() );
        }
        catch( NoSuchFieldException e )
        {
            Log.i( "NSE", "could not find currentActivity field: " + e.getMessage() );
        }
        catch( Exception e )
		{
			Log.i( "NSE", "unkown exception occurred locating getActivity(): " + e.getMessage() );
		}
	}
	
	
	// returns the currently running Activity. We use the Unity Activity when running in Unity,
	// and fall back to _activity otherwise
	protected Activity getActivity()
	{
		// currentActivity is a static field in UnityPlayer
		if( _unityPlayerActivityField != null )
		{
			try
			{
				// currentActivity is static, so Field.get ignores the object passed here.
				Activity activity = (Activity)_unityPlayerActivityField.get( _unityPlayerClass );
				if( activity == null )
					Log.e( "Prime31", "Something has gone terribly wrong. The Unity Activity does not exist. This could be due to a low memory situation" );
				// A null Activity is returned as it is. _activity is used only when the field is
				// missing or reading it throws.
				return activity;
			}
			catch( Exception e )
			{
				Log.i( "Prime31", "error getting currentActivity: " + e.getMessage() );
			}
		}
		
		return _activity;
	}
	
	
	// Handy method to pass messages back to Unity property handling all our exceptions. In case we arent running in Unity, we just send a Toast
	public void UnitySendMessage( String methodName, String message )
	{	
		if( message == null )
			message = "";
		
		// If the method lookup failed, the message is shown as a long toast and logged instead.
		if( _unitySendMessageMethod != null )
		{
			try
			{
				// Messages go to the Unity object named "CrashlyticsManager".
				_unitySendMessageMethod.invoke( null, "CrashlyticsManager", methodName, message );
			}
			catch( IllegalArgumentException e )
			{
				Log.i( "NSE", "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( IllegalAccessException e )
			{
				Log.i( "NSE", "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( InvocationTargetException e )
			{
				Log.i( "NSE", "could not find UnitySendMessage method: " + e.getMessage() );
			}
		}
		else
		{
			// we must not be dealing with Unity so lets just print the message out with a Toast
			Toast.makeText( getActivity(), "UnitySendMessage:\n" + methodName + "\n" + message, Toast.LENGTH_LONG ).show();
			Log.i( "NSE", "UnitySendMessage: GPGManager, " + methodName + ", " + message );
		}
	}
	

	// ---- NSE Code
	
	public void Init()
	{
		// Starts Crashlytics with the current Activity as its context.
		Crashlytics.start( getActivity() ) ;
	}
	
	public void Log( String inToLog )
	{
		Crashlytics.log( inToLog );
	}
	
	public void Crash()
	{
		// Throws on purpose so that a crash report can be produced. Nothing here catches it.
		throw new RuntimeException("Crashlytics Test Crash");
	}
	
	

}
