package com.ixsafen;

import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.util.HashMap;

/**
 * Stores game data in Play Games snapshots. Each file begins with a stamp line, and the last known
 * stamp per file is compared before writing, so data written elsewhere since the last load or save
 * is reported as a conflict instead of being overwritten.
 */
public class SavedGames
{	
	// Snapshots kept open while a conflict waits to be resolved, by file name.
	private HashMap<String, Snapshot> _ConflictedSnapshots = new HashMap<String, Snapshot>();
	
	// Last known stamp of each file, by file name.
	private HashMap<String, String> _SnapshotLastStamp = new HashMap<String, String>();
	
	private void UnitySendMessage( String inMethod, String inParam )
	{
		instance().UnitySendMessage( inMethod, inParam );
	}

	private PlayGameServicesPlugin instance()
	{
		return PlayGameServicesPlugin.instance();
	}

	/**
	 * Opens the file, creating it if missing (the true argument), reads it, closes it without
	 * writing, and sends the data to Unity.
	 */
	public void LoadSavedGame( final String inFileName )
	{
			// Discards any snapshot held for an unresolved conflict on this file. After this,
			// ResolveSavedGame for the file finds nothing.
			CloseConflictedSnapshotIfOpen( inFileName );
			
			// @todo hm, can I do this off the UI thread?
			Games.Snapshots.open(instance().helper.getApiClient(), inFileName, true ).setResultCallback(
				new ResultCallback<Snapshots.OpenSnapshotResult>() {
				@Override public void onResult(Snapshots.OpenSnapshotResult inResult) 
				{
					try {
						
					Status status = inResult.getStatus();
					switch( status.getStatusCode() )
					{
					// STATUS_OK falls through, so it is handled the same as CONTENTS_UNAVAILABLE.
					case GamesStatusCodes.STATUS_OK:
						
					case GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE:
						{
							// TODO this means file is 'new' i.e. the system doesn't have it.
							// but then I should be checking what to do about that in Unity code.
							// If we've created a new file, we can go ahead and use it, but
							// our meta data probably gets lost that way.
							Snapshot snapshot = inResult.getSnapshot();
							// This stamp becomes the baseline that a later SaveSavedGame compares
							// against.
							StampedData stampedData = StampedData.CreateFromSnapshot( snapshot );
							
							// Cache stamp for future reference.
							SetLastStamp( inFileName, stampedData.GetStamp() );
							
							// TODO should I just keep it open instead?
							Games.Snapshots.discardAndClose(instance().helper.getApiClient(), snapshot);
							UnitySendMessage( "LoadSavedGameSucceeded", jsonizeCloudData( inFileName, stampedData.GetData() ) );
						}
						break;
						
					case GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT:
						// The result snapshot stays open in _ConflictedSnapshots until Unity calls
						// ResolveSavedGame.
						ReportConflict( inFileName, inResult, "Load" );
						break;
						
					default:
						{
							// TODO attempt temp write of a new file, or should I just error and let the UI deal?
							Games.Snapshots.discardAndClose(instance().helper.getApiClient(), inResult.getSnapshot());
							UnitySendMessage( "LoadSavedGameFailed", status.toString() );
						}
						break;
					}
					
					} catch ( Exception e )
					{
						// Any exception, including one from reading the snapshot, is reported as
						// LoadSavedGameFailed with its message.
						Log.w( "NSE", "LoadSavedGameFailed: " + e );
						UnitySendMessage( "LoadSavedGameFailed", e.getMessage() );
					}
				}});
	}
	
	/**
	 * inConflictId must be the id sent with SavedGameConflict. After resolution, inData is written
	 * into the resulting snapshot with a fresh stamp.
	 */
	public void ResolveSavedGame( final String inFileName, final String inConflictId, final String inData )
	{
		// Resolve with the snapshot kept open from the last reported conflict.
		final Snapshot snapshot = _ConflictedSnapshots.get( inFileName );
		
		// Works only after a conflict was reported and before a load, a save or a failed resolve of
		// the same file dropped the held snapshot.
		if( snapshot == null )
		{
			String error = "Error resolving save game '" + inFileName + "': we couldn't find the snap shot open!";
			Log.w( "NSE", error );
			UnitySendMessage( "ResolveSavedGameFailed", error );
			return;
		}
		
		Log.i( "NSE", "SavedGames.ResolveSavedGame, fileName: " + inFileName + " and inConflictId: " + inConflictId );
		
		Games.Snapshots.resolveConflict(instance().helper.getApiClient(), inConflictId, snapshot).setResultCallback(
			new ResultCallback<Snapshots.OpenSnapshotResult>() {
			public void onResult( Snapshots.OpenSnapshotResult inResult )
			{
				try
				{
					Status status = inResult.getStatus();
					switch( status.getStatusCode() )
					{
					case GamesStatusCodes.STATUS_OK:
						
					case GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE:
						{
							// The conflict is resolved, so save the data into the resulting snapshot.
							_ConflictedSnapshots.remove( inFileName );
							
					        // The entry is removed before writing, so later saves of this file are
					        // no longer refused as conflicted.
					        SaveIntoSnapshot( inResult.getSnapshot(), inFileName, inData );
						}
						break;
						
					case GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT:
						// Resolving can produce a new conflict. The new result snapshot replaces
						// the held one, and Unity must resolve again.
						ReportConflict( inFileName, inResult, "Resolve" );
						break;
						
					default:
						{
							// The held snapshot was spent on this attempt; a new load or save reports
							// the conflict again with a fresh one.
							_ConflictedSnapshots.remove( inFileName );
							Games.Snapshots.discardAndClose(instance().helper.getApiClient(), inResult.getSnapshot() );	
							// Status failures here are reported as SaveSavedGameFailed, while
							// exceptions are reported as ResolveSavedGameFailed.
							UnitySendMessage( "SaveSavedGameFailed", status.toString() );
						}
						break;
					}
					
				} catch ( Exception e )
				{
					Log.w( "NSE", "ResolveSavedGameFailed: " + e );
					UnitySendMessage( "ResolveSavedGameFailed", e.getMessage() );
				}
		    }});
	}
	
