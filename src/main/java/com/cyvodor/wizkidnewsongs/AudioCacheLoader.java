/*
 * Loads one cache list per request on the IntentService worker thread, in the order the requests
 * arrive, and reports each outcome with a local broadcast.
 */
package com.cyvodor.wizkidnewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache list file (extra FILENAME) off the main thread into a new AudioCacheMap, registers
 * it with AudioCacheService under the file's name and answers LOADED, FILE_NOT_FOUND or ERROR,
 * carrying the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.FILENAME");
		String action = "com.cyvodor.wizkidnewsongs.AudioCacheLoader.broadcast.LOADED";
		try {
			// The map is registered only when load returns normally; on any exception nothing is
			// registered, so a failed read leaves whatever is already registered under that name.
			AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
		}
		catch(FileNotFoundException e) {
			action = "com.cyvodor.wizkidnewsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		}
		catch(IOException | IllegalArgumentException e) {
			action = "com.cyvodor.wizkidnewsongs.AudioCacheLoader.broadcast.ERROR";
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying every extra of the request lets a receiver match the answer to its request by
		// FILENAME and read MERGE_AND_DELETE back.
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
