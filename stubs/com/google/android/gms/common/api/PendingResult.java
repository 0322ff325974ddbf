package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' pending result: the result is ready at once and reaches the
 * callback when it is set.
 */
public class PendingResult<R>
{
	private final R _result;

	public PendingResult( R inResult )
	{
		_result = inResult;
	}

	public void setResultCallback( ResultCallback<R> inCallback )
	{
		// The callback runs at once, not later on the main thread.
		inCallback.onResult( _result );
	}
}
