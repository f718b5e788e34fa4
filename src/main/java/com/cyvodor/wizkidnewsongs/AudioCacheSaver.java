/*
 * Saves one registered cache map per request on the IntentService worker thread and reports the
 * result by local broadcast, so the blocking file writes stay off the main thread.
 */
package com.cyvodor.wizkidnewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under a list file's name (extra FILENAME) to that
 * file off the main thread and answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Started with startForegroundService, so it enters the foreground itself.
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.FILENAME");
		String action = "com.cyvodor.wizkidnewsongs.AudioCacheSaver.broadcast.SAVED";
		try {
			// getCache supplies the live map the app keeps editing; save holds its lock for the
			// whole write, so setters on other threads wait until the file is complete.
			AudioCacheService.getCache(filename).save(this, filename);
		}
		catch(IOException e) {
			action = "com.cyvodor.wizkidnewsongs.AudioCacheSaver.broadcast.ERROR";
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras, FILENAME among them, are copied so a receiver can tell which list
		// was saved.
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
