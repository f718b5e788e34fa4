/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome through app-local broadcasts. The action intents carry
 * the file name, an age limit or resource ids for expanding, and the handler picks a branch by
 * action. Progress is kept in a status field and also written to shared preferences, so other
 * components can query it through the static readStatus helpers. The playlist being worked on
 * lives in a static field that outlives the service: a load sets it, an expand replaces it and a
 * save writes it out. Cancel intents are caught in onStartCommand on the main thread, which flags
 * the loader or expander that the worker thread is using.
 */
package com.cyvodor.wizkidnewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio410745_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX =
		"com.cyvodor.wizkidnewsongs.Audio410745.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Public so callers can send a cancel; every other action is reached through the static
	 * helpers or the prefix.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME =
		"com.cyvodor.wizkidnewsongs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.cyvodor.wizkidnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
		"com.cyvodor.wizkidnewsongs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.cyvodor.wizkidnewsongs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.cyvodor.wizkidnewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.cyvodor.wizkidnewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID =
		"com.cyvodor.wizkidnewsongs.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.cyvodor.wizkidnewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = 
		"com.cyvodor.wizkidnewsongs.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PREFIX =
		"com.cyvodor.wizkidnewsongs.Audio410745.PlaylistManager.broadcast.";

	/**
	 * Receivers filter on these actions. The NOT_LOADED and ERROR broadcasts carry the status name
	 * under EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		BROADCAST_PREFIX + "ERROR";
		
	private static final String SHARED_PREF_FILENAME =
		"com.cyvodor.wizkidnewsongs.Audio410745.PlaylistManager";
	/**
	 * The value stored under this key is a PlaylistStatus constant name, which readStatus turns
	 * back into the enum.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so the playlist stays reachable after the service instance is destroyed and between
	 * separate intents.
	 */
	private static Playlist currentPlaylist;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * The volatile fields are written on the worker thread and read from onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Only onStartCommand assigns this, and only to true, so it stays set for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Each load or save replaces the loader, so a cancel always reaches whichever loader is
	 * current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These queries read the persisted status rather than the field, so they work from any
	 * component without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return
			(status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return
			(status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename) {

		// Passing 0 turns off the age check, unlike onHandleIntent's default of 86400000 ms (one
		// day) when the extra is absent.
		final long maxAgeMillisecs = 0; // 0 disables the age check

		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio410745_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);

		return intent;
	}

	/**
	 * Returns UNKNOWN when the key was never written. A stored name that matches no enum constant
	 * makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
	
		SharedPreferences prefs =
			context.getSharedPreferences(SHARED_PREF_FILENAME, MODE_PRIVATE);

		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			String status =
				prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(status);
		}

		return playlistStatus;
	}

	private void setStatus(PlaylistStatus status) {

		this.status = status;

		SharedPreferences prefs =
			getSharedPreferences(SHARED_PREF_FILENAME, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so the static readers in another component see the
				// new status as soon as this returns.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The current status name tells receivers which failure happened. Filename and id are added
	 * only when known.
	 */
	private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent); 
	}

	/**
	 * Returns null when the file is missing, unreadable or stale, or when the loader reports
	 * cancel or error. A loader error sets ERROR_LOADING; a cancel sets no status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			long loadStartTimeMillisecs = 0;
			try {
				// The start time is taken before opening the file, so the file's age is measured
				// from when loading began.
				loadStartTimeMillisecs = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, a timestamp 1000 ms before the start gives an age of 1000,
					// which is fresh under a one-day limit. A timestamp in the future gives a
					// negative age, which counts as STALE.
					long playlistAgeMillisecs =
						loadStartTimeMillisecs - loader.timestamp;

					if ((maxAgeMillisecs > 0) &&
						((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > maxAgeMillisecs))) {

						setStatus(PlaylistStatus.STALE);

					} else { // Playlist is still fresh
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent decides
						// whether to broadcast it.
						AudioService.onPlaylistLoaded(playlist); // Let AudioService know
					}
				}

			} catch (FileNotFoundException fnfException) {
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		
		// An empty or missing filename or a null playlist fails at once with ERROR_SAVING, without
		// touching the file system.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		} else {

			setStatus(PlaylistStatus.SAVING);

			// The playlist is wrapped in a new loader for writing. That loader replaces the field,
			// so a cancel during a save targets it.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {

				try {
					loader.writePlaylist(this, filename);
					setStatus(PlaylistStatus.SAVED);

	        		final Intent intent = new Intent();

					intent.setAction(BROADCAST_PLAYLIST_SAVED);
	        		intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent); 
					// Returning early keeps the success path from falling through to the error
					// status below. An IOException falls through to it.
					return;

				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	public Audio410745_PlaylistManager() {
		super("Audio410745_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcasts from this service go only to receivers in the same app process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// While saving, the loader is left alone so an unfinished write is not marked cancelled. A
		// running expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null)
				&&
				(loader.isPending() || loader.isRunning())) {

				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((expander != null)
			&& (expander.isRunning() || expander.isPending())) {

			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// LOADING is persisted first so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				final long maxAgeMillisecs =
					intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if ((filename == null) || "".equals(filename)) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else { // Try to load the playlist

					final Playlist playlist =
						loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation outranks a good result: even a playlist read in full is not
					// stored as current, and CANCELLED_LOADING is broadcast as an error.
					if (cancelled
						||
						((loader != null) && loader.isCancelled())
						||
						((expander != null) && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);	

					} else if (playlist != null) { // Loaded successfully, let everyone know
						if (playlist != null) {
	        				final Intent outIntent = new Intent();

	        				outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	        				outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        	// The current playlist is set before the broadcast, so receivers that
                        	// call getCurrentPlaylist get the new one.
                        	Audio410745_PlaylistManager.setCurrentPlaylist(playlist);
	        				outIntent.putExtra(EXTRA_FILENAME, filename);
	        				outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(outIntent); 
						}

					} else { // Could not load it
						
	        			final Intent notLoadedIntent = new Intent();

						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is NOT_FOUND, STALE or ERROR_LOADING as set in
						// loadPlaylist, which lets receivers tell the cases apart.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent); 
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expanding works on the playlist left by an earlier load or expand. Without one,
				// the request fails with ERROR_EXPANDING.
				final Playlist playlist = Audio410745_PlaylistManager.getCurrentPlaylist();

				if (playlist == null) {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				} else {

					final String playlistId = playlist.id;

					Playlist expandedPlaylist = null;

					// Each resource id defaults to 0 when its extra is absent. All four are passed
					// to getStringArray below.
					final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0 /*no res*/);

					final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0 /*no res*/);

					final int descResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0 /*no res*/);

					final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0 /*no res*/);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);

					// Should we also save this playlist after expanding?
	
					final boolean saveAfterExpanding =
						(!"".equals(filename))
						&&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Check if we were cancelled before kicking this off

					if (cancelled) {
						// A cancel that arrived before this point ends the request before any
						// resources are read.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;

					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								// The local copy reads the volatile field once and uses the same
								// expander for every step.
								final Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.description = playlist.description;
								playlistExpander.category = playlist.category;
								playlistExpander.author = playlist.author;
								playlistExpander.version = playlist.version;
								playlistExpander.path = playlist.folder;

								// The expanded playlist keeps the current playlist's metadata and
								// adds the tracks from the four parallel arrays.
								expandedPlaylist =
									playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// As with loading, an expander cancel outranks a built playlist, which is then
					// thrown away.
					if ((expander != null) && expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (expandedPlaylist != null) {
					
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told first, then the expanded playlist replaces the
						// current one, and only then is it saved if the caller asked.
						AudioService.onPlaylistExpanded(expandedPlaylist); // Let AudioService know

						if (expandedPlaylist != null) {
	        				final Intent outIntent = new Intent();

	        				outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        				outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                       		Audio410745_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
	        				outIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(outIntent); 
						}

						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}

					} else { // Error expanding
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}

			} else if (ACTION_SAVE.equals(action)) {

				// Saves whatever playlist is current. savePlaylist sets SAVING again and handles a
				// null playlist or filename itself.
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = Audio410745_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/** Hook for cancelling the load or expand when sent while in progress */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
