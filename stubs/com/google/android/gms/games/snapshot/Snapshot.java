package com.google.android.gms.games.snapshot;

/**
 * Stand-in for a Play Games snapshot: an opened copy of one file's content, with the version
 * that the file had when it was opened.
 */
public class Snapshot
{
	final String _name;
	final int _version;
	private byte[] _content;

	Snapshot( String inName, int inVersion, byte[] inContent )
	{
		_name = inName;
		_version = inVersion;
		_content = inContent;
	}

	public byte[] readFully()
	{
		return _content.clone();
	}

	public void writeBytes( byte[] inContent )
	{
		_content = inContent.clone();
	}
}
