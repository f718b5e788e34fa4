/*
 * Plain holder whose fields callers read and write directly; empty() gives a fresh entry that
 * nothing else shares.
 */
package com.cyvodor.wizkidnewsongs;

/**
 * One address in the audio cache: its state, pin flag, playback progress and the path of its file
 * in the app's cache folder.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * A new entry starts in NONE, unpinned, at progress zero.
	 */
	public CacheState	state		= CacheState.NONE;
	public boolean		pinned;
	public int			progress;
	public String		fileName	= "";

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
