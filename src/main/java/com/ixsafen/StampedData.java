package com.ixsafen;

import com.google.android.gms.games.snapshot.Snapshot;

/**
 * File content is a stamp line, "\n", then the data.
 */
public class StampedData
{
	private static String _StampPrefix = "MaxAxeStamp:";
	
	/**
	 * Each call creates a fresh stamp.
	 */
	public static StampedData AddStampToData( String inRawData )
	{
		StampedData toRet = new StampedData();
		toRet._Stamp = CreateStamp();
		toRet._Data = inRawData;
		return toRet;
	}
	
	// Creates a stamped data object from file contents.
	// If there are no line breaks, or if the first line of the
	// file content does not contain a stamp, from the previous version of this system,
	// will treat the entire file content as data with a blank stamp.
	public static StampedData CreateFromSnapshot( Snapshot inSnapshot )
	{
		// Decoded with the platform default charset, the same charset used by getBytes when
		// saving.
		String snapshotData = new String( inSnapshot.readFully() );
		StampedData toRet = new StampedData();
		
		// For new format, stamp is first line. For old format, there will either be no line-breaks,
		// or any line break would come after non-stamp data.
		// In the case of the no-stamp format, we treat the whole thing as data with an empty stamp.
		int newLineIndex = snapshotData.indexOf("\n");
		if( newLineIndex != -1 )
		{
			String potentialStamp = snapshotData.substring( 0, newLineIndex );
			
			// The prefix may appear anywhere in the first line, not only at its start.
			if( potentialStamp.indexOf( _StampPrefix ) != -1 )
			{
				toRet._Stamp = potentialStamp;
				// Example: "MaxAxeStamp:123:0.42\nabc" gives the stamp "MaxAxeStamp:123:0.42" and
				// the data "abc".
				toRet._Data = snapshotData.substring( ( newLineIndex + 1 ), snapshotData.length() );
			}
			else
			{
				// The data keeps the whole content, including its first line.
				toRet._Stamp = "";
				toRet._Data = snapshotData;
			}
		}
		else
		{
			toRet._Stamp = "";
			toRet._Data = snapshotData;
		}
		
		return toRet;
	}
	
	public String GetData()
	{
		return _Data;
	}
	
	public String GetStamp()
	{
		return _Stamp;
	}
	
	public String GetCombined()
	{
		// Round-trips through CreateFromSnapshot because only the first "\n" is split, so the data
		// may contain line breaks.
		return _Stamp + "\n" + _Data;
	}
	
	
	private StampedData()
	{
	}
	
	// Stamp is the prefix followed by the current time and a random number.
	private static String CreateStamp()
	{
		// The time in milliseconds plus a random double make two stamps created in the same
		// millisecond still differ.
		return _StampPrefix + System.currentTimeMillis() + ":" + Math.random();
	}
	
	private String _Stamp = null;
	private String _Data = null;
}
