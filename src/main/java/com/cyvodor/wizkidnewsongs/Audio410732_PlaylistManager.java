/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and each request ends in a local broadcast that reports success or an error status. Loading
 * reads a file through a PlaylistLoader and keeps the result in the static sCurrentPlaylist.
 * Expanding builds a new playlist from that current one plus string-array resources, and can then
 * save it. Saving writes sCurrentPlaylist to a named file. Each step records a PlaylistStatus both
 * in mStatus and in a private SharedPreferences file, which the static is* helpers read back.
 * Cancel requests are caught in onStartCommand on the main thread and reach the worker only
 * through the volatile flag and the loader or expander state.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio410732_PlaylistManager extends IntentService {
    /**
     * Action names dispatched in onHandleIntent; CANCEL is acted on only in onStartCommand and has
     * no branch in onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.cyvodor.wizkidnewsongs.Audio410732.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.cyvodor.wizkidnewsongs.Audio410732.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.cyvodor.wizkidnewsongs.Audio410732.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.cyvodor.wizkidnewsongs.Audio410732.PlaylistManager.action.CANCEL";

    /**
     * Extra keys for the filename, the playlist id and the status name, carried in requests and in
     * result broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.cyvodor.wizkidnewsongs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.cyvodor.wizkidnewsongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.cyvodor.wizkidnewsongs.PlaylistManager.extra.STATUS";

    /**
     * Extras read by the expand action: four string-array resource IDs that default to 0 when
     * absent, and whether to save the expanded playlist to EXTRA_FILENAME.
     */
    private static final String EXTRA_FILES_RES_ID = "com.cyvodor.wizkidnewsongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.cyvodor.wizkidnewsongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyvodor.wizkidnewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyvodor.wizkidnewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyvodor.wizkidnewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Maximum file age for a load; onHandleIntent falls back to one day when this extra is
     * missing.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.cyvodor.wizkidnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Result broadcasts are sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers registered in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.cyvodor.wizkidnewsongs.Audio410732.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cyvodor.wizkidnewsongs.Audio410732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.cyvodor.wizkidnewsongs.Audio410732.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.cyvodor.wizkidnewsongs.Audio410732.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.cyvodor.wizkidnewsongs.Audio410732.PlaylistManager.broadcast.ERROR";

    // The most recently loaded or expanded playlist.
    private static Playlist sCurrentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread; mStatus mirrors the last status written to
     * preferences and is reported in error broadcasts.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    private volatile boolean mCancelled;
    /**
     * Set in onCreate, before any intent is handled.
     */
    private LocalBroadcastManager mBroadcaster;
    private volatile Playlist.PlaylistLoader mLoader;
    private volatile Playlist.PlaylistExpander mExpander;

    public Audio410732_PlaylistManager() {
        // The name given to IntentService labels its worker thread.
        super(Audio410732_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an explicit load intent for this service; the max age of 0 overrides the one-day
     * default, so a file of any age is accepted.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio410732_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeInMilliseconds) {

        // Kept in the field rather than a local so that onStartCommand and onDestroy can mark it
        // cancelled while the file is being read.
        mLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (mLoader != null) {
            try {
                // Taken before open so the age is measured from the start of the load. For
                // example, a timestamp 90,000,000 ms before this moment with a maximum of
                // 86,400,000 ms gives STALE and a null result.
                final long currentTime = System.currentTimeMillis();
                mLoader.open(this, filename);
                // A failed open records ERROR_LOADING and skips the read below, so the method
                // returns null.
                if (mLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                // A loader cancelled from the main thread skips the read and returns null;
                // onHandleIntent then reports CANCELLED_LOADING.
                if (!mLoader.isCancelled() && !mLoader.hasFailed()) {
                    // A negative age means the file's timestamp is ahead of the clock; with a
                    // positive maximum age, that also counts as stale.
                    final long fileAge = currentTime - mLoader.timestamp;

                    // A non-positive maximum age accepts a file of any age.
                    if (maxAgeInMilliseconds>0 && (fileAge < 0 || fileAge > maxAgeInMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = mLoader.readPlaylist(this);

                    // FRESH is set and AudioService is notified before onHandleIntent stores the
                    // playlist and broadcasts it.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fileNotFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any component can query the service's progress;
     * it returns UNKNOWN when nothing was stored. The stored string goes through valueOf, so it
     * must be a PlaylistStatus constant name.
     */
    @SuppressWarnings("UnusedDeclaration")
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                "com.cyvodor.wizkidnewsongs.Audio410732.PlaylistManager", MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            String name = preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    /**
     * Returns the preferences file name used by setStatus and readStatus, followed by a period.
     */
    public static String
    getPreferencesPrefix() {
        return "com.cyvodor.wizkidnewsongs.Audio410732.PlaylistManager.";
    }

    /**
     * Replaces the playlist that the expand and save actions read.
     */
    @SuppressWarnings("UnusedDeclaration")
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio410732_PlaylistManager.sCurrentPlaylist = playlist;
    }

    /**
     * Requires a non-null playlist and a non-empty filename; otherwise ERROR_SAVING is recorded
     * and an error broadcast is sent without writing.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is recorded before the loader is stored in mLoader, so onDestroy leaves a write
        // in progress uncancelled.
        setStatus(PlaylistStatus.SAVING);
        //noinspection ConstantConditions
        mLoader = new Playlist.PlaylistLoader(playlist);

        if (mLoader == null) {
            return;
        }
        try {
            // On success the status becomes SAVED and PLAYLIST_SAVED carries the filename; an
            // IOException instead yields ERROR_SAVING and an error broadcast.
            mLoader.writePlaylist(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            mBroadcaster.sendBroadcast(intent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Records the status in memory and in the private preferences file; commit writes
     * synchronously, so a readStatus call that follows sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        mStatus = status;
        String prefsName = "com.cyvodor.wizkidnewsongs.Audio410732.PlaylistManager";
        SharedPreferences statusPrefs = this.getSharedPreferences(prefsName,
                MODE_PRIVATE);

        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR carrying the current mStatus name, so callers set the failure status
     * first; the filename and id are added only when non-null.
     */
    private void broadcastError(final String filename,
                                final String id) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mStatus.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        mBroadcaster.sendBroadcast(intent);
    }

    @SuppressWarnings("UnusedDeclaration")
    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    /**
     * Like the other is* helpers, this answers from the persisted status, not from a running
     * instance.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and also as working in isWorking.
     */
    @SuppressWarnings("UnusedDeclaration")
    static boolean isBusyLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    @SuppressWarnings("UnusedDeclaration")
    static boolean isWorking(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must exist before onHandleIntent runs, since every outcome is sent
        // through it.
        mBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a running or pending load is marked
        // cancelled; the expander is cancelled in either case.
        if (mStatus != PlaylistStatus.SAVING) {
            if (mLoader != null && (mLoader.isRunning() || mLoader.isPending())) {
                mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (mExpander != null && (mExpander.isRunning() || mExpander.isPending())) {
            mExpander.cancel();
        }
        super.onDestroy();
    }

    @SuppressWarnings({"SpellCheckingInspection", "unused"})
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first so that isBusyLoading reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeInMilliseconds = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

                // A null or empty filename records ERROR_LOADING and sends an error broadcast
                // without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename,
                            maxAgeInMilliseconds);

                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is discarded. Once a cancel arrives, mCancelled stays set for this
                    // service instance.
                    if (mCancelled || (mLoader != null && mLoader.isCancelled())
                            || (mExpander != null && mExpander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the current one that later expand and
                            // save actions use.
                            sCurrentPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);

                            mBroadcaster.sendBroadcast(resultIntent);
                        }
                    } else {
                        // The status name set by loadPlaylist, such as STALE or NOT_FOUND, tells
                        // receivers why nothing was loaded.
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_STATUS, mStatus.name());

                        if (filename != null) {
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                        }
                        mBroadcaster.sendBroadcast(resultIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion needs a playlist already loaded or set through setCurrentPlaylist;
                // with none, ERROR_EXPANDING is broadcast.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = sCurrentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist expandedPlaylist;
                    // The id is captured before expanding so that error broadcasts name the source
                    // playlist.
                    final String playlistId = playlist.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String saveFilename = intent.getStringExtra(
                            EXTRA_FILENAME);
                    // Saving requires the flag and a filename that is not empty. A missing
                    // filename leaves this true when the flag is set, and savePlaylist then
                    // records ERROR_SAVING.
                    final boolean shouldSave = !"".equals(saveFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before expansion starts ends the request here with
                    // CANCELLED_EXPANDING.
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // The expander takes the source playlist's id, name and metadata, with
                            // folder copied into path. It then receives the four resource arrays
                            // through addTracks before build produces the new playlist.
                            mExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (mExpander != null) {
                                final String[] filesValues = resources.getStringArray(filesResId);
                                final String[] titlesValues = resources.getStringArray(titlesResId);
                                final String[] descriptionsValues = resources.getStringArray(descriptionsResId);
                                final String[] typesValues = resources.getStringArray(trackTypesResId);

                                mExpander.description = playlist.description;
                                mExpander.author = playlist.author;
                                mExpander.category = playlist.category;
                                mExpander.version = playlist.version;
                                mExpander.path = playlist.folder;
                                expandedPlaylist = mExpander
                                        .addTracks(filesValues, titlesValues, descriptionsValues,
                                                typesValues)
                                        .build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                    // An expander cancelled during build takes precedence over any result it
                    // returned.
                    if (mExpander != null && mExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // On success AudioService is notified, and the expanded playlist replaces
                        // the current one and is broadcast. Only then is it saved, so when saving
                        // was requested the stored status ends at SAVED or ERROR_SAVING rather
                        // than EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sCurrentPlaylist = expandedPlaylist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            mBroadcaster.sendBroadcast(resultIntent);
                        }
                        if (shouldSave) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whichever playlist is current, whether it came from a load, an expand or
                // setCurrentPlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sCurrentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            // Cancelling is handled here so it does not wait behind queued work.
            if (ACTION_CANCEL.equals(action)) {
                // The flag persists for this instance and is checked by onHandleIntent after
                // loading and before expanding.
                mCancelled = true;

                if (mLoader != null) {
                    mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (mExpander != null) {
                    mExpander.cancel();
                }
                // stopSelf leads to onDestroy, which again cancels any loader or expander still
                // marked running or pending.
                stopSelf();
            }
        }
        // The cancel intent is still passed to super, which queues it; onHandleIntent has no
        // branch for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
