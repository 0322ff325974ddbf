package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;

/**
 * Stand-in for Play Games' saved-game service, kept in memory by this process: per file name the
 * committed bytes and a version. A snapshot committed after another commit of its file since it
 * was opened (two devices writing one save) is held as that file's conflict, which the next open
 * reports and resolveConflict with its id ends.
 */
public class Snapshots
{
	public interface OpenSnapshotResult
	{
		Status getStatus();
		Snapshot getSnapshot();
		String getConflictId();
		Snapshot getConflictingSnapshot();
	}

	public interface CommitSnapshotResult
	{
		Status getStatus();
	}

	private static class SavedFile
	{
		byte[] content = new byte[0];
		int version;
		String conflictId; // null while no conflict is held
		byte[] conflictingContent;
	}

	private final HashMap<String, SavedFile> _files = new HashMap<String, SavedFile>();
	private int _conflictCount;

	// SavedGames always opens with create, so a missing name is created empty either way.
	public PendingResult<OpenSnapshotResult> open( GoogleApiClient inClient, String inName, boolean inCreate )
	{
		// inClient goes unused, so no connection is needed, while Play services refuses calls on
		// an unconnected client.
		SavedFile file = _files.get( inName );
		if( file == null )
		{
			file = new SavedFile();
			_files.put( inName, file );
		}
		if( file.conflictId != null )
			return result( GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, inName, file, new Snapshot( inName, file.version, file.conflictingContent ) );
		return result( GamesStatusCodes.STATUS_OK, inName, file, null );
	}

	public PendingResult<CommitSnapshotResult> commitAndClose( GoogleApiClient inClient, Snapshot inSnapshot, SnapshotMetadataChange inChange )
	{
		SavedFile file = _files.get( inSnapshot._name );
		if( inSnapshot._version != file.version )
		{
			file.conflictId = inSnapshot._name + "#conflict" + ( ++_conflictCount );
			file.conflictingContent = inSnapshot.readFully();
		}
		else
			store( file, inSnapshot );
		return new PendingResult<CommitSnapshotResult>( new Result( new Status( GamesStatusCodes.STATUS_OK ), null, null, null ) );
	}

	public void discardAndClose( GoogleApiClient inClient, Snapshot inSnapshot )
	{
		// Nothing written to an opened snapshot reaches the service before a commit.
	}

	public PendingResult<OpenSnapshotResult> resolveConflict( GoogleApiClient inClient, String inConflictId, Snapshot inSnapshot )
	{
		SavedFile file = _files.get( inSnapshot._name );
		if( file.conflictId == null || !file.conflictId.equals( inConflictId ) )
			return new PendingResult<OpenSnapshotResult>( new Result( new Status( GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT_MISSING ), null, null, null ) );
		file.conflictId = null;
		file.conflictingContent = null;
		store( file, inSnapshot );
		return result( GamesStatusCodes.STATUS_OK, inSnapshot._name, file, null );
	}

	private static void store( SavedFile inFile, Snapshot inSnapshot )
	{
		inFile.content = inSnapshot.readFully();
		inFile.version++;
	}

	// The result's snapshot is an open copy of the file's committed content.
	private PendingResult<OpenSnapshotResult> result( int inStatusCode, String inName, SavedFile inFile, Snapshot inConflicting )
	{
		Snapshot snapshot = new Snapshot( inName, inFile.version, inFile.content );
		return new PendingResult<OpenSnapshotResult>( new Result( new Status( inStatusCode ), snapshot, inFile.conflictId, inConflicting ) );
	}

	private static class Result implements OpenSnapshotResult, CommitSnapshotResult
	{
		private final Status _status;
		private final Snapshot _snapshot;
		private final String _conflictId;
		private final Snapshot _conflicting;

		Result( Status inStatus, Snapshot inSnapshot, String inConflictId, Snapshot inConflicting )
		{
			_status = inStatus;
			_snapshot = inSnapshot;
			_conflictId = inConflictId;
			_conflicting = inConflicting;
		}

		public Status getStatus() { return _status; }
		public Snapshot getSnapshot() { return _snapshot; }
		public String getConflictId() { return _conflictId; }
		public Snapshot getConflictingSnapshot() { return _conflicting; }
	}
}
