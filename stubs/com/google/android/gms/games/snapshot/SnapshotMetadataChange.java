package com.google.android.gms.games.snapshot;

/**
 * Stand-in for Play Games' snapshot metadata change; the in-memory service keeps no metadata.
 */
public final class SnapshotMetadataChange
{
	public static final SnapshotMetadataChange EMPTY_CHANGE = new SnapshotMetadataChange();
}
