/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * as a local broadcast. onHandleIntent dispatches on the action. LOAD reads a cached playlist with
 * a Playlist.PlaylistLoader and rejects it as STALE when it is older than the allowed age. EXPAND
 * rebuilds the current playlist from four string-array resources and can chain a save, and SAVE
 * writes the current playlist. The static currentPlaylist carries results between requests, so
 * EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist. Each status is written to
 * SharedPreferences for readStatus callers, and CANCEL acts in onStartCommand by flagging the
 * running loader or expander.
 */
package com.cyvodor.wizkidnewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio410469_PlaylistManager extends IntentService 
{
	private static final String PREFS_NAME = "com.cyvodor.wizkidnewsongs.Audio410469.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";
	public static final String PREFS_PREFIX = PREFS_NAME + ".";
	
	private static final String ACTION_PREFIX = PREFS_PREFIX + "action.";
	private static final String EXTRA_PREFIX = "com.cyvodor.wizkidnewsongs.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = PREFS_PREFIX + "broadcast.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; it fits in an int, so the product does not
	 * overflow before widening to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, so it must be
	 * volatile.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Created on the worker thread for each request, and read from onStartCommand and onDestroy on
	 * the main thread to cancel work in flight.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Last value passed to setStatus; broadcastError and the NOT_LOADED broadcast read it for
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so a playlist loaded by one service instance is still there for a later EXPAND or
	 * SAVE and for the static accessors after the service has stopped.
	 */
	private static Playlist currentPlaylist;
	
	public Audio410469_PlaylistManager()
	{
		super("Audio410469_PlaylistManager");
	}

	@Override public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override public void onDestroy()
	{
		// During SAVING the loader field holds the writer created by savePlaylist, so it is left
		// alone; load and expand work is flagged as cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	// Called on a background thread (i.e. not on the main/UI thread). 
	@Override protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = null;
	
				filename = intent.getStringExtra(EXTRA_FILENAME);
	
				// A missing extra falls back to one day; createLoadIntent passes 0, which turns
				// off the age check in loadPlaylist.
				final long maxAgeMilisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	
				if (filename != null && 
					!"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilisecs);
					
					// Cancellation takes precedence: even a successfully read playlist is
					// discarded, and CANCELLED_LOADING is reported as an error.
					if (cancelled || 
						((loader != null && loader.isCancelled()) || 
						 (expander != null && expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcaster.sendBroadcast(broadcastIntent);
					}
					else if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Only a successful load replaces the shared playlist; a failed load
						// leaves the previous one in place.
						currentPlaylist = playlist;
						
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// A null or empty filename fails without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Copied to a local because setCurrentPlaylist can replace the static from another
				// thread during expansion.
				final Playlist initialPlaylist = currentPlaylist;

				if (initialPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String initialPlaylistId = initialPlaylist.id;
						
					Playlist expandedPlaylist = null;
					
					// Missing resource extras default to 0, which is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException instead of returning
					// an empty array.
					int noResId = 0;
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					
					String filename = null;
					boolean saveAfterExpanding = false;
					
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, noResId);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, noResId);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, noResId);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, noResId);

					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save is chained only when the flag is set and the filename is not empty; a
					// null filename still passes here and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Checked before any resource work, so a CANCEL that arrived earlier skips
					// building the expander.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initialPlaylist.id);
						return;
					}
					else if (initialPlaylist != null)
					{
						Resources resources = getResources();
						
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
							
							if (expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
		
								// The expander inherits the initial playlist's id, name and
								// metadata, so the expanded playlist replaces it under the same
								// id.
								expander.description = initialPlaylist.description;
								expander.author = initialPlaylist.author;
								expander.category = initialPlaylist.category;
								expander.genre = initialPlaylist.genre;
								expander.path = initialPlaylist.folder;
								
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypeStrings).build();
							}
						}
					}
					
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initialPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the playlist before any broadcast listener reacts.
						AudioService.onPlaylistExpanded(expandedPlaylist);
	
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// From here a later SAVE writes the expanded playlist, not the loaded
							// one.
							currentPlaylist = expandedPlaylist;
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	
							broadcaster.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding)
						{
							// Runs synchronously on this worker thread; its SAVING and SAVED or
							// ERROR_SAVING statuses overwrite EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, initialPlaylistId);
					}
				}
			}

			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				String filename = null;
	
				filename = intent.getStringExtra(EXTRA_FILENAME);
	
				// No checks here: savePlaylist rejects a null playlist and a null or empty
				// filename.
				savePlaylist(currentPlaylist, filename);
			}

			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL can reach
	 * work the worker thread is busy with; the CANCEL intent is still queued by super and does
	 * nothing there.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction())) 
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				// stopSelf() with no start id stops the service without waiting for queued
				// intents; onDestroy then flags any loader or expander still pending.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the file opened, the load was not cancelled and the cached
	 * timestamp is within the allowed age; otherwise it returns null and the status says why. A
	 * cancelled load leaves the status at LOADING, and the caller detects it through the cancel
	 * flags.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// Captured before open, so the age is measured from the start of the request
				// rather than from the end of the read.
				final long startTimeMilliseconds = System.currentTimeMillis();  
				
				loader.open(this, filename);
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

				if (!loader.isCancelled() && 
					!loader.hasFailed())
				{
					// Example: with maxAge 86,400,000 and data written 90,000,000 ms before the
					// start, 90,000,000 > 86,400,000 gives STALE. A negative age, meaning a
					// timestamp in the future, is also STALE, and maxAge <= 0 skips the check.
					final long timeSinceLastLoaded = startTimeMilliseconds - loader.timestamp;
				
					if ((maxAgeMilliseconds > 0) && 
						(timeSinceLastLoaded < 0 || timeSinceLastLoaded > maxAgeMilliseconds))
					{
						// The cached data is older than maxAgeMilliseconds (>0) or otherwise invalid.  
						// Return without creating the playlist.
	
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.readPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);

						// AudioService is notified only on a fresh load, not on STALE or error
						// results.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
		    catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || 
			filename == null || 
			"".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in the shared loader field, so onStartCommand can flag this writer on CANCEL;
			// onDestroy skips it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null)
			{
				return;
			}
			else
			{
				try
				{
					loader.writePlaylist(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					broadcaster.sendBroadcast(broadcastIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit() writes synchronously, so the new status is stored before the broadcast that
	 * follows, and a receiver calling readStatus sees it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		final SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (pref != null)
		{
			final SharedPreferences.Editor edit = pref.edit();
			
			if (edit != null)
			{
				edit.putString(PREFS_STATUS_KEY, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * The status comes from the field, so setStatus must be called first; every caller here does
	 * so.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio410469_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check, so any readable cached copy loads.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	public static String getPrefix()
	{
		return PREFS_PREFIX;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * These helpers read the persisted status, so they report the last recorded state even when
	 * the service is not running.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context);
		return ((currentStatus == PlaylistStatus.LOADING) || 
				(currentStatus == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context);
		return ((currentStatus == PlaylistStatus.SAVING) || 
				(currentStatus == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus prefStatus = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (pref != null && pref.contains(PREFS_STATUS_KEY))
		{
			prefStatus = PlaylistStatus.valueOf(pref.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return prefStatus;
	}
}
