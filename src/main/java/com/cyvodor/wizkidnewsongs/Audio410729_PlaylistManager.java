/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL actions whose names start with getActionPrefix(). Each step records its
 * progress as a PlaylistStatus, both in a field and in private SharedPreferences, so the static
 * helpers can report it from any context. A successful load stores the result in the static
 * currentPlaylist. EXPAND reads it, adds tracks from string-array resources, replaces it and can
 * then save it. Outcomes are sent as local broadcasts, and CANCEL is caught in onStartCommand so
 * it can reach a job that is already running.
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

/**
 * IntentService handles queued intents one at a time, in arrival order, on a single worker thread,
 * so a LOAD, EXPAND and SAVE sent together run one after another.
 */
public class Audio410729_PlaylistManager extends IntentService {

    // Extras use a shorter prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX = "com.cyvodor.wizkidnewsongs.PlaylistManager.";
    /**
     * The only key written to this preferences file is "STATUS", through setStatus, so the last
     * status survives after this service instance is destroyed.
     */
    private static final String PREFS_NAME = "com.cyvodor.wizkidnewsongs.Audio410729.PlaylistManager";

    /**
     * Static, so the loaded playlist outlives each service instance, which stops once its queue is
     * empty; EXPAND and SAVE read it on later runs.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * once set it is never cleared on this instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, used for the STATUS extra of broadcasts and by onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because it is assigned on the worker thread but read by onStartCommand and
     * onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile; // Reference to the playlist file manager, for canceling.
    private volatile Playlist.PlaylistExpander playlistExpander; // Reference to the playlist expander, for canceling.

    /**
     * Assigned in onCreate, which runs before any intent is handled, so the broadcasts in
     * onHandleIntent can rely on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio410729_PlaylistManager() {
        super(Audio410729_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns null when the file is missing, failed, cancelled or stale, with the status set to
     * match; a maxAgeMillis of zero or less turns the age check off. Example: a file stamped 25 h
     * ago with a limit of 24 h gives 90,000,000 > 86,400,000 ms, so it is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistFile = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistFile != null) {
            try {

                // Taken before open, so the age is measured from the start of the load, not from
                // after the file is read.
                long currentTime = System.currentTimeMillis();
                playlistFile.open(this,filename);
                // A failure does not return here; it also makes the flag below true, so reading is
                // skipped and null is returned.
                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                boolean cancelled = playlistFile.isCancelled() || playlistFile.hasFailed();

                if (!cancelled) {
                    long ageMillis = currentTime - playlistFile.timestamp;

                    if (maxAgeMillis > 0) {
                        // A negative age means the timestamp lies in the future, which is treated
                        // as stale as well.
                        if (ageMillis < 0 || ageMillis > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }


                    playlist = playlistFile.readPlaylist(this);

                    // FRESH is set and AudioService is told before onHandleIntent sends the
                    // PLAYLIST_LOADED broadcast.
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored; Enum.valueOf throws IllegalArgumentException
     * if the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the stored status, not the field, so other components can call them
     * without a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() { return "com.cyvodor.wizkidnewsongs.Audio410729.PlaylistManager."; }


    /**
     * A MAX_AGE of 0 turns off the staleness check. The 24-hour default in onHandleIntent applies
     * only to intents that carry no such extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent playlistLoadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio410729_PlaylistManager.class);
        playlistLoadIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        playlistLoadIntent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);

        return playlistLoadIntent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The field is updated first. commit() writes to disk before returning, so readStatus in
     * another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString("STATUS",newStatus.name());
                settingsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the status first; a null filename or id is
     * left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID",playlistId);
        broadcastManager.sendBroadcast(errorIntent);

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // LocalBroadcastManager delivers only to receivers registered inside this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread while onHandleIntent may still be busy, so a CANCEL can flag the
     * running loader and expander. The intent is still passed to super, which queues it, and it
     * later reaches the empty CANCEL branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) { // Cancel any ongoing load or save operation.
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) { // Cancel any ongoing expand operation.
                playlistExpander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                // With no extra present the limit is 24 × 3,600,000 = 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 24 * 3600000 /* hours*3600 sec*millisec */);

                Playlist playlist = null;

                // A null or empty filename ends the request with ERROR_LOADING, and no FILENAME
                // extra is sent when it is null.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // This also checks an expander left in the field by an earlier EXPAND on this
                // instance.
                boolean cancelled = this.cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled());

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result covers NOT_FOUND, STALE and ERROR_LOADING; receivers tell these
                // apart by the STATUS extra.
                if (playlist == null) {
                    Intent loadFailedIntent = new Intent();
                    loadFailedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadFailedIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                    loadFailedIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(loadFailedIntent);

                } else {
                    if (playlist != null) {
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        loadIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                        loadIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadIntent);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND needs a playlist loaded earlier or set through setCurrentPlaylist;
                // without one it ends in ERROR_EXPANDING.
                Playlist playList = getCurrentPlaylist();

                if (playList != null) {

                    final String playlistId = playList.id;
                    // These resource ids default to 0 when missing; Resources.getStringArray
                    // throws NotFoundException for an id that does not exist.
                    final int filesId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                    // An empty filename turns saving off. A null one passes this test, but
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);

                    // Only a CANCEL that arrived before this point is seen here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playList.id);
                        return;
                    } else if (playList != null) {

                        Resources res = getResources();

                        if (res != null) {

                            // A new expander for each run, kept in the field so that CANCEL and
                            // onDestroy can reach it.
                            playlistExpander = new Playlist.PlaylistExpander(playList.id, playList.name);

                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);
                                // The author, location, items, extension and folder of the current
                                // playlist carry over, so the built playlist keeps them along with
                                // the resource tracks.
                                playlistExpander.author = playList.author;
                                playlistExpander.location = playList.location;
                                playlistExpander.items = playList.items;
                                playlistExpander.extension = playList.extension;
                                playlistExpander.path = playList.folder;
                                playList = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playList = null;
                            }

                        } else {
                            playList = null;
                        }
                    }

                    // Only the expander's own flag is checked after the build.
                    boolean cancelled = (playlistExpander != null && playlistExpander.isCancelled());

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playList == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist before it replaces
                        // currentPlaylist and is broadcast.
                        AudioService.onPlaylistExpanded(playList);

                        if (playList != null) {

                            Intent expandIntent = new Intent();
                            expandIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playList);
                            expandIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playList.id);

                            broadcastManager.sendBroadcast(expandIntent);
                        }

                        // The save runs on the same worker thread after the broadcast, so SAVED or
                        // ERROR_SAVING replaces the EXPANDED status.
                        if (saveAfter) {
                            savePlaylist(playList, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // The cancel request is handled in onStartCommand.
            }
        }
    }

    /**
     * On success the method returns early after the SAVED broadcast. Invalid input, or an
     * IOException from writing, falls through to ERROR_SAVING and an error broadcast. SAVING is
     * set again here because EXPAND calls this directly.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in playlistFile, the same field used for loading, so CANCEL can mark a save
            // as cancelled too.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.writePlaylist(this,filename);
                setStatus(PlaylistStatus.SAVED);
                Intent saveIntent = new Intent();
                saveIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                saveIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);

                broadcastManager.sendBroadcast(saveIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onDestroy() {

        // The status field is checked because playlistFile may hold either a loader or a saver.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {// Cancel an ongoing load operation; a save is left to finish.
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning()|| playlistExpander.isPending())) { // Cancel an ongoing expand operation.
            playlistExpander.cancel();
        }

        // Called last, after any running loader or expander has been flagged.
        super.onDestroy();
    }
}
