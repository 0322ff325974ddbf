package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' client connection; the in-memory saved-game service needs nothing from it.
 */
public class GoogleApiClient
{
}
