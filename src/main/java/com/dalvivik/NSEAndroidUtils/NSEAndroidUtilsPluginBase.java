package com.dalvivik.NSEAndroidUtils;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds UnityPlayer by reflection so the plugin also runs outside Unity. When the lookup fails,
 * messages become toasts and getActivity returns _activity.
 */
public class NSEAndroidUtilsPluginBase
{
	// Singleton
	private static NSEAndroidUtilsPlugin _instance = null;
	/**
	 * Creates the plugin on the first call and returns the same object afterwards.
	 */
	public static NSEAndroidUtilsPlugin instance()
	{
		if( _instance == null )
			_instance = new NSEAndroidUtilsPlugin();
		return _instance;
	}
	
	
	// ---- Unity boilerplate

	
	protected RelativeLayout _layout; // we use this for views that we may want to get rid of at some point
	public static Activity _activity; // convenience so we dont have to pass the activity into alerts
	private Class<?> _unityPlayerClass;
	private Field _unityPlayerActivityField;
	private Method _unitySendMessageMethod;


	/**
	 * Each lookup depends on the one before it. Any failure leaves the later fields null, and the
	 * other methods treat null as "not running in Unity".
	 */
	public NSEAndroidUtilsPluginBase()
	{
		try	{
			// get our UnityPlayer class, activity and UnitySendMessage method
			_unityPlayerClass = Class.forName( "com.unity3d.player.UnityPlayer" );
			_unityPlayerActivityField = _unityPlayerClass.getField( "currentActivity" );
			_unitySendMessageMethod = _unityPlayerClass.getMethod( "UnitySendMessage", String.class, String.class, String.class );
		}
		catch( ClassNotFoundException e )
		{
			Log.i( "Prime31", "could not find UnityPlayer class: " + e.getMessage() );
		}
		catch( NoSuchFieldException e )
		{
			Log.i( "Prime31", "could not find currentActivity field: " + e.getMessage() );
		}
		catch( Exception e )
		{
			Log.i( "Prime31", "unkown exception occurred locating getActivity(): " + e.getMessage() );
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
				// A null Activity is returned as it is, without falling back to _activity. The
				// fallback applies only when the field was not found or reading it throws.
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
	protected void UnitySendMessage( String methodName, String message )
	{	
		// Null becomes an empty string, so the reflective call always gets three non-null strings.
		if( message == null )
			message = "";
		
		// If the method lookup failed, the message is shown as a short toast and logged instead.
		if( _unitySendMessageMethod != null )
		{
			try
			{
				// The first argument is null because UnitySendMessage is static. Messages go to
				// the Unity object named "FlurryAndroidManager".
				_unitySendMessageMethod.invoke( null, "FlurryAndroidManager", methodName, message );
			}
			catch( IllegalArgumentException e )
			{
				Log.i( "Prime31", "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( IllegalAccessException e )
			{
				Log.i( "Prime31", "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( InvocationTargetException e )
			{
				Log.i( "Prime31", "could not find UnitySendMessage method: " + e.getMessage() );
			}
		}
		else
		{
			// we must not be dealing with Unity so lets just print the message out with a Toast
			Toast.makeText( getActivity(), "UnitySendMessage:\n" + methodName + "\n" + message, Toast.LENGTH_SHORT ).show();
			Log.i( "Prime31", "UnitySendMessage: FlurryAndroidManager, " + methodName + ", " + message );
		}
	}
    
	
	// takes a string that contains a json string list and turns it back into a map of params
    protected Map<String,String> fromJSON( String userInfoJSON )
    {
    	// dead simple quick JSONizer to turns a JSON string into a Map<String,String> as we like to use
    	if( userInfoJSON == null || userInfoJSON.length() == 0 )
    		return null;

		// Returns null for null, empty or unparseable input. Otherwise every top-level key read
		// with getString goes into the map, and keys that throw are logged and skipped.
		Map<String,String> parameters = new HashMap<String,String>();

		JSONObject jObject = null;
		try
		{
			jObject = new JSONObject( userInfoJSON );
		}
		catch( JSONException e )
		{
			Log.i( "Prime31", "failed to parse userInfoJSON: " + e.getMessage() );
			return null;
		}
		
        @SuppressWarnings("unchecked")
		Iterator<String> iter = jObject.keys();
        while( iter.hasNext() )
        {
            String key = iter.next();
            try
            {
                parameters.put( key, jObject.getString( key ) );
            }
            catch( JSONException e )
            {
                Log.i( "Prime31", "failed to extract userInfo paramter for key: " + key + ", error: " + e.getMessage() );
            }
        }
        
        return parameters;
    }
    
    
	// sets up our layout where we will anchor all views
	protected void prepLayout( int screenLocation )
	{
		// setup our layout as a FrameLayout is the ContentView. If _layout doesnt exist we create it from scratch.
		if( _layout == null )
		{
			// Created once with the current Activity. Later calls reuse it.
			_layout = new RelativeLayout( getActivity() );
		}
		else
		{
			// if we already have an existing layout, remove it from the contentView before adding it again
			FrameLayout contentView = (FrameLayout)_layout.getParent();
			// A view can have only one parent, so it is detached here. Otherwise addContentView
			// below would throw because the layout is already attached.
			if( contentView != null )
				contentView.removeView( _layout );
		}
	
		// add _layout to the contentView
		Activity activity = getActivity();
		// Fills the whole content area so the gravity below can place children anywhere on the
		// screen.
		activity.addContentView( _layout, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT ) );
		
		// the layout is anchored to the screen the user dictated
		int gravity = Gravity.NO_GRAVITY;
		// Any screenLocation other than 0, 1 or 2 leaves gravity at Gravity.NO_GRAVITY.
		switch( screenLocation )
		{
			case 0: // bottom
				gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				break;
			
			case 1: // top
				gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				break;
				
			case 2: // center
				gravity = Gravity.CENTER;
				break;
		}
		_layout.setGravity( gravity );
	}
	
	
	// wrapper for Exceptions when running code directly on the UI thread. Sends errors back to the UnityPlayer
	// with a callback as well as logging the error to the console.
	protected void runSafelyOnUiThread( final Runnable runnable )
	{
		// With no error callback, exceptions are only logged.
		runSafelyOnUiThread( runnable, null );
	}
	
	
	/**
	 * Runs the runnable on the UI thread and catches its exceptions there. If errorCallback is
	 * set, it receives e.getMessage(), and a null message is sent as "".
	 */
	protected void runSafelyOnUiThread( final Runnable runnable, final String errorCallback )
	{
		// If getActivity returns null, this throws on the calling thread before anything is
		// posted.
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				try
				{
					runnable.run();
				}
				catch( Exception e )
				{
					if( errorCallback != null )
						UnitySendMessage( errorCallback, e.getMessage() );
					Log.e( "Prime31", "Exception running command on UI thread: " + e.getMessage() );
				}
			}
		});
	}

}
