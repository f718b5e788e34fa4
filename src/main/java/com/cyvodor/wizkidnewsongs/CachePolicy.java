/*
 * Every check answers true unconditionally, so callers' policy branches always take the permitted
 * path.
 */
package com.cyvodor.wizkidnewsongs;

/**
 * What the audio cache may do: download and delete files, keep the files it downloaded, and start
 * queued downloads by itself.
 */
public final class CachePolicy
{
	public static boolean isAllowed()
	{
		return true;
	}

	public static boolean isCacheEnabled()
	{
		return true;
	}

	public static boolean isAutoDownloadEnabled()
	{
		return true;
	}
}