	public void SaveSavedGame(final String inFileName, final String inData )
	{
    	// A save while a conflict is pending is refused, and the held snapshot stays open for
    	// ResolveSavedGame.
    	final Snapshot snapshot = _ConflictedSnapshots.get( inFileName );
		if( snapshot != null )
		{
			Log.e( "NSE", "Trying to save game " + inFileName + " when that file is currently conflicted. resolve first!" );
			UnitySendMessage( "SaveSavedGameFailed", "Trying to save game " + inFileName + " when that file is currently conflicted. resolve first!" );
			return;
		}
		
		CloseConflictedSnapshotIfOpen( inFileName );
		
        Games.Snapshots.open(instance().helper.getApiClient(), inFileName, true).setResultCallback(
        	new ResultCallback<Snapshots.OpenSnapshotResult>() {
        	@Override
        	public void onResult(Snapshots.OpenSnapshotResult inResult) {
        	Log.w( "NSE", "SaveSavedGame.Open.onResult" );
			try
			{
				Status status = inResult.getStatus();
				switch( status.getStatusCode() )
				{
				
				// Compare the stamp in the opened file with the last known stamp and report a
				// mismatch to the client as a conflict, so it gets resolved before saving.

				case GamesStatusCodes.STATUS_OK:
					
				case GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE:
					{
						Snapshot snapshot = inResult.getSnapshot();
						StampedData stampedData = StampedData.CreateFromSnapshot( snapshot );
						
						String knownLastStamp = GetLastStamp( inFileName );
						
				    	Log.i( "NSE", "When saving, opened snapshot with stamp of " + stampedData.GetStamp() + " when known last stamp is " + knownLastStamp);
						
			            // With no known stamp, GetLastStamp gives null and equals(null) is false.
			            // So the first save of a file not loaded or saved before on this object is
			            // always reported as a conflict.
			            if( !stampedData.GetStamp().equals( knownLastStamp ) )
			            {
			            	// I better not write over newer data with older data....
			            	
			            	Log.i( "NSE", "so treating as conflict!" );
				            
			            	// Records the file's current stamp, so a repeated save passes this
			            	// check unless the file changes again.
			            	SetLastStamp( inFileName, stampedData.GetStamp() );
			            	Games.Snapshots.discardAndClose(instance().helper.getApiClient(), snapshot);
			            	
			            	// The conflict id is empty because this mismatch is found locally. The
			            	// snapshot is closed and not held, so ResolveSavedGame finds nothing
			            	// for it.
			            	UnitySendMessage( "SavedGameConflict", jsonizeCloudDataConflict( inFileName, "", stampedData.GetData(), inData, "Save" ) );
			            	// Leaves the switch without writing.
			            	break;
			            }
			            
			            Log.i( "NSE", "so going ahead with save!" );
						
				    	SaveIntoSnapshot( snapshot, inFileName, inData );
					}
					break;
					
				case GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT:
					ReportConflict( inFileName, inResult, "Save" );
					break;
					
				default:
					// I guess at this point we just call it an error.
					{
						Games.Snapshots.discardAndClose(instance().helper.getApiClient(), inResult.getSnapshot() );	
						UnitySendMessage( "SaveSavedGameFailed", status.toString() );
					}
					break;
				}
				
			} catch (Exception e) {
				Log.w( "NSE", "SaveSavedGameFailed: " + e );
				UnitySendMessage( "SaveSavedGameFailed", e.getMessage() );
			}
		}});
	}
	
