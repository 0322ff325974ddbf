/*
 * Tests SavedGames against the in-memory saved-game service: saving, loading, a conflict between
 * two devices, and resolving it. Each outcome is read from the last message logged to Unity's
 * "GPGManager" object. A second device is imitated by opening and committing a snapshot directly
 * through Games.Snapshots. The snapshot is taken through the same client that
 * PlayGameServicesPlugin's helper hands to SavedGames.
 */
package com.ixsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The saved-game service stand-in lives as long as the test process, so each test uses its own file.
@RunWith(RobolectricTestRunner.class)
public class SavedGamesTest
{
	/**
	 * JUnit builds a new test object for each test method, so each test gets a fresh SavedGames.
	 */
	private final SavedGames savedGames = new SavedGames();

	// Asserts that the last message to Unity's "GPGManager" called inMethod, and gives its message.
	private static String lastSent( String inMethod )
	{
		List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag( "Unity" );
		String last = sent.get( sent.size() - 1 ).msg;
		String prefix = "GPGManager." + inMethod + ": ";
		// Only as many characters as the message has are compared, so a short message fails the
		// assertion instead of making substring throw.
		assertEquals( prefix, last.substring( 0, Math.min( prefix.length(), last.length() ) ) );
		return last.substring( prefix.length() );
	}

	@Test
	public void firstSaveIsAConflictThenSaveAndLoadSucceed() throws Exception
	{
		savedGames.SaveSavedGame( "slot1", "level 3" );
		// On a name not yet saved, the first save is expected to report a conflict with an empty
		// Version, holding the data being saved as ConflictingData.
		JSONObject conflict = new JSONObject( lastSent( "SavedGameConflict" ) );
		assertEquals( "slot1", conflict.getString( "Key" ) );
		assertEquals( "", conflict.getString( "Version" ) );
		assertEquals( "level 3", conflict.getString( "ConflictingData" ) );
		assertEquals( "Save", conflict.getString( "Operation" ) );

		savedGames.SaveSavedGame( "slot1", "level 3" );
		assertEquals( "level 3", new JSONObject( lastSent( "SaveSavedGameSucceeded" ) ).getString( "data" ) );

		// A new SavedGames reads the data back, so the data lives in the shared service and not in
		// the object that saved it.
		new SavedGames().LoadSavedGame( "slot1" );
		JSONObject loaded = new JSONObject( lastSent( "LoadSavedGameSucceeded" ) );
		assertEquals( "slot1", loaded.getString( "key" ) );
		assertEquals( "level 3", loaded.getString( "data" ) );
	}

	@Test
	public void anotherDevicesWriteIsAConflictToResolve() throws Exception
	{
		savedGames.SaveSavedGame( "slot2", "mine" );
		savedGames.SaveSavedGame( "slot2", "mine" );

		// Another device opens the save, this device saves, then the other device commits its
		// copy, written by an older version without a stamp line.
		GoogleApiClient client = PlayGameServicesPlugin.instance().helper.getApiClient();
		// A one-element array lets the anonymous callback hand out the snapshot. It is filled
		// before open returns, because the stub's PendingResult calls back at once.
		final Snapshot[] other = new Snapshot[1];
		Games.Snapshots.open( client, "slot2", true ).setResultCallback( new ResultCallback<Snapshots.OpenSnapshotResult>()
		{
			public void onResult( Snapshots.OpenSnapshotResult inResult )
			{
				other[0] = inResult.getSnapshot();
			}
		});
		// This commit raises the file's version, which leaves other[0] out of date.
		savedGames.SaveSavedGame( "slot2", "mine 2" );
		lastSent( "SaveSavedGameSucceeded" );
		other[0].writeBytes( "old\nsave".getBytes() );
		// Committing the out-of-date snapshot makes the service hold it as the file's conflict
		// instead of storing it.
		Games.Snapshots.commitAndClose( client, other[0], SnapshotMetadataChange.EMPTY_CHANGE );

		savedGames.LoadSavedGame( "slot2" );
		JSONObject conflict = new JSONObject( lastSent( "SavedGameConflict" ) );
		// ResultData is this device's last save; ConflictingData is the other device's text,
		// returned unchanged.
		assertEquals( "mine 2", conflict.getString( "ResultData" ) );
		assertEquals( "old\nsave", conflict.getString( "ConflictingData" ) );
		assertEquals( "Load", conflict.getString( "Operation" ) );
		String conflictId = conflict.getString( "Version" );
		assertFalse( conflictId.isEmpty() );

		savedGames.SaveSavedGame( "slot2", "mine 3" );
		// While a conflict is outstanding, a plain save is expected to fail instead of
		// overwriting.
		lastSent( "SaveSavedGameFailed" );

		// A wrong id fails at the service and drops the held snapshot; a load reports the conflict again.
		savedGames.ResolveSavedGame( "slot2", "no such conflict", "merged" );
		// 4006 is STATUS_SNAPSHOT_CONFLICT_MISSING, written in the Status stub's text form.
		assertEquals( "Status{statusCode=4006}", lastSent( "SaveSavedGameFailed" ) );
		savedGames.LoadSavedGame( "slot2" );
		// The same id comes back because the service keeps its held conflict when a resolve uses
		// the wrong id.
		assertEquals( conflictId, new JSONObject( lastSent( "SavedGameConflict" ) ).getString( "Version" ) );

		savedGames.ResolveSavedGame( "slot2", conflictId, "merged" );
		// With the right id, "merged" is stored and the conflict cleared, so the load that follows
		// succeeds.
		assertEquals( "merged", new JSONObject( lastSent( "SaveSavedGameSucceeded" ) ).getString( "data" ) );
		savedGames.LoadSavedGame( "slot2" );
		assertEquals( "merged", new JSONObject( lastSent( "LoadSavedGameSucceeded" ) ).getString( "data" ) );
	}

	@Test
	public void resolveWithNoConflictHeldFails()
	{
		// Nothing has loaded a conflict for slot3, so there is none to resolve.
		savedGames.ResolveSavedGame( "slot3", "any", "data" );
		lastSent( "ResolveSavedGameFailed" );
	}
}
