/*
 * Keeps a map of cached audio files keyed by download URL for the currently selected list file,
 * and coordinates the services that fill and persist it. Requests arrive as onStartCommand actions
 * or through the bound CacheApi methods. Each is handed to FileDownloader, AudioCacheLoader,
 * AudioCacheSaver or AudioCacheUpdater by starting that service. Their results come back as local
 * broadcasts to the four inner receivers registered in onCreate. Those receivers update cacheMap
 * and re-broadcast AudioCache.broadcast.* actions. They also keep activeDownloads and
 * pendingDownloads, so that once the last download ends the map is saved and foreground mode ends.
 * A static registry keyed by list file name is how AudioCacheMap instances are exchanged with the
 * loader and saver.
 */
package com.cyvodor.wizkidnewsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.cyvodor.wizkidnewsongs.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheApi
{
	/**
	 * SharedPreferences file that holds only the not-found markers written by markNotFound and
	 * read by prefetch.
	 */
	private static final String SHARED_PREF_NAME = "AudioCacheService";
	/**
	 * Prepended to a list file name to form the boolean preference key; for example "songs" is
	 * stored as "notfound_songs".
	 */
	static private final String KEY_NOT_FOUND_PREFIX = "notfound_";
	/**
	 * Name of the list file whose contents cacheMap holds, or "" until changeFile or switchToFile
	 * picks one. It is also sent with every download so that results can be matched to the list
	 * that started them.
	 */
	private String			  currentFilename		  = "";
	/**
	 * A list file to load once the running save finishes. The saver receiver loads and clears it,
	 * and loadFile clears it when that same name is requested.
	 */
	private String			  pendingFilename		  = "";
	/**
	 * List file with a loader run in progress. loadFile drops repeat requests for it, and loader
	 * CANCELLED, FILE_NOT_FOUND and ERROR results are only reported when they name it.
	 */
	private String			  loadingFilename		  = "";
	/**
	 * List file with a saver run in progress. startSave drops repeat requests for it, and saver
	 * results are only handled when they name it, after which it is reset to "".
	 */
	private String			  savingFilename		  = "";
	/**
	 * Stamped by cacheListener and by successful loads. hasChanged compares it with lastSavedTime,
	 * so a change at 5000 ms after a save at 4000 ms means the map is unsaved.
	 */
	private long			  lastChangeTime;
	private long			  lastSavedTime;
	/**
	 * Attached to every map this service adopts, so a delete done inside AudioCacheMap ends in a
	 * DELETED broadcast on success or an ERROR broadcast carrying the path on failure.
	 */
	private AudioCacheMap.CacheDeleteCallback mapCallback = new AudioCacheMap.CacheDeleteCallback()
	{
		@Override
		public void onDeleteResult(String filename, String path, boolean result)
		{
			if(result) {
				broadcastDeleted(filename, path);
			} else {
				broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * The live map; it is replaced when the list file changes and set to null in onDestroy, which
	 * is why every public accessor checks for null. This initializer runs before onCreate, and
	 * onCreate only replaces the map when it is null or EMPTY.
	 */
	AudioCacheMap			  cacheMap				  = new AudioCacheMap(mapCallback);
	/**
	 * Assigned in onCreate; every broadcast helper sends through it, so none of them may run
	 * before onCreate.
	 */
	LocalBroadcastManager	  localBroadcastManager;
	private NotificationManager	notificationManager	= null;
	/**
	 * Built lazily by getNotificationBuilder and reused, so the foreground notification and the
	 * progress updates are the same notification under one id.
	 */
	private NotificationCompat.Builder	notificationBuilder		= null;
	private AudioCacheUpdaterReceiver		updaterReceiver			= null;
	/**
	 * Optional outer listener; cacheListener forwards each status change to it when it is
	 * non-null.
	 */
	private CacheStatusListener	statusListener			= null;
	/**
	 * Number of downloads started by startDownload that have not yet ended. Each end decrements it
	 * and clamps it at zero. Reaching zero saves any changes and leaves the foreground.
	 */
	private int					activeDownloads;
	/**
	 * URLs with a download in flight. The set is kept null rather than empty: trackPending creates
	 * it and the receivers reset it to null once it is emptied, so every reader checks for null
	 * first.
	 */
	private Set<String>			pendingDownloads;
	private FileDownloaderReceiver		downloaderReceiver		= null;
	private AudioCacheSaverReceiver	saverReceiver			= null;
	private AudioCacheLoaderReceiver	loaderReceiver			= null;
	/**
	 * Set as the listener on every adopted map. Each status change stamps lastChangeTime, which
	 * makes hasChanged true, and re-broadcasts STATUS_CHANGE with the state name and the URL.
	 */
	private CacheStatusListener	cacheListener			= new CacheStatusListener()
	{
		@Override
		public void onStatusChanged(String filename, CacheState status)
		{
			lastChangeTime = System.currentTimeMillis();
			// re-broadcast local notification
			Intent intent = new Intent();
			intent.setAction("com.cyvodor.wizkidnewsongs.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.cyvodor.wizkidnewsongs.extra.STATUS", status.name());
			intent.putExtra("com.cyvodor.wizkidnewsongs.extra.FILE", filename);
			localBroadcastManager.sendBroadcast(intent);
			if(statusListener != null) {
				statusListener.onStatusChanged(filename, status);
			}
		}
	};
	/**
	 * Static registry of maps by list file name, shared by all instances of this service. It is
	 * created lazily, and because ConcurrentHashMap rejects null values, a null cache in
	 * registerCache removes the entry instead.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Publishes or withdraws a map under a list file name. Empty or null names are ignored, so
	 * nothing is ever registered under "".
	 */
	static public void registerCache(String filename, AudioCacheMap cache)
	{
		if(filename == null || filename.length() <= 0) {
			return;
		}

		if(caches == null) {
			caches = new ConcurrentHashMap<>();
		}
		if(caches == null) {
			return;
		}

		if(cache != null) {
			caches.put(filename, cache);
		}
		else {
			caches.remove(filename);
		}
	}

	/**
	 * Returns the map registered under the name, or null when the name is empty or nothing has
	 * been registered yet.
	 */
	static public AudioCacheMap getCache(String filename)
	{
		if(filename == null || filename.length() <= 0) {
			return null;
		}

		if(caches == null) {
			return null;
		}

		return caches.get(filename);
	}

	private void saveIfChanged()
	{
		// startSave ignores an empty name, so nothing is saved before a list file has been chosen,
		// however many changes occurred.
		if(this.hasChanged()) {
			this.startSave(this.currentFilename, cacheMap);
		}
	}

	/**
	 * Records that a list file could not be loaded for a merge, so prefetch skips it from then on.
	 * apply writes the change asynchronously, which is enough because only later prefetch calls
	 * read it.
	 */
	static private void markNotFound(Context context, String filename)
	{
		if(filename == null || filename.length() <= 0) {
			return;
		}

		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if(prefs == null) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();
		if(editor == null) {
			return;
		}

		editor.putBoolean(KEY_NOT_FOUND_PREFIX + filename, true);
		editor.apply();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a fresh binder wrapping this service. Returning true from onUnbind makes
		// Android call onRebind for later clients.
		return new ServiceBinder<>(this);
	}

	// start AudioCacheSaver intent service, delegating actual save work
	private void startSave(String filename, AudioCacheMap map)
	{
		if(filename == null || filename.length() <= 0) {
			return;
		}

		if(map == null) {
			return;
		}

		// A second save request for a file already being saved is dropped; savingFilename is
		// cleared only by the saver's SAVED, CANCELLED or ERROR broadcast.
		if (filename.equals(savingFilename)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The intent carries only the file name, so the map is first published in the static
		// registry under that name, where getCache can find it.
		AudioCacheService.registerCache(filename, map);
		intent.putExtra("com.cyvodor.wizkidnewsongs.extra.FILENAME", filename);
		savingFilename = filename;
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Makes filename the current list. If the registry already holds a map for it, that map is
	 * adopted and its callbacks are pointed here, and with mergeLocal set the current entries are
	 * first copied into it. Otherwise an empty map is registered under the name and a load is
	 * started, whose LOADED broadcast later calls back into this method.
	 */
	private void switchToFile(String filename, boolean mergeLocal)
	{
		AudioCacheMap map = AudioCacheService.getCache(filename);
		if(map != null) {
			map.deleteCallback = mapCallback;
			map.listener = cacheListener;
			if(mergeLocal) {
				if((cacheMap != null) && (map != cacheMap)) {
					map.copyFrom(cacheMap);
				}
			}
			cacheMap = map;
		}
		else {
			cacheMap = new AudioCacheMap(mapCallback);
			cacheMap.listener = cacheListener;
			AudioCacheService.registerCache(filename, cacheMap);
			this.loadFile(filename);
		}
		currentFilename = filename;
	}

	/**
	 * Receives FileDownloader progress and results. It applies them to cacheMap, keeps the
	 * download counters, and forwards downloads that finished for another list to
	 * AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			String listfilename = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.AUDIO_CACHE_FILENAME");
			// True only when the download was started while this same list was current; a download
			// started under list "a" and finishing after a switch to "b" gives false.
			boolean isCurrent = (listfilename != null && listfilename.equals(currentFilename));

			if("com.cyvodor.wizkidnewsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String url = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.FROM_URI");
				if(url == null || url.length() <= 0) {
					return;
				}

				// A download for another list is only reflected here if the current map also
				// reports the URL as available.
				if(!isCurrent && !cacheMap.isAvailable(url)) {
					return;
				}

				final String path = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.TO_PATH");
				cacheMap.setState(url, CacheState.DOWNLOADING);
				trackPending(url);
				broadcastDownloading(url, path);
			}
			if("com.cyvodor.wizkidnewsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String url = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.FROM_URI");
				if(url == null || url.length() <= 0) {
					return;
				}

				if(isCurrent || cacheMap.isAvailable(url)) {
					final String path = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.TO_PATH");
					cacheMap.setFlag(url, true);
					cacheMap.setState(url, CacheState.DOWNLOADED);
					// The autoplay PendingIntent fires once the file is in place; a cancelled
					// PendingIntent is ignored.
					if(intent.getBooleanExtra("com.cyvodor.wizkidnewsongs.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyvodor.wizkidnewsongs.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch(PendingIntent.CanceledException ce) {
							}
						}
					}

					// Must be read before the URL is removed from pendingDownloads below, since
					// removal would make isPending false.
					boolean isPending = (isCurrent || isPending(url));
					if(pendingDownloads != null) {
						pendingDownloads.remove(url);
						if(pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					broadcastDownloaded(url, path);

					// Only downloads counted by startDownload decrement the counter. When it
					// reaches zero the changed map is saved and the foreground notification is
					// removed.
					if (isPending) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							stopForeground(true);
						}
					}
				}

				// record the download in the cache list it was started for
				if (!isCurrent) {
					// The updater receives all of the downloader's extras, and the list name, key
					// and path are written last so they override any copies among those extras.
					String path = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.TO_PATH");
					if (listfilename != null && !listfilename.isEmpty() &&
						url != null && !url.isEmpty() &&
						path != null && !path.isEmpty()) {
						Intent updateIntent = new Intent("com.cyvodor.wizkidnewsongs.AudioCacheUpdater.action.SET_DOWNLOADED",
							null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							updateIntent.putExtras(intent.getExtras());
						}
						updateIntent.putExtra("com.cyvodor.wizkidnewsongs.extra.AUDIO_CACHE_FILENAME", listfilename);
						updateIntent.putExtra("com.cyvodor.wizkidnewsongs.extra.KEY", url);
						updateIntent.putExtra("com.cyvodor.wizkidnewsongs.extra.PATH", path);
						ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
					}
				}
				return;
			}
			if("com.cyvodor.wizkidnewsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String url = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.FROM_URI");
				if(url == null || url.length() <= 0) {
					return;
				}

				if(!isCurrent && !cacheMap.isAvailable(url)) {
					return;
				}

				// Missing extras default to 0, which gives an empty progress bar.
				final long downloadBytes = intent.getLongExtra("com.cyvodor.wizkidnewsongs.extra.PROGRESS_BYTES", 0);
				final long totalBytes = intent.getLongExtra("com.cyvodor.wizkidnewsongs.extra.TOTAL_BYTES", 0);

				String path = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.TO_PATH");
				if (path == null) {
					path = "";
				} else {
					// Keeps only the last path segment for the notification text; "/x/audio/a.mp3"
					// becomes "a.mp3", and a backslash is used when no slash is present.
					int pos = path.lastIndexOf('/');
					if (pos < 0) {
						pos = path.lastIndexOf('\\');
					}
					if (pos >= 0) {
						path = path.substring(pos+1);
					}
				}
				Notification notification =
					getNotificationBuilder()
						.setContentText(path)
						.setProgress((int)totalBytes, (int)downloadBytes, false)
						.build();
				// Posting under the id used by startForeground updates the foreground notification
				// in place rather than adding a second one.
				notificationManager.notify(R.id.audio_download_notification, notification);
				return;
			}
			// The state changes only for URLs relevant to the current list, but the counter drops
			// for any download this service counted, so the foreground can end even if the list
			// changed meanwhile.
			if("com.cyvodor.wizkidnewsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String url = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.FROM_URI");
				if(url == null || url.length() <= 0) {
					return;
				}

				if(isCurrent || cacheMap.isAvailable(url)) {
					cacheMap.setState(url, CacheState.CANCELLED);
				}

				if(isCurrent || isPending(url)) {
					if(pendingDownloads != null) {
						pendingDownloads.remove(url);
						if(pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						AudioCacheService.this.saveIfChanged();
						stopForeground(true);
					}
				}
				return;
			}
			if("com.cyvodor.wizkidnewsongs.FileDownloader.broadcast.ERROR".equals(action)) {
				final String url = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.FROM_URI");
				if(url == null || url.length() <= 0) {
					return;
				}

				// The one-argument broadcastErrorMessage puts the downloader's message in the FILE
				// extra; without a message a bare ERROR with an empty FILE is sent.
				if(isCurrent || cacheMap.isAvailable(url)) {
					cacheMap.setState(url, CacheState.ERROR);
					final String message = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.ERROR_MESSAGE");
					if(message != null && message.length() > 0) {
						broadcastErrorMessage(message);
					}
					else {
						broadcastError();
					}
				}

				if(isCurrent || isPending(url)) {
					if(pendingDownloads != null) {
						pendingDownloads.remove(url);
						if(pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						AudioCacheService.this.saveIfChanged();
						stopForeground(true);
					}
				}
				return;
			}
		}
	}

	/**
	 * Receives AudioCacheSaver results; only the file recorded in savingFilename is handled. Each
	 * outcome frees savingFilename for the next save and then starts any load waiting in
	 * pendingFilename.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.cyvodor.wizkidnewsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename)) {
					// Stamping the save time makes hasChanged false until the next status change.
					lastSavedTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFilename = "";
					if(pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
				return;
			}
			if("com.cyvodor.wizkidnewsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if(pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
				return;
			}
			if("com.cyvodor.wizkidnewsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if(pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
				return;
			}
		}
	}

	/**
	 * Receives AudioCacheLoader results for both plain loads and prefetch merges; the
	 * MERGE_AND_DELETE extra tells them apart.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.cyvodor.wizkidnewsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.FILENAME");
				if(filename == null) {
					return;
				}
				if(filename.length() <= 0) {
					return;
				}

				final boolean mergeAndDelete = intent.getBooleanExtra("com.cyvodor.wizkidnewsongs.extra.MERGE_AND_DELETE", false);

				// A prefetch merge absorbs another list into the current one. The loaded map takes
				// the current entries, becomes cacheMap under currentFilename, and the source file
				// is deleted. The file is also marked not found and dropped from the registry so
				// it is not merged again.
				if(mergeAndDelete) {
					boolean interactiveSave = false;
					if(filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {

						// The loader publishes the map it read under the loaded file's name; with
						// nothing registered the merge does nothing.
						AudioCacheMap map = AudioCacheService.getCache(filename);
						if(map != null) {
							if(map != null) {
								map.deleteCallback = mapCallback;
								map.listener = cacheListener;
								if((map != cacheMap) && (cacheMap != null)) {
									// copy entries from the current cache into the loaded cache
									map.copyFrom(cacheMap);
								}
								cacheMap = map;
								// Registered under the current list's name, not the loaded one,
								// because the merged map now stands for the current list.
								AudioCacheService.registerCache(currentFilename, cacheMap);
							}
							// getFileStreamPath resolves the name inside the app's private files
							// directory. The delete result is not acted on.
							File file = AudioCacheService.this.getFileStreamPath(filename);
							String path = file.getAbsolutePath();
							if(file.exists()) {
								FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener()
								{

									@Override
									public void onDeleteFinished(boolean result)
									{
									}
								});
								deleteTask.execute(path);
							}
							AudioCacheService.markNotFound(AudioCacheService.this, filename);
							if(filename != null && filename.length() > 0) {
								final Map<String, AudioCacheMap> caches = AudioCacheService.caches;
								if(caches != null) {
									caches.remove(filename);
								}
							}
							interactiveSave = true;
						}
					}
					if(interactiveSave) {
						// Stamping a change makes the next saveIfChanged persist the merged map.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				}
				else {
					// A plain load is only applied if its file is still current; a result for a
					// list the user has since left is dropped, and loadingFilename stays set.
					if(filename.equals(currentFilename)) {
						// Adopts the map the loader registered. Current entries are copied in only
						// if the registry holds a different instance from cacheMap.
						switchToFile(filename, true);
						if(filename.equals(pendingFilename)) {
							pendingFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
				return;
			}
			if("com.cyvodor.wizkidnewsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.FILENAME");
				if(filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
				return;
			}
			// For a prefetch the missing file is only marked so prefetch stops asking. For a plain
			// load an error is reported, but only when it is the load in progress.
			if("com.cyvodor.wizkidnewsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.cyvodor.wizkidnewsongs.extra.MERGE_AND_DELETE", false);
				if(mergeAndDelete) {
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
				}
				else {
					if(filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
				return;
			}
			if("com.cyvodor.wizkidnewsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.cyvodor.wizkidnewsongs.extra.MERGE_AND_DELETE", false);
				// Errors during a prefetch merge are not reported.
				if(!mergeAndDelete) {
					if(filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
				return;
			}
		}
	}

	/**
	 * Receives AudioCacheUpdater results for downloads recorded into a list other than the current
	 * one. The download counters are settled here when the URL is still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.cyvodor.wizkidnewsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.KEY");
				if(key == null || key.length() <= 0) {
					return;
				}
				final String path = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.PATH");
				// Same autoplay handling as the downloader's DOWNLOADED case, for downloads
				// completed through the updater.
				if(intent.getBooleanExtra("com.cyvodor.wizkidnewsongs.extra.AUTOPLAY", false)) {
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyvodor.wizkidnewsongs.extra.AUTOPLAY_INTENT");
					if(autoplayIntent != null) {
						try {
							autoplayIntent.send();
						}
						catch(PendingIntent.CanceledException ce) {
						}
					}
				}

				if(isPending(key)) {
					if(pendingDownloads != null) {
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					// DOWNLOADED is broadcast in both branches; only the counter update depends on
					// the URL being pending.
					broadcastDownloaded(key, path);

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						AudioCacheService.this.saveIfChanged();
						stopForeground(true);
					}
				}
				else {
					broadcastDownloaded(key, path);
				}
				return;
			}
			if("com.cyvodor.wizkidnewsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.KEY");
				if(key == null || key.length() <= 0) {
					return;
				}

				if(isPending(key)) {
					if(pendingDownloads != null) {
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						AudioCacheService.this.saveIfChanged();
						stopForeground(true);
					}
				}
				return;
			}
			if("com.cyvodor.wizkidnewsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.KEY");
				if(key == null || key.length() <= 0) {
					return;
				}

				if(isPending(key)) {
					if(pendingDownloads != null) {
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						AudioCacheService.this.saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Notification channels exist only from API 26; the channel has low importance, is hidden
		// on the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Static, so every AudioCacheMap stores its files under the app cache's "audio"
		// subdirectory.
		AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();
		if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapCallback);
		}
		cacheMap.listener = cacheListener;

		// Each receiver is registered only while its field is null, so a second onCreate without
		// onDestroy adds no duplicate registrations.
		if(downloaderReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.cyvodor.wizkidnewsongs.FileDownloader.broadcast.DOWNLOADED");
			broadcastFilter.addAction("com.cyvodor.wizkidnewsongs.FileDownloader.broadcast.DOWNLOADING");
			broadcastFilter.addAction("com.cyvodor.wizkidnewsongs.FileDownloader.broadcast.PROGRESS");
			broadcastFilter.addAction("com.cyvodor.wizkidnewsongs.FileDownloader.broadcast.CANCELLED");
			broadcastFilter.addAction("com.cyvodor.wizkidnewsongs.FileDownloader.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, broadcastFilter);
			}
		}

		if(saverReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.cyvodor.wizkidnewsongs.AudioCacheSaver.broadcast.SAVED");
			broadcastFilter.addAction("com.cyvodor.wizkidnewsongs.AudioCacheSaver.broadcast.CANCELLED");
			broadcastFilter.addAction("com.cyvodor.wizkidnewsongs.AudioCacheSaver.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, broadcastFilter);
				savingFilename = "";
			}
		}

		if(loaderReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.cyvodor.wizkidnewsongs.AudioCacheLoader.broadcast.LOADED");
			broadcastFilter.addAction("com.cyvodor.wizkidnewsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			broadcastFilter.addAction("com.cyvodor.wizkidnewsongs.AudioCacheLoader.broadcast.CANCELLED");
			broadcastFilter.addAction("com.cyvodor.wizkidnewsongs.AudioCacheLoader.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, broadcastFilter);
				loadingFilename = "";
			}
		}

		if(updaterReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.cyvodor.wizkidnewsongs.AudioCacheUpdater.broadcast.SAVED");
			broadcastFilter.addAction("com.cyvodor.wizkidnewsongs.AudioCacheUpdater.broadcast.CANCELLED");
			broadcastFilter.addAction("com.cyvodor.wizkidnewsongs.AudioCacheUpdater.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, broadcastFilter);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered before the map is detached, so no late broadcast reaches a
		// map without its listener.
		if(downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if(loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if(updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged(); // save before the cache map is detached
		if(cacheMap != null) {
			// Unhooking stops later changes to a map still held in the static registry from
			// calling back into this destroyed service.
			cacheMap.listener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START and SET_ITEM only start the service and do nothing further. Actions not listed
		// here are ignored.
		String action = intent.getAction();
		if(action.equals("com.cyvodor.wizkidnewsongs.AudioCache.action.START")) {
		}
		else if(action.equals("com.cyvodor.wizkidnewsongs.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.FILENAME");
			// With no file name given, the action falls back to the current list.
			if((filename == null || filename.length() <= 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// With ONLY_IF_CHANGED true the save runs only if a change was stamped after the last
			// save.
			boolean checkChanged = intent.getBooleanExtra("com.cyvodor.wizkidnewsongs.extra.ONLY_IF_CHANGED", false);
			if(!checkChanged || this.hasChanged()) {
				this.saveCache(filename);
			}
		}
		else if(action.equals("com.cyvodor.wizkidnewsongs.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.FILENAME");
			if((filename == null || filename.length() <= 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			this.loadFile(filename);
		}
		else if(action.equals("com.cyvodor.wizkidnewsongs.AudioCache.action.SET_ITEM")) {
		}
		else if(action.equals("com.cyvodor.wizkidnewsongs.AudioCache.action.DOWNLOAD")) {
			final String url = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.cyvodor.wizkidnewsongs.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.cyvodor.wizkidnewsongs.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyvodor.wizkidnewsongs.extra.AUTOPLAY_INTENT");
			this.startDownload(url, overwrite, autoplay, autoplayIntent);
		}
		else if(action.equals("com.cyvodor.wizkidnewsongs.AudioCache.action.DELETE")) {
			final String url = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.FROM_URI");
			this.deleteCachedFile(url);
		}

		// START_NOT_STICKY: Android does not restart the service after killing it.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	/**
	 * These accessors forward to cacheMap and return false, an empty item or "" when it is null,
	 * as after onDestroy.
	 */
	public final void setProgress(String key, int progress)
	{
		if(cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	public final void setStatus(String key, CacheState status)
	{
		if(cacheMap != null) {
			cacheMap.setState(key, status);
		}
	}

	public final void setFlag(String key, boolean flag)
	{
		if(cacheMap != null) {
			cacheMap.setFlag(key, flag);
		}
	}

	public final boolean isInCache(String key)
	{
		if(cacheMap != null) {
			return cacheMap.contains(key);
		}
		return false;
	}

	public final boolean isAvailable(String key)
	{
		if(cacheMap != null) {
			return cacheMap.isAvailable(key);
		}
		return false;
	}

	public final CacheItem getCacheItem(String key)
	{
		if(cacheMap != null) {
			return cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}

	/**
	 * Returns false when there is no map, the key is empty, CachePolicy forbids it or the key is
	 * unknown; otherwise it returns true. A true result does not wait for the actual delete, whose
	 * outcome arrives later as DELETED or ERROR.
	 */
	public final boolean deleteCachedFile(final String key)
	{
		if(this.cacheMap == null) {
			return false;
		}
		if(key == null || key.length() <= 0) {
			return false;
		}

		if(!CachePolicy.isAllowed()) {
			return false;
		}

		if(!this.cacheMap.contains(key)) {
			return false;
		}

		final String path = this.cacheMap.getFilePath(key);
		if(path == null || path.length() <= 0) {
			// An entry without a path has nothing on disk, so it counts as deleted without any
			// state change.
			return true;
		}

		File file = new File(path);
		// A file already gone only resets the entry to not flagged and READY, with no DELETED
		// broadcast.
		if(!file.exists()) {
			this.cacheMap.setFlag(key, false);
			this.cacheMap.setState(key, CacheState.READY);
			return true;
		}

		FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener()
		{

			@Override
			public void onDeleteFinished(boolean result)
			{
				if(result) {
					cacheMap.setFlag(key, false);
					cacheMap.setState(key, CacheState.READY);
					broadcastDeleted(key, path);
				}
				else {
					broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
				}
			}
		});
		deleteTask.execute(path);
		return true;
	}

	/**
	 * Starts a background load of another list file in merge mode, whose LOADED result folds it
	 * into the current list. Files marked not found, and the current file itself, are skipped.
	 */
	public final void prefetch(String filename)
	{
		if(filename.length() > 0) {
			boolean fileNotFound = false;
			if(filename != null && filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
				if(prefs != null) {
					fileNotFound = prefs.getBoolean(KEY_NOT_FOUND_PREFIX + filename,  false);
				}
			}
			// the server reported this file as missing before
			if (fileNotFound) {
				return;
			}
		}
		else {
			return;
		}

		if(filename.equals(currentFilename)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.cyvodor.wizkidnewsongs.extra.FILENAME", filename);
		intent.putExtra("com.cyvodor.wizkidnewsongs.extra.MERGE_AND_DELETE", true);
		startService(intent);
	}

	/**
	 * Switches cacheMap to another list file. When a list is already current, its map is
	 * registered and saved first and the new list starts without merging. When none is current
	 * yet, say entries added before any list was chosen, they are merged into the new list.
	 */
	public final void changeFile(String filename)
	{
		if(filename.length() <= 0) {
			return;
		}

		if(cacheMap != null) {
			if(filename.equals(currentFilename)) {
				return;
			}

			if(currentFilename != null && currentFilename.length() > 0) {
				registerCache(currentFilename, cacheMap);
				saveCache(currentFilename);
			}
			else {
				switchToFile(filename, true);
				return;
			}
		}

		switchToFile(filename, false);
	}

	private void saveCache(String filename)
	{
		this.startSave(filename, cacheMap);
	}

	/**
	 * Starts AudioCacheLoader for the file unless that same file is already loading;
	 * loadingFilename is set before the service starts, so a repeat call in between is dropped.
	 */
	final void loadFile(String filename)
	{
		if(filename == null || filename.length() <= 0) {
			return;
		}

		if(filename.equals(loadingFilename)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.cyvodor.wizkidnewsongs.extra.FILENAME", filename);
		loadingFilename = filename;
		startService(intent);
		if(filename.equals(pendingFilename)) {
			pendingFilename = "";
		}
	}

	/**
	 * Creates the set on first use, since it is kept null while empty. Adding a URL already
	 * present changes nothing.
	 */
	private void trackPending(String url)
	{
		if(pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(url);
	}

	/**
	 * Plain download: cached files are not overwritten and nothing is played afterwards.
	 */
	public final boolean downloadFile(String url)
	{
		return startDownload(url, false, false, null);
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		// The builder is created once with channel "audio_cache", which onCreate registers on API
		// 26 and later.
		if (notificationBuilder == null) {
			notificationBuilder =
				new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	/**
	 * Returns true when the URL is already pending, already cached on disk with overwrite off, or
	 * newly queued. Returns false when there is no map, the key is empty or CachePolicy refuses.
	 * Only the queued case changes the download counters.
	 */
	public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (isPending(key)) {
			return true;
		}

		Notification notification =
			getNotificationBuilder()
				.setContentText("")
				.build();

		if(this.cacheMap != null && key != null && key.length() > 0) {
			// Without overwrite, an entry whose file is still on disk is reset to READY and
			// announced with ALREADY_IN_CACHE instead of being downloaded again.
			if(!overwrite && this.cacheMap.contains(key)) {
				final String path = this.cacheMap.getFilePath(key);
				File file = new File(path);
				if(file.exists()) {
					this.cacheMap.setState(key, CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.cyvodor.wizkidnewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.cyvodor.wizkidnewsongs.extra.FROM_URI", key);
					intent.putExtra("com.cyvodor.wizkidnewsongs.extra.TO_PATH", path);
					localBroadcastManager.sendBroadcast(intent);
					return true;
				}
			}

			if(!CachePolicy.isAllowed()) {
				return false;
			}

			// Every download started here raises activeDownloads and enters the foreground with
			// the shared notification. The matching decrement comes from a DOWNLOADED, CANCELLED
			// or ERROR broadcast for the same key.
			++activeDownloads;
			startForeground(R.id.audio_download_notification, notification);
			this.cacheMap.setState(key, CacheState.QUEUED);
			// The cache directory may not exist yet, so it is created before the downloader is
			// asked to write into it.
			File directory = new File(this.cacheMap.getDirectory());
			directory.mkdirs();
			String path = this.cacheMap.makeFilePath(key);
			// The target path is stored in the map before the download starts, so getFilePath
			// already returns it while the download is queued.
			this.cacheMap.setPath(key, path);
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.cyvodor.wizkidnewsongs.extra.FROM_URI", key);
			intent.putExtra("com.cyvodor.wizkidnewsongs.extra.TO_PATH", this.cacheMap.getFilePath(key));
			intent.putExtra("com.cyvodor.wizkidnewsongs.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.cyvodor.wizkidnewsongs.extra.AUTOPLAY", autoplay);
			// The receiver compares this name with currentFilename to decide whether the result
			// belongs to the list now shown.
			intent.putExtra("com.cyvodor.wizkidnewsongs.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
			intent.putExtra("com.cyvodor.wizkidnewsongs.extra.TIMESTAMP", System.currentTimeMillis());
			if(autoplayIntent != null) {
				intent.putExtra("com.cyvodor.wizkidnewsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			intent.putExtra("com.cyvodor.wizkidnewsongs.extra.OVERWRITE", false);
			ArrayList<String> list = new ArrayList<>();
			list.add("text/html"); // we don't want HTML
			intent.putStringArrayListExtra("com.cyvodor.wizkidnewsongs.extra.UNACCEPTABLE_MIME_TYPES", list);
			this.startService(intent);
			// Marking the URL pending makes a second startDownload for it return at once, and lets
			// the result broadcasts settle activeDownloads.
			trackPending(key);
			return true;
		}

		return false;
	}

	/**
	 * Sends a cancel to FileDownloader only for QUEUED or DOWNLOADING entries. The counter is
	 * settled later by the downloader's CANCELLED broadcast, not here.
	 */
	public final void cancelDownload(String key)
	{
		if(this.cacheMap == null || key == null || key.length() <= 0) {
			return;
		}

		CacheState state = this.cacheMap.getState(key);
		if(state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
			Intent intent = new Intent("com.cyvodor.wizkidnewsongs.FileDownloader.action.CANCEL",
				null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.cyvodor.wizkidnewsongs.extra.FROM_URI", key);
			intent.putExtra("com.cyvodor.wizkidnewsongs.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.cyvodor.wizkidnewsongs.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
			this.startService(intent);
		}
	}

	public final String getFilePath(String url)
	{
		if(this.cacheMap != null) {
			return this.cacheMap.getFilePath(url);
		}

		return "";
	}

	private boolean hasChanged()
	{
		// Both stamps start at 0, so nothing counts as changed until a status change or a merge
		// happens.
		return (lastChangeTime > lastSavedTime);
	}

	final boolean isPending(String key)
	{
		// pendingDownloads is null whenever it would be empty, so the null check stands for an
		// empty set.
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}

	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.cyvodor.wizkidnewsongs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Error with an empty FILE extra, used when no message or file name is known.
		intent.putExtra("com.cyvodor.wizkidnewsongs.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.cyvodor.wizkidnewsongs.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyvodor.wizkidnewsongs.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.cyvodor.wizkidnewsongs.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyvodor.wizkidnewsongs.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.cyvodor.wizkidnewsongs.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyvodor.wizkidnewsongs.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.cyvodor.wizkidnewsongs.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyvodor.wizkidnewsongs.extra.FROM_URI", fromUri);
		intent.putExtra("com.cyvodor.wizkidnewsongs.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.cyvodor.wizkidnewsongs.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyvodor.wizkidnewsongs.extra.FROM_URI", fromUri);
		intent.putExtra("com.cyvodor.wizkidnewsongs.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.cyvodor.wizkidnewsongs.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyvodor.wizkidnewsongs.extra.FROM_URI", fromUri);
		intent.putExtra("com.cyvodor.wizkidnewsongs.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the message in the FILE extra, unlike the two-argument form, which puts it in
	 * ERROR_MESSAGE.
	 */
	private void broadcastErrorMessage(String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.cyvodor.wizkidnewsongs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyvodor.wizkidnewsongs.extra.FILE", errorMessage);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String filename, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.cyvodor.wizkidnewsongs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cyvodor.wizkidnewsongs.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.cyvodor.wizkidnewsongs.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
}
