package com.google.example.games.basegameutils;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for the Play Games sign-in helper: sign-in is not rebuilt, it only hands out a client.
 */
public class GameHelper
{
	private final GoogleApiClient _client = new GoogleApiClient();

	public GoogleApiClient getApiClient()
	{
		// GameHelper throws here before setup() has built a client.
		return _client;
	}
}
