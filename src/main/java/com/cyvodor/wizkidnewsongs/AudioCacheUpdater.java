/*
 * Runs requests one after another on the IntentService worker thread, so two updates to the same
 * list file never interleave. Each request reads AUDIO_CACHE_FILENAME and KEY, plus PATH for the
 * record, and ends in exactly one broadcast.
 */
package com.cyvodor.wizkidnewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.cyvodor.wizkidnewsongs.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a download finished for a list other than the current one. The address
 * (extra KEY) is marked DOWNLOADED and pinned with its file (extra PATH) in that list's map (the one
 * registered in memory, else the one in its file, else a new one), which is written to the list
 * file (extra AUDIO_CACHE_FILENAME). Answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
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
		String filename = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.KEY");
		String action = "com.cyvodor.wizkidnewsongs.AudioCacheUpdater.broadcast.SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCache(filename);
			// A null map means the list is not registered in memory; a map read or made here is
			// never registered, so it lives only for this request.
			if(map == null) {
				try {
					map = AudioCacheMap.load(this, filename);
				}
				catch(FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			// Path and pin are set first, so the entry is complete when setState tells a listener;
			// a map made or loaded here has none.
			map.setPath(key, intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.PATH"));
			map.setFlag(key, true);
			map.setState(key, CacheState.DOWNLOADED);
			// The map is saved even when the state was already DOWNLOADED, because setState's
			// early return skips only the notice.
			map.save(this, filename);
		}
		catch(IOException | IllegalArgumentException e) {
			action = "com.cyvodor.wizkidnewsongs.AudioCacheUpdater.broadcast.ERROR";
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