    /**
     * Writes a new stamp, "\n" and inData, then commits with no metadata change. The known stamp
     * is updated only after a successful commit, so a failed commit keeps the old one.
     */
    private void SaveIntoSnapshot( Snapshot inSnapshot, final String inFileName, String inData )
    {
    	final StampedData stampedData = StampedData.AddStampToData( inData );
    	
        // write the stamped data into the snapshot
        inSnapshot.writeBytes( stampedData.GetCombined().getBytes() );
        
        // no metadata changes
        Games.Snapshots.commitAndClose(instance().helper.getApiClient(), inSnapshot, SnapshotMetadataChange.EMPTY_CHANGE).setResultCallback(
            	new ResultCallback<Snapshots.CommitSnapshotResult>() {
            public void onResult( Snapshots.CommitSnapshotResult inResult )
            {
            	Status status = inResult.getStatus();
            	
            	switch( status.getStatusCode() )
            	{
            	case GamesStatusCodes.STATUS_OK:
            		
            	case GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE:
            		{
						Log.i( "NSE", "Commit And Close succeeded for " + inFileName + " with new stamp " + stampedData.GetStamp() );
						
						SetLastStamp( inFileName, stampedData.GetStamp() );
						
            			UnitySendMessage( "SaveSavedGameSucceeded", jsonizeCloudData( inFileName, stampedData.GetData() ) );
            		}
            		break;
            		
            	default:
            		{
						Log.e( "NSE", "SaveSavedGameFailed: " + status );
            			UnitySendMessage( "SaveSavedGameFailed", status.toString() );
            		}
            		break;
            	}
            }});
    }
    
    private void ReportConflict( String inFileName, Snapshots.OpenSnapshotResult inResult, String inOperation )
    {
    	// Takes the conflict id and both snapshots from the open result.
    	ReportConflict( inFileName, inResult.getConflictId(), inResult.getSnapshot(), inResult.getConflictingSnapshot(), inOperation );
    }
    
    /**
     * The result snapshot's stamp becomes the known stamp, and that snapshot is held open for
     * resolveConflict. The conflicting snapshot is only read.
     */
    private void ReportConflict( String inFileName, String inConflictId, Snapshot inResultSnapshot, Snapshot inConflictingSnapshot, String inOperation )
    {
		// Okay, think we can say the system version is at least as new as what we've got.
		StampedData resultData = StampedData.CreateFromSnapshot( inResultSnapshot );
		StampedData conflictingData = StampedData.CreateFromSnapshot( inConflictingSnapshot );
		
		// We keep this snapshot around, since resolveConflict needs it.
    	SetLastStamp( inFileName, resultData.GetStamp() );
		_ConflictedSnapshots.put( inFileName, inResultSnapshot );
		
		UnitySendMessage( "SavedGameConflict", jsonizeCloudDataConflict( inFileName, inConflictId, resultData.GetData(), conflictingData.GetData(), inOperation ) );
    }
    

	
	
    /**
     * Discards a snapshot held for a pending conflict so the file is not left open indefinitely.
     * Exceptions are logged and ignored.
     */
    private void CloseConflictedSnapshotIfOpen( String inFileName )
    {
    	try
    	{
    		Snapshot snapshot = _ConflictedSnapshots.get( inFileName );
    		if( snapshot != null )
    		{
    	    	Log.w( "NSE", "Um, file " + inFileName + " was pending a conflict resolution but you tried to do something with it other than resolve the conflict..." );
        		// Might as well close and fail gracefully instead of locking this file forever.
        		_ConflictedSnapshots.remove( inFileName );
        		Games.Snapshots.discardAndClose(instance().helper.getApiClient(), snapshot);
    		}
    	}
    	catch( Exception e )
    	{
        	// If this fails... um, I guess that means it was closed.
	    	Log.w( "NSE", "CloseConflictedSnapshotIfOpen through exception: " + e );
    	}
    }
    
    private String GetLastStamp( String inFileName )
    {
    	// Null when this file has not been loaded, saved or reported in conflict on this object.
    	return _SnapshotLastStamp.get( inFileName );
    }
    
    private void SetLastStamp( String inFileName, String inStamp )
    {
    	Log.i( "NSE", "Set last stamp of " + inFileName + " to " + inStamp );
    	_SnapshotLastStamp.put( inFileName, inStamp );	
    }
    
	protected String jsonizeCloudData( String inKey, String inData )
	{
		// Quick JSONizer to turn cloud data into JSON, as we like
		HashMap<String,Object> map = new HashMap<String,Object>();
		map.put( "key", inKey );
		map.put( "data", inData );
		return instance().jsonize( map );
	}
	
	
	/**
	 * Keys are capitalized, unlike jsonizeCloudData. Version carries the conflict id, which is
	 * empty for locally detected stamp conflicts.
	 */
	protected String jsonizeCloudDataConflict( String inKey, String inResolvedVersion, String inResultData, String inConflictingData, String inOperation )
	{
		// Quick JSONizer to turn a conflict object into JSON, as we like
		HashMap<String,Object> map = new HashMap<String,Object>();
		map.put( "Key", inKey );
		map.put( "ResultData", inResultData );
		map.put( "ConflictingData", inConflictingData );
		map.put( "Version", inResolvedVersion );
		map.put( "Operation", inOperation );
		return instance().jsonize( map );
	}
}
