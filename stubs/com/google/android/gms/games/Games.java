package com.google.android.gms.games;

import com.google.android.gms.games.snapshot.Snapshots;

/**
 * Stand-in for Play Games' entry point: only the saved-game service.
 */
public final class Games
{
	public static final Snapshots Snapshots = new Snapshots();
}
