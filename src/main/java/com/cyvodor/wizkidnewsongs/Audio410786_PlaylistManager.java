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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio410786_PlaylistManager extends IntentService {

    // Prefix of the actions and broadcasts of this service.
    private static final String PREF_SCOPE =
            "com.cyvodor.wizkidnewsongs.Audio410786.PlaylistManager.";

    // Name of the shared preferences holding the playlist status.
    private static final String PREFS_NAME =
            "com.cyvodor.wizkidnewsongs.Audio410786.PlaylistManager";
    /**
     * This is the key within PREFS_NAME, and its value is a PlaylistStatus name.
     */
    private static final String PLAYLIST_STATUS_PREF = "STATUS";

    // Prefix of the intent extras of this service.
    private static final String EXTRA_PREFIX =
            "com.cyvodor.wizkidnewsongs.PlaylistManager.extra.";

    // The default maximum age of a playlist, in milliseconds, before re-loading it
    // (24 hours).
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    // Existing actions for this service: LOAD, SAVE, EXPAND, CANCEL
    private static final String ACTION_LOAD = PREF_SCOPE + "action.LOAD";
    private static final String ACTION_SAVE = PREF_SCOPE + "action.SAVE";
    private static final String ACTION_EXPAND = PREF_SCOPE + "action.EXPAND";
    private static final String ACTION_CANCEL = PREF_SCOPE + "action.CANCEL";

    // Existing broadcasts for this service:
    // BROADCAST_PLAYLIST_LOADED
    // BROADCAST_PLAYLIST_NOT_LOADED
    // BROADCAST_PLAYLIST_SAVED
    // BROADCAST_ERROR
    // BROADCAST_PLAYLIST_EXPANDED
    private static final String BROADCAST_PLAYLIST_LOADED =
            PREF_SCOPE + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PREF_SCOPE + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            PREF_SCOPE + "broadcast.PLAYLIST_SAVED";
    /**
     * The same action is sent for load, expand and cancel failures as well as save failures. The
     * status extra tells them apart.
     */
    private static final String BROADCAST_ERROR =
            PREF_SCOPE + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            PREF_SCOPE + "broadcast.PLAYLIST_EXPANDED";

    /**
     * This carries PlaylistStatus.name(), which receivers can turn back into a status with
     * valueOf.
     */
    private static final String EXTRA_PLAYLIST_STATUS =
            EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_FILENAME =
            EXTRA_PREFIX + "FILENAME";

    // Intent extras for this service.
    // Existing extras for this service: FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID,
    // TRACK_TYPES_RES_ID, FILENAME, MAX_AGE_MILLISECS, EXTRA_PLAYLIST_ID,
    // EXTRA_PLAYLIST_STATUS, SAVE_AFTER_EXPANDING
    private static final String EXTRA_PLAYLIST_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // An object which broadcasts messages back to its owner (e.g. an Activity
    // or other component)
    private LocalBroadcastManager broadcaster;

    // A loader class for getting or saving a play list, which can be cancelled
    // asynchronously.
    private volatile Playlist.PlaylistLoader loader;

    // An object for expanding the playlist, which can be cancelled asynchronously.
    private volatile Playlist.PlaylistExpander expander;

    /**
     * This is written on the worker thread and read in onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This is set in onStartCommand on the main thread and read on the worker thread.
     */
    private volatile boolean cancelled;

    // The playlist currently in use by the app (may not be the same as that currently
    // being used or loaded by this service).
    private static Playlist currentPlaylist = null;

    /**
     * Create the Playlist manager and give it a tag.
     */
    public Audio410786_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio410786_PlaylistManager");
    }

    /**
     * Helper method for constructing a user intent to load a playlist.
     *
     * @param context             Context in which this intent will be used.
     * @param filename            File to load the playlist from.
     * @return                    Intent to load the playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio410786_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a
        // saved playlist of any age. The 24 hour default applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from the specified file location and updates the load
     * status.  This method should therefore only be performed in a background thread.
     *
     * @param filename         Filename (including path) to load from.
     * @param maxAgeMillis     Maximum age in milliseconds of the saved playlist before it
     *                         is treated as stale.
     * @return                 The loaded playlist, or null if it could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if(loader == null) {
            return playlist;
        }

        try {

            long currentTime = System.currentTimeMillis();

            // Try to load the playlist from the last saved version.
            loader.open(this, filename);
            // A file that is not a playlist is a loading error. A cancel sets no status here,
            // and the caller reports CANCELLED_LOADING.
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if ( loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }

            // Check how long ago the playlist was saved and whether it is too old.  If the
            // time is negative (e.g. the system clock has changed), assume it needs to be
            // refreshed to be safe.
            long age = currentTime - loader.timestamp;
            // For example, with a max age of 86,400,000 ms, a file saved 25 hours ago has an age
            // of 90,000,000 ms and is STALE. A max age of zero or less never marks a file stale.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // It does not need refreshing, so build the playlist and pass it on to the
            // audio service.
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService receives the playlist before the LOADED broadcast is sent from
            // onHandleIntent.
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            // This falls through to return null, and the caller then broadcasts NOT_LOADED with
            // status NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }

        return playlist;
    }

    /**
     * Read the general status of the service
     *
     * @param context Context within which this method is being called.
     * @return        The stored status, or UNKNOWN if none is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // When no status has been stored yet, UNKNOWN is returned.
        if( prefs != null && prefs.contains(PLAYLIST_STATUS_PREF)) {
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant. setStatus stores only status.name(), so renaming a constant breaks reading
            // a value stored under the old name.
            status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Get the prefix of the actions and broadcasts of this service.
     *
     * @return Prefix string.
     */
    public static String getPrefPrefix() {
        return PREF_SCOPE;
    }

    /**
     * Set the current playlist.
     *
     * @param playlist Playlist to use as the current one.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save the given playlist to a local file.
     *
     * @param playlist    Playlist to write out to a local file.
     * @param filename    Location of filename to write to.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // With a null filename, broadcastError leaves out the filename extra.
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {

            // Write out the playlist, then broadcast a message indicating success.
            loader.writePlaylist(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
            // broadcaster is set in onCreate, so this must only run after the service has been
            // created.
            broadcaster.sendBroadcast(intent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Write out the general status of the service
     *
     * @param status Current playlist status
     */
    private void setStatus(PlaylistStatus status) {

        // The field feeds this instance's broadcasts and onDestroy. The preferences copy lets the
        // static isLoading, isSaving and isExpanding calls see the status from other components.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {

                // Write out the current status of the playlist
                editor.putString(PLAYLIST_STATUS_PREF, status.name());

                // Commit changes to the shared preferences.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast the current error status once an operation has failed or been cancelled.
     *
     * @param filename    Filename, may be null.
     * @param playlistId  Playlist ID, may also be null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Get the current playlist.
     *
     * @return The current playlist, or null if none is set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determine if the playlist is currently expanding.
     *
     * @param context Context within which this method is being called.
     * @return        True if expanding, otherwise false.
     */
    static boolean isExpanding(ContextWrapper context) {
        // EXPANDING counts as both loading and saving in isLoading and isSaving below, since an
        // expansion may end with a save.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determine if the playlist is currently loading/expanding.
     *
     * @param context Context within which this method is being called.
     * @return        True if loading/expanding, otherwise false.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determine if the playlist is currently saving/expanding.
     *
     * @param context Context within which this method is being called.
     * @return        True if saving/expanding, otherwise false.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Set up the broadcaster object.
     *
     * (non-Javadoc)
     * @see android.app.IntentService#onCreate()
     */
    @Override public void onCreate() {
        super.onCreate();

        // Get an instance of the broadcaster.
        this.broadcaster = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // While a save is in progress the loader is left to finish here. The CANCEL path in
        // onStartCommand makes no such exception.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Process the intent received from another component, which will be a request to
     * perform a background task.
     *
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            // LOAD ACTION:
            // Load the playlist from the local filing system.
            if (ACTION_LOAD.equals(action)) {

                // The status is set before the filename is checked, so isLoading reports true for
                // the whole request, including the file read.
                setStatus(PlaylistStatus.LOADING);

                // Extract the arguments from the incoming Intent.
                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS,
                        DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load the playlist from persistent storage, or get null if it cannot be
                // loaded.
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // If the load may have been cancelled by another thread, then abandon it,
                // otherwise send back the successful status and any loaded data.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    // This check runs only after loadPlaylist has returned, so a cancel that
                    // arrives mid-load discards a playlist even though
                    // AudioService.onPlaylistLoaded may already have received it.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {

                    // Broadcast the details of the successfully loaded playlist - the broadcast
                    // receiver should be able to get the loaded tracks itself.
                    if (playlist != null) {

                        // We have a fresh playlist ready to return.  Broadcast it to any activities
                        // which may subscribe to it.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is static, so it outlives this service instance. It is
                        // replaced only after a successful, uncancelled load.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {

                    // Broadcast the fact that the track list could not be loaded, in case the
                    // broadcast subscriber is still waiting for a result.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status at this point is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }

            // SAVE ACTION:
            // Save the currently-loaded playlist to persistent storage.
            else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Save the playlist to the indicated file, and broadcast the success of the operation.
                String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // SAVE always writes the static currentPlaylist. If none is set, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }

            // EXPAND ACTION
            // Expand the current playlist with the tracks given by the resource IDs in the
            // intent, then optionally save it.
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // This takes a local copy of the reference so that a later setCurrentPlaylist call
                // does not change which playlist this expansion works on.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                if(playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Extract the arguments from the incoming Intent.
                final int trackFilesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
                final int trackTitlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
                final int trackDescriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // Only an empty filename prevents saving. A null filename with the flag set still
                // reaches savePlaylist, which reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Expand the playlist.
                Playlist expandedPlaylist;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {

                            String[] filenames = res.getStringArray(trackFilesResId);
                            String[] titles = res.getStringArray(trackTitlesResId);
                            String[] descriptions = res.getStringArray(trackDescriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Copy the existing metadata of the playlist to the expander.
                            expander.trackInfo = playlist.trackInfo;
                            expander.images = playlist.images;
                            expander.metadata = playlist.metadata;
                            expander.sources = playlist.sources;
                            expander.path = playlist.folder;

                            expandedPlaylist = expander
                                    .addTracks(filenames, titles, descriptions, trackTypes)
                                    .build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }

                // If the expansion is cancelled, then just exit now.
                if (expander != null && expander.isCancelled()) {
                    // The cancel is checked after expand() returns, so an expansion cancelled
                    // part-way is discarded even if it produced a playlist.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Broadcast details of the new playlist to interested listeners, then
                // optionally save it back to the local filing system.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so receivers calling
                        // getCurrentPlaylist see the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        // When saving follows, the stored status ends as SAVED or ERROR_SAVING
                        // rather than EXPANDED.
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            // CANCEL ACTION
            // Cancel current asynchronous tasks.
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand(), which sets the cancelled flag.
                // Relevant checks are made at appropriate points in the service.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            // CANCEL ACTION
            // Cancel current asynchronous tasks, without waiting for them to finish.
            if (ACTION_CANCEL.equals(action)) {

                // Nothing shown resets this flag, so it stays true for the rest of this service
                // instance's life and later LOAD or EXPAND requests on the same instance take
                // their cancelled branches.
                cancelled = true;
                if (loader != null ) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    // This only flags the expander. The worker thread sees the cancel after
                    // expand() returns.
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // This runs on the main thread while onHandleIntent runs on the worker thread, so a CANCEL
        // takes effect here at once instead of waiting behind the running job. The CANCEL intent
        // is still passed to super and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
