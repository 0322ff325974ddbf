package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Status: a status code whose text names it.
 */
public class Status
{
	private final int _statusCode;

	public Status( int inStatusCode )
	{
		_statusCode = inStatusCode;
	}

	public int getStatusCode()
	{
		return _statusCode;
	}

	/**
	 * Unlike Play services' Status, this text leaves out the resolution.
	 */
	@Override public String toString()
	{
		return "Status{statusCode=" + _statusCode + "}";
	}
}
