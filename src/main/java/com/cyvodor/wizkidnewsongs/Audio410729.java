/*
 * Runs an audio playlist screen: it builds or requests a playlist, shows it in a RecyclerView
 * through AudioListAdapter, and sends play, pause, seek, shuffle and repeat choices to a bound
 * AudioService. onStart() binds AudioService and AudioCacheService and registers local receivers
 * for service state, ringtone and playlist manager broadcasts; onStop() unbinds and unregisters
 * them. Expandable playlists are loaded, expanded and saved through intents to
 * Audio410729_PlaylistManager, and its broadcasts replace the shared playlist field and then
 * resync the service and the adapter. Context menu entries set a track as ringtone, notification
 * or alarm sound after write-settings and storage permission steps, share it, or open a track info
 * dialog whose pending fetch survives recreation through saved instance state.
 */
package com.cyvodor.wizkidnewsongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own item and
 * context-menu listener for the adapter rows, so the adapter built in refreshPlaylistAdapter()
 * receives this three times.
 */
public class Audio410729 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {

    // GENERAL

    private static boolean enabled = true;

    /**
     * Static, so one helper serves every instance; isParentReachable() passes it this activity and
     * the string "material".
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Lower-cases the literal "Audio" and appends the suffix, so the result is always
     * "audio_event".
     */
    private static String getEventPrefix() {
        return ("Audio").toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        // Reads the static flag, which this class only sets at its declaration, so the toolbar
        // stays enabled.
        return enabled;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio410729_activity_title);
    }

    @Override
    protected void setContentView() {
        // onCreate() dereferences R.id.recycler from this layout without a null check, so
        // audio_main must contain that view; the other lookups tolerate a missing view.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent classes come from the activity_000_classes string array resource, not from
        // the manifest.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // STATE VARIABLES

    private Toast outputToast = null;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * fetch callbacks run on that thread and may touch views and managed dialogs.
     */
    private final Handler handler = new Handler();

    // ==== Context menu groups

    private static final int CONTEXT_GROUP_RINGTONE = 1;
    /**
     * Group ids serve two roles: in the context menu the group picks the action and the item id
     * carries the row position, and for the three sound groups the same value is the permission
     * request code that onRequestPermissionsResult() switches on.
     */
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_PLAY_IN_BACKGROUND = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_PLAY_ALTERNATE = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESET_POSITION = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;

    /**
     * -1 means the label id has not been looked up; onCreate() fills it from AppInfo, and the
     * share paths use it to fetch the app name when a track gives no text.
     */
    int appLabelId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True once onServiceConnected() has run; onStop() clears it together with serviceBinding
     * after unbinding.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService() and cleared only in onStop(), so a second onStart() before the
     * connection arrives does not bind twice.
     */
    private boolean serviceBinding = false;
    /**
     * Set when a configuration change retains the instance and cleared again in every onPause().
     */
    private boolean retainingConfig;
    /**
     * Taken from the binder's reference in onServiceConnected(), where it may come out null, and
     * dropped in onDestroy(); every use in this class checks it first.
     */
    private AudioService audioService;

    /**
     * Per-action switches for the context menu; each is checked both when the menu is built and
     * again when an item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // ==== Track info

    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Ids for the managed dialogs, used with showDialog() and removeDialog(); the system calls
     * onCreateDialog() once per id and onPrepareDialog() on each show.
     */
    private static final int TRACK_PROGRESS_DIALOG_ID = 3;

    /**
     * Inflated in onCreateDialog() and kept so onPrepareDialog() can fill its fields and
     * onSaveInstanceState() can read the scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo strings are the dialog content; they are written when a fetch finishes and
     * saved in onSaveInstanceState(), so a recreated dialog is refilled without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view; saved only while the dialog shows and reapplied
     * after layout in onPrepareDialog().
     */
    int trackInfoScrollY;
    /**
     * Non-null while a track info fetch is wanted or running; it is saved as a parcelable so a
     * recreated progress dialog can restart the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * True from the moment the info dialog is shown until its OK button or a cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * The running fetch task; cancelled when the progress dialog is cancelled and in onDestroy(),
     * and cleared whenever a result arrives.
     */
    PlaylistLoaderTask pendingTask;
    /**
     * Uri of the last live stream whose metadata fetch delivered null; isNewHtml() compares
     * against it so that stream gets an empty info dialog instead of another fetch.
     */
    volatile String lastBadHtml;

    // ==== BroadcastReceiver

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart() creates and
     * registers it only when null, and onStop() unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // ==== Playlist

    private boolean playlistExpandable;
    /**
     * The list shown by the adapter; it is replaced by playlist manager broadcasts and may become
     * the same object the service holds after onServiceConnected() adopts the service's copy.
     */
    private Playlist playlist;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none; refreshPlaylistAdapter() or
     * onServiceConnected() consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlayFirst;

    // ==== Permission

    private int pendingRequestType = -1;
    private int pendingSaveType = -1;
    /**
     * Last text passed to setTrackTitle(); it survives recreation through the bundle and decides
     * whether updatePlaybackUi() refreshes the title.
     */
    private String statusText;

    // ==== Audio Cache

    private PlayerType playerType = PlayerType.STREAM;
    private boolean cacheServiceBound;
    /**
     * Set when the cache service connects; context menu actions call it directly when present and
     * otherwise start the service with an intent.
     */
    private AudioCacheService audioCacheService;
    private CacheApi cacheObserver;
    private CacheSyncTask cacheSyncTask;

    // ==== Menu item

    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists and restored
     * from the bundle.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    // ==== Colors

    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;

    // ==== Playback UI

    private TextView currentTimeView;
    /**
     * Looked up lazily and cached, because the buttons live in the music_controls layout inflated
     * from a ViewStub in onCreate().
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkVisible = false;
    /**
     * Looked up again at every updatePlaybackUi() and nulled in onStop(), so it never points at a
     * view from an earlier start.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    /**
     * Nulling this field makes the next updatePlaybackUi() take the title from the service, as
     * playTrackAt() does.
     */
    private TextView trackTitleView;

    private int displayRotation = -1;

    // Toggles the current time text while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips blinkVisible, so the time text alternates between shown and hidden
            // while paused; stopBlink() forces it back to visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // LIFE CYCLE

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Handle local broadcast messages
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio410729_activity_title);

        // The stub is replaced by the music_controls layout; with the inflated id set to NO_ID the
        // inflated view keeps whatever id its own root declares.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only after the stub is inflated, because they come from the
        // music_controls layout.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // use a linear layout manager
        recyclerView = findViewById(R.id.recycler);
        // No null check here, so the content layout must contain the recycler view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Theme colors
        if (appLabelId == -1) {
            // Looked up once per instance; the share actions use it to build a fallback message
            // from the app name.
            appLabelId = AppInfo.getId(this);
        }

        boolean showTrackInfoTemp = false;

        // When restoring, showTrackInfoTemp becomes true if the info dialog was showing or a fetch
        // was pending, which later picks a max age of zero for loading the saved playlist.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfoTemp = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showTrackInfoTemp = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the last title back at once, before the service connects and
                // updatePlaybackUi() runs.
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // The extra survives recreation with the intent, so -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlayFirst = false;
        // On this path the list the manager holds from an earlier load is shown until a playlist
        // manager broadcast provides the new one. Progress is shown only while the manager is
        // still working.
        if (Audio410729_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager is still busy, so the last list it holds is shown now and the finishing
            // broadcast replaces it.
            playlist = Audio410729_PlaylistManager.getCurrentPlaylist();
            refreshPlaylistAdapter();
            if (savedInstanceState == null) {
                // This is a new activity; not recreating destroyed activity
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio410729_track_types, R.array.Audio410729_track_files);
            }
            // Refresh progress is shown only for an expansion; a plain load gets none.
            if (Audio410729_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        } else {
            // Expandability is derived from the track types and files resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio410729_track_types, R.array.Audio410729_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                if (!showTrackInfoTemp) {
                    // Asks the manager for the saved playlist with a max age of 86400000 ms, which
                    // is 24 hours; a PLAYLIST_NOT_LOADED answer makes the receiver expand the
                    // playlist afresh.
                    loadPlaylistWithMaxAge(86400000L);
                } else {
                    // Track info was showing, so load the saved playlist regardless of its age
                    loadPlaylistWithMaxAge(0L);
                }
            } else {
                // Build the playlist from the bundled resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same path and id are used in expandPlaylist(), so a list built here and one
                // built by the manager carry matching identity fields.
                builder.path = "Audio410729/playlist_849189_702461_410729";
                // The builder reads four parallel arrays of files, titles, descriptions and types.
                Playlist.PlaylistExpander resourceBuilder = builder.loadFromResources(this,
                        R.array.Audio410729_track_files, R.array.Audio410729_track_titles,
                        R.array.Audio410729_track_descriptions, R.array.Audio410729_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The id is this class's name.
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();
                // A resource-built list is ready at once, so the adapter is set here with no
                // manager round trip.
                refreshPlaylistAdapter();
            }
        }

        // Allow volume keys to set volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // The ad container is filled now and again in onDelayedAdLoad().
        AdManager.loadContentAd(this, adLayout);

        // Get display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation is captured once at creation.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors() to take colors from the toolbar theme, since no swatch has
        // arrived yet.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // Binding, receivers and the playback UI are all set up here and torn down in onStop(), so
        // they exist only while the screen is started.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bindService() while the first is pending. onStop() unbinds
        // and resets both flags, a pending binding too.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.cyvodor.wizkidnewsongs.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.cyvodor.wizkidnewsongs.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected() then sets
            // audioService and refreshes the screen.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // cacheServiceBound becomes true only in the connection callback.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Receives state, now-playing text, position, track and error broadcasts from the
            // audio service through LocalBroadcastManager, which delivers them only inside this
            // app.
            final IntentFilter filter = new IntentFilter("com.cyvodor.wizkidnewsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.cyvodor.wizkidnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyvodor.wizkidnewsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyvodor.wizkidnewsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyvodor.wizkidnewsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.cyvodor.wizkidnewsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyvodor.wizkidnewsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Playlist manager results come back as these broadcasts; PlaylistManagerReceiver
            // reacts to them.
            final IntentFilter filter = new IntentFilter("com.cyvodor.wizkidnewsongs.Audio410729.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyvodor.wizkidnewsongs.Audio410729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyvodor.wizkidnewsongs.Audio410729.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyvodor.wizkidnewsongs.Audio410729.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyvodor.wizkidnewsongs.Audio410729.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The service is usually not connected yet, so this first pass shows the stopped state;
        // onServiceConnected() runs it again.
        updatePlaybackUi();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause()
        // resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position and player state on every pause, so they are stored even when
        // the process is later killed.
        savePlaylistState();

        retainingConfig = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding,
        // which would otherwise race with this save.
        if (playlistExpandable && !Audio410729_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads this activity's services, which are unbound just below, so it is
        // cancelled first.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a binding still pending, and both flags are reset so the next
        // onStart() binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next start looks the views up again.
        trackTitleView = null;
        seekBar = null;

        // Removes the refresh spinner and drops any deferred request for one.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {

        // A fetch still running would call back into a destroyed activity, so it is cancelled
        // here.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Re-show ads
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // Runs when ads are ready late, filling the same container as onCreate().
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react: an EXPANDED status triggers a new expansion, a SAVED
        // status reloads the file with the 24 hour max age, and any other status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio410729_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is stored only when present, so on restore the key is absent and no fetch
        // restarts.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the dialog is showing; otherwise onCreate() falls
        // back to its default of 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These three flags rebuild the refresh menu state after recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int ambientArgbColor, int statusBarColor) {

        // -1 means no ambient color, so the controls background is changed only when a color was
        // given.
        if (ambientArgbColor != -1) {
            toolbarColor = ambientArgbColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // The status bar color is passed on; -1 there again means theme colors.
        applyThemeColors(statusBarColor);
    }

    /**
     * Picks activeColor from the swatch or the toolbar theme's text color, derives inactiveColor
     * from the theme's secondary text color with activeColor passed along, then tints transport
     * buttons, title and times with activeColor and the shuffle and repeat indicators with
     * inactiveColor; the indicator methods later retint those two by mode.
     */
    private void applyThemeColors(int statusBarColor) {

        if (statusBarColor == -1) {
            int style = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
            if (style != 0) {
                activeColor = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, style));
            }
        } else {
            activeColor = statusBarColor;
        }
        inactiveColor = activeColor;
        int style = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
        if (style != 0) {
            inactiveColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getThemedContext(this, style), activeColor);
        }

        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }

        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }

        ImageView prevImage = findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    // FLOW CONTROL

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound and holds a list that isSamePlaylist() matches with
        // the one shown here; most transport actions and all service broadcasts are gated by it.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private SharedPreferences getPrefs() {
        // A fixed preferences file name, unlike getPreferences(), which is keyed by the activity
        // class; shuffle and repeat modes are kept here.
        return getSharedPreferences("com.cyvodor.wizkidnewsongs.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name with SEQUENTIAL as default; Enum.valueOf() throws for a name that
     * is not a constant. The playlist, service and SEQUENTIAL fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getShuffleMode() for the repeat mode, with OFF as the default name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays, whose ids travel
     * as extras, and to save it afterwards; the result comes back as a PLAYLIST_EXPANDED or ERROR
     * broadcast.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.cyvodor.wizkidnewsongs.Audio410729.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio410729_PlaylistManager.class);

        // Hand the playlist settings to the playlist manager
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // This builder is not fed the resource arrays; it carries only path, source, modes and id
        // to the manager as its current playlist.
        builder.path = "Audio410729/playlist_849189_702461_410729";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio410729_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.cyvodor.wizkidnewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio410729_track_files);
        intent.putExtra("com.cyvodor.wizkidnewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio410729_track_titles);
        intent.putExtra("com.cyvodor.wizkidnewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio410729_track_descriptions);
        intent.putExtra("com.cyvodor.wizkidnewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio410729_track_types);
        intent.putExtra("com.cyvodor.wizkidnewsongs.PlaylistManager.extra.FILENAME", "Audio410729_playlist.json");
        intent.putExtra("com.cyvodor.wizkidnewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the refresh spinner, or defers it until the options menu exists.
        updateRefreshMenuItem();
    }

    /**
     * The manager is handed the file name and max age; its answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        final Intent intent = new Intent("com.cyvodor.wizkidnewsongs.Audio410729.PlaylistManager.action.LOAD",
                null, this, Audio410729_PlaylistManager.class);
        intent.putExtra("com.cyvodor.wizkidnewsongs.PlaylistManager.extra.FILENAME", "Audio410729_playlist.json");
        intent.putExtra("com.cyvodor.wizkidnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The list to write is passed through the manager's static current playlist, so it is set
     * before the service starts.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.cyvodor.wizkidnewsongs.Audio410729.PlaylistManager.action.SAVE",
                null, this, Audio410729_PlaylistManager.class);
        intent.putExtra("com.cyvodor.wizkidnewsongs.PlaylistManager.extra.FILENAME", "Audio410729_playlist.json");
        Audio410729_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, the player state and the current track index in this
     * activity's own preferences; refreshPlaylistAdapter() reads listIndex back.
     */
    private void savePlaylistState() {

        if (layoutManager != null) {
            // Get the index in the adapter of the visible item
            // at the top of the recyclerView viewport.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list or no row fully shown, is stored as row
            // 0.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit() writes synchronously, so the values are on disk before onPause()
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and swaps its playlist afterwards, then scrolls to the
     * saved row and handles a pending auto-play.
     */
    private void refreshPlaylistAdapter() {

        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio410729));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // The requested track starts only if the service is stopped, or paused on a different
            // list; e.g. with autoPlayTrack 3 and the service playing another list, nothing
            // starts, yet the request is consumed.
            if (autoPlayTrack >= 0) {

                boolean hasChanged = !playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && hasChanged)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlayFirst = false;
            } else if (pendingAutoPlayFirst) {
                boolean hasChanged = !playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && hasChanged)) {
                    playTrackAt(0);
                }
                pendingAutoPlayFirst = false;
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds a different list that is not the same playlist as the new one, the
        // method returns without changing anything. Otherwise it maps the service's current track
        // into the new list: the service list's own index if its item matches the service's
        // current item, else a search by item and then by uri; e.g. uri X at index 2 before and 5
        // now gives index 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it is handed over.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // startIndex is cleared each time the service receives a list from this screen, as
            // in playTrackAt() and the play button.
            audioService.startIndex = 0;
        }
    }

    /**
     * Both indicators follow the stored modes, not the service's.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * A ProgressBar set as the action view replaces the refresh icon; without a menu item yet,
     * progressPending asks onCreateOptionsMenu() to do this later.
     */
    private void updateRefreshMenuItem() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            progressPending = false;
        } else {
            // Start the progress once the options menu has been created
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Rebuilds the seek bar, times, title and buttons from the service; without a seek bar in the
     * layout nothing happens. When the service is missing or plays another list, the controls
     * reset to 0:00 and the no_track title and the method returns early.
     */
    private void updatePlaybackUi() {

        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                // The seek bar range is the track duration, and progress uses the same units from
                // getCurrentPosition().
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when the view was not cached, nothing
                // was shown yet, or the no_track text is showing, so a title set by a broadcast is
                // kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                String durationText = "0:00";
                String progressText = "0:00";

                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    progressText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(progressText);

                int duration = audioService.getDuration();
                if (duration != -1) {
                    durationText = TimeFormatter.format(duration);
                }
                setTotalTimeText(durationText);

                if (audioService.isPlaying()) {
                    // progressUpdater reposts itself every 1000 ms while playback continues.
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // Only user drags seek, and only on the list the service plays; the time text
                    // follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            if (audioService != null) {
                final boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);

            } else {
                updatePlayPauseButtons(false);
            }
        }
    }

    /**
     * Builds share text from the title, then artist, album and year in parentheses, then a
     * shareable uri. For example, title "Intro", artist "Ann" and album "Live" give "Intro (Ann,
     * Live)". Without a title only the uri is used, and a null item gives an empty title. The
     * result is wrapped in the listening_to string, unless it is empty.
     */
    private String buildTrackDescription(AudioItem trackItem) {
        String title = "";
        String url = "";
        String artist = "";
        String album = "";
        String year = "";
        if (trackItem != null) {
            title = trackItem.title;
            if (title != null && title.length() > 0) {
                artist = trackItem.artist;
                album = trackItem.album;
                year = trackItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses appear only when at least one of artist, album or year is non-empty;
                // e.g. only year "1999" gives "Intro (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // A shareable uri is appended after a space, e.g. "Intro (Ann) " followed by the
                // uri.
                if (trackItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += trackItem.uri;
                }
            } else {
                // Without a title, the uri alone becomes the text, or it stays empty when the uri
                // is null or empty.
                title = "";
                url = trackItem.uri;
                if (url != null && url.length() > 0) {
                    title = trackItem.uri;
                }
            }
        }

        return title.length() == 0 ? title : getString(R.string.listening_to, title);
    }

    // CONTROL BUTTON HANDLERS

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing this screen's list; playing
        // another list still shows play.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        // Start button:
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause button:
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks the row current, hands this list to the service with startIndex 0 and auto-start off,
     * and sends the play action with TRACK_INDEX; the item is read from the adapter, which holds
     * this same list.
     */
    private void playTrackAt(int atPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(atPosition);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? adapter.getItem(atPosition) : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.cyvodor.wizkidnewsongs.extra.TRACK_INDEX", atPosition);
            startService(intent);

            // Forces the next updatePlaybackUi() to take the new title from the service.
            trackTitleView = null;

            // Binding with the same play intent covers the case where the service is not bound
            // yet; when bound, the UI is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Maps the RingtoneManager sound types used by setTrackAsSound(); any other value throws
     * IllegalArgumentException.
     */
    private int getSoundTypeStringId(int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return labelId;
    }

    private String getSoundTypeLabel(int type) {
        int labelId = getSoundTypeStringId(type);
        return getString(labelId);
    }

    /**
     * Settings.System.canWrite() exists from API 23; on older releases writing system settings
     * needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = (Settings.System.canWrite(this));
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    private boolean canSetRingtone() {
        // Devices without telephony report PHONE_TYPE_NONE
        boolean canSetRingtone;
        TelephonyManager telephoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as able; only PHONE_TYPE_NONE, as on devices without
        // telephony, blocks the ringtone entry.
        canSetRingtone = telephoneManager == null || telephoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return canSetRingtone;
    }

    /**
     * Second step after write-settings access: stores the group and row, then checks storage
     * permission. If missing, it asks with the group id as request code, after a rationale dialog
     * when the system says one should be shown, and onRequestPermissionsResult() finishes the job.
     * If granted, the sound is set at once and the pending state cleared.
     */
    private void startSaveWithPermission(int requestType, int position) {
        pendingRequestType = requestType;
        pendingSaveType = position;

        int permissionStatus = ContextCompat.checkSelfPermission(Audio410729.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio410729.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = Audio410729.this.getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons of showConfirmDialog(), so
                                // which tells them apart; anything but OK drops the pending
                                // request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio410729.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType); // pendingRequestType == requestCode
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingSaveType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingSaveType = -1;
                            }
                        });
                // When approved, execution continues in onRequestPermissionsResult()

            } else {
                ActivityCompat.requestPermissions(Audio410729.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }

        } else {
            // onRequestPermissionsResult() maps group ids to sound types the same way.
            switch (requestType) {
                case CONTEXT_GROUP_RINGTONE:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_GROUP_NOTIFICATION:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_GROUP_ALARM:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingSaveType = -1;
        }
    }

    /**
     * Shows a dialog explaining the need; OK opens the system write-settings page for this package
     * with request code 50, which onActivityResult() checks.
     */
    private void startWriteSettingsRequest(int requestType, int position) {
        pendingRequestType = requestType;
        pendingSaveType = position;

        String message = Audio410729.this.getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.cyvodor.wizkidnewsongs"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingSaveType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingSaveType = -1;
                    }
                });
        // When approved, execution continues in onActivityResult()
    }

    /**
     * One click listener is attached to both buttons, so callers must switch on the button id, and
     * the cancel listener covers back presses and outside touches.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and for ringtones a telephony device; only then is SetRingtoneService started with the item,
     * the playlist folder and the sound type. Each failed check shows a long toast instead.
     */
    private void setTrackAsSound(int selectedTrack, int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(selectedTrack)) {
                    item = playlist.getItem(selectedTrack);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSoundTypeLabel() throws for types other than the three
                        // RingtoneManager types used here.
                        String typeName = getSoundTypeLabel(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this,
                                message,
                                Toast.LENGTH_LONG).show();
                    } else if (!canSetRingtone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Schedule the service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cyvodor.wizkidnewsongs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cyvodor.wizkidnewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cyvodor.wizkidnewsongs.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeLabel(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this,
                    message,
                    Toast.LENGTH_LONG).show();
        }
    }

    // The fetch is over once the view holds its result
    void updateTrackInfoView() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    // The info view opens at its top
    void resetTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * Called when playback is found paused on this screen's list; the blinker hides and shows the
     * current time.
     */
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    void stopBlink() {
        // The text is forced visible, since stopping mid-cycle could leave it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the pending fetch, then on the handler closes the progress dialog and fills the
     * dialog fields: a null or empty ShoutcastInfo gives the track title alone; otherwise the
     * stream's song title follows after a blank line and five status lines are built from the
     * listener, peak, max and bitrate values. Artist, album and year are blanked for streams.
     */
    void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo shoutcastInfo) {

        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(TRACK_PROGRESS_DIALOG_ID);
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String endl = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + endl + endl + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        trackInfoShoutcast = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + endl +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + endl +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + endl +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri other than the last failed one; e.g. with lastBadHtml "u1", uri "u1"
     * gives false and the dialog opens empty without refetching.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * One Toast object is reused, so a new message replaces the shown one instead of queueing;
     * null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (outputToast == null) {
                outputToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (outputToast != null) {
                outputToast.setText(text);
                outputToast.show();
            }
        }
    }

    // BUTTON HANDLERS

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {

                // Play hands this list to the service and starts at the list's current index, or
                // at 0 without a list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.cyvodor.wizkidnewsongs.extra.TRACK_INDEX", index);
                    intent.putExtra("com.cyvodor.wizkidnewsongs.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, prev and next go to the service; otherwise
                // only the local current index moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {

                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on the stored
                // mode.
                final Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {

                final Playlist.RepeatMode mode = getRepeatMode();
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 is the code startWriteSettingsRequest() uses; the result code is ignored and access
        // is checked again, and on success the flow goes on to the storage permission step.
        if (requestCode == 50) {
            // Continue the pending request once settings may be written
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingSaveType != -1) {
                    startSaveWithPermission(pendingRequestType, pendingSaveType);
                }
            } else {
                pendingRequestType = -1;
                pendingSaveType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemClick(int position) {

        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position < 0) return;

        playTrackAt(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {

        // Each entry's item id is the row position and its group the action, which
        // onContextItemSelected() reads back.
        if (playlist == null) return;

        if (playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices that report a phone type.
            if (ringtoneEnabled && canSetRingtone()) {
                menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // A -1 item id is not one of this menu's row entries, so the base class handles it.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            case CONTEXT_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // Without write-settings access the user is sent to grant it first;
                    // onActivityResult() then resumes with the storage permission step.
                    if (canWriteSettings()) {
                        startSaveWithPermission(CONTEXT_GROUP_RINGTONE, position);
                    } else {
                        startWriteSettingsRequest(CONTEXT_GROUP_RINGTONE, position);
                    }
                }
                break;

            case CONTEXT_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startSaveWithPermission(CONTEXT_GROUP_NOTIFICATION, position);
                    } else {
                        startWriteSettingsRequest(CONTEXT_GROUP_NOTIFICATION, position);
                    }
                }
                break;

            case CONTEXT_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startSaveWithPermission(CONTEXT_GROUP_ALARM, position);
                    } else {
                        startWriteSettingsRequest(CONTEXT_GROUP_ALARM, position);
                    }
                }
                break;

            case CONTEXT_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    AudioItem trackItem;
                    if (playlist != null) {
                        trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            // An empty description falls back to the listening_to text with the
                            // app name.
                            String message = buildTrackDescription(trackItem);
                            if (message.length() == 0) {
                                String appName = AppInfo.getAppName(Audio410729.this, appLabelId);
                                message = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case CONTEXT_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        // Only the pending item is recorded here; onPrepareDialog() for the
                        // progress dialog starts the actual fetch.
                        pendingTrackItem = trackItem;
                        showDialog(TRACK_PROGRESS_DIALOG_ID);
                    }
                }
                break;

            case CONTEXT_GROUP_PLAY_IN_BACKGROUND:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Build the intent that plays the track once it is downloaded
                        int actionRequestCode = RequestCodeGenerator.next();
                        Playlist list = playlist;
                        String itemName = trackItem.title;
                        Intent playIntent = new Intent("com.cyvodor.wizkidnewsongs.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.cyvodor.wizkidnewsongs.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.cyvodor.wizkidnewsongs.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.cyvodor.wizkidnewsongs.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.cyvodor.wizkidnewsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio410729_PlaylistManager.getActionPrefix());
                        if (itemName != null && !itemName.isEmpty()) {
                            playIntent.putExtra("com.cyvodor.wizkidnewsongs.extra.TITLE", itemName);
                        }
                        // The play intent carries, as a PendingIntent, the manager's load intent
                        // for this playlist's file.
                        Intent loadIntent = Audio410729_PlaylistManager.createLoadIntent(this, "Audio410729_playlist.json");
                        playIntent.putExtra("com.cyvodor.wizkidnewsongs.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(),
                                        loadIntent, 0));
                        PendingIntent intentToPlay =
                                PendingIntent.getService(this, actionRequestCode,
                                        playIntent, 0);
                        // Download the file and play it in background
                        if (intentToPlay == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the DOWNLOAD action
                        // is sent with the autoplay intent as extras.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(trackItem.uri, false, true, intentToPlay);
                        } else {
                            final Intent intent = new Intent(
                                    "com.cyvodor.wizkidnewsongs.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cyvodor.wizkidnewsongs.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.cyvodor.wizkidnewsongs.extra.AUTOPLAY", true);
                            intent.putExtra("com.cyvodor.wizkidnewsongs.extra.AUTOPLAY_INTENT", intentToPlay);

                            startService(intent);
                        }
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case CONTEXT_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Same download path as above but without autoplay.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(trackItem.uri);
                        } else {
                            final Intent intent = new Intent(
                                    "com.cyvodor.wizkidnewsongs.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cyvodor.wizkidnewsongs.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.cyvodor.wizkidnewsongs.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            case CONTEXT_GROUP_PLAY:
            case CONTEXT_GROUP_PLAY_ALTERNATE:
                playTrackAt(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_GROUP_PAUSE:
                // Pause and stop act only when this row is the current track of the list the
                // service plays.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    final Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_GROUP_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    // For the current track the player seeks to 0 and the cached progress is
                    // zeroed; for other rows only the cached progress is zeroed, which needs the
                    // cache service. The rows are redrawn only if something was reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // The cached file is deleted through the bound service, or by a DELETE
                        // intent when it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            final Intent intent = new Intent(
                                    "com.cyvodor.wizkidnewsongs.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cyvodor.wizkidnewsongs.extra.FROM_URI", trackItem.uri);

                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon, or removed when sharing is off.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed; a deferred progress request is replayed now
        // that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes each time the menu opens.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleMenuItem = subMenu.findItem
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on
                        );
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        MenuItem menuRepeatItem = menu.findItem(R.id.repeat_mode);
        if (menuRepeatItem != null) {
            SubMenu subMenu = menuRepeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem repeatMenuItem = subMenu.findItem(id);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * Sets the mode on the local list and on the service's list, shuffling the local one and the
     * service one only when its order differs from the local list, then stores the mode and shows
     * the text if any. Choosing SEQUENTIAL changes only the mode field.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String text) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                // Shuffle if not already in the same order
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * SHUFFLE keeps the current icon in the active color; SEQUENTIAL sets the shuffle icon in the
     * inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int indicatorColor = 0;
            switch (shuffleMode) {
                case SHUFFLE:
                    indicatorColor = activeColor;
                    break;

                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = inactiveColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service, the local list and the stored preference all get the mode; a null text from the
     * menu shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon, the other modes the plain repeat icon; the active color
     * marks ONE_TRACK and ALL_TRACKS, the inactive color OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int indicatorColor = 0;
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorColor = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttributes.resolveColorAttr(this, R.attr.colorPrimary));
                    indicatorColor = activeColor;
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = inactiveColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        boolean processed = true;
        // Shuffle entries are handled and then still passed to the base class, since processed
        // stays false; repeat entries need a playlist and fall through to the base class without
        // one.
        if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            processed = false;

        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            processed = false;

        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                processed = false;
            }

        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                processed = false;
            }

        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                processed = false;
            }

        } else if (id == R.id.stop) {

            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.share) {
            // With a prepared service the text is listening_to plus the now playing name, then a
            // shareable uri; otherwise the playlist's current track is described. E.g. a no_track
            // name with a shareable uri gives only the uri.
            String message = "";
            if (audioService != null && audioService.isPrepared()) {
                String name = audioService.getNowPlayingText();
                if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, name);
                }
                AudioItem trackItem = audioService.getCurrentItem();
                if (trackItem != null && trackItem.hasShareableUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += trackItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem trackItem = playlist.getCurrentItem();
                message = buildTrackDescription(trackItem);
            }
            if (message.length() == 0) {
                String appName = AppInfo.getAppName(Audio410729.this, appLabelId);
                message = getString(R.string.listening_to, appName);
            }
            final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);

        } else if (id == R.id.goto_current_track) {

            Toast
                    .makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();

        } else if (id == R.id.refresh) {
            // The scroll position is saved before the expansion replaces the list and
            // refreshPlaylistAdapter() scrolls back.
            savePlaylistState();
            expandPlaylist();

            getEventPrefix();
            getActivityTitleForAnalytics();

        } else {
            processed = false;
        }
        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every show of a managed dialog; for the info dialog it fills each section and
        // hides its heading, line and text when the value is null or empty.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it applies after the text has been laid
                                // out.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // The fetch starts here, when the progress dialog is shown. A managed dialog is shown
            // again after recreation, so a pendingTrackItem restored in onCreate() restarts the
            // fetch, unless it is an asset and the playlist is not there yet.
            case TRACK_PROGRESS_DIALOG_ID:
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null && (playlist != null || !trackItem.isAsset())) {
                    // Live streams fetch stream metadata, unless this uri failed before; a null
                    // result records the uri in lastBadHtml before showing the dialog.
                    if (trackItem.type.isLiveStream()) {
                        // Live stream: fetch the stream metadata
                        if (isNewHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataFetchTask.FetchListener() {
                                @Override
                                public void onMetadataFetched(ShoutcastInfo info) {
                                    if (info == null) {
                                        lastBadHtml = trackItem.uri;
                                    }
                                    showTrackInfo(trackItem, info);
                                }
                            });
                            pendingTask = fetchTask;
                            fetchTask.execute(new String[]{trackItem.uri});

                        } else {
                            showTrackInfo(trackItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // Asset or downloadable file: read the track metadata
                        pendingTrackItem = trackItem;
                        InfoCallback listener = new InfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo metadata) {
                                pendingTask = null;
                                pendingTrackItem = null;
                                removeDialog(TRACK_PROGRESS_DIALOG_ID);
                                // Without metadata the dialog falls back to the item's own title,
                                // artist, album and year.
                                TrackInfo source = metadata != null ? metadata : new TrackInfo(trackItem.title, trackItem.artist, trackItem.album, trackItem.year);
                                trackInfoTitle = source.title;
                                trackInfoArtist = source.artist;
                                trackInfoAlbum = source.album;
                                trackInfoYear = source.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = trackItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_DIALOG_ID);
                            }
                        };
                        if (trackItem.isAsset()) {
                            AssetDescriptorTask assetTask = new AssetDescriptorTask(listener);
                            pendingTask = assetTask;
                            try {
                                String filepath = trackItem.uri;
                                // The condition above guarantees a playlist on this asset path; a
                                // non-empty folder is prefixed, e.g. folder "music" and uri
                                // "a.mp3" open "music/a.mp3".
                                String playlistFolder = playlist.folder;
                                if (!(playlistFolder == null || "".equals(playlistFolder))) {
                                    filepath = playlistFolder + "/" + filepath;
                                }
                                assetTask.execute(getAssets().openFd(filepath));
                            } catch (IOException e) {
                                // A missing asset ends the fetch; the dialog is closed and the uri
                                // shown as a toast.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(TRACK_PROGRESS_DIALOG_ID);
                                            showToast(trackItem.uri);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other tracks are read through a download task given the uri.
                            DownloadTask downloadTask = new DownloadTask(listener);
                            pendingTask = downloadTask;
                            downloadTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // No item to fetch, for example when the dialog is shown again without a saved
                    // item, or an asset whose folder is unknown while the playlist is still loading
                    // after recreation. The item is dropped and the dialog only closed;
                    // showToast("") shows nothing.
                    pendingTrackItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(TRACK_PROGRESS_DIALOG_ID);
                                showToast("");
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once per id; the view kept in trackInfoView is filled later in onPrepareDialog().
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater factory = LayoutInflater.from(Audio410729.this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(Audio410729.this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create());

            case TRACK_PROGRESS_DIALOG_ID:

                ProgressDialog dialog = new ProgressDialog(Audio410729.this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the running fetch and forgets the item, so
                        // recreation does not restart it.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);

                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                return (dialog);

            default:
                return (super.onCreateDialog(id));
        }
    }

    // PERMISSIONS

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {

        // The request codes are the context group ids passed by startSaveWithPermission(); an
        // empty result array means the request was cancelled, and any other code goes to the base
        // class.
        switch (requestCode) {
            case CONTEXT_GROUP_RINGTONE:
                // If request is cancelled, the results array is empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingSaveType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingSaveType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingSaveType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared in every case, granted or not.
        pendingRequestType = -1;
        pendingSaveType = -1;
    }

    // SERVICE CONNECTION

    private ServiceConnection serviceConnection = new ServiceConnection() {

        // After connecting: refresh the UI, blink if paused on this list, then either adopt the
        // service's non-empty copy of the same playlist or hand this list over, and finally run
        // any pending auto-play and update the indicators.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {

            // serviceReference.get() may yield null; every use of audioService below is checked.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist nowPlaying = audioService.getPlaylist();
                if (nowPlaying != null && nowPlaying.size() != 0) {
                    // Adopt the service's copy of the same playlist
                    if (playlist.isSamePlaylist(nowPlaying)) {
                        // From here the activity and the service share one Playlist object, so
                        // index and mode changes made on either side are seen by both.
                        playlist = nowPlaying;

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(nowPlaying);
                        }
                    }
                } else {
                    // Hand our playlist to the service
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlayFirst = false;
                } else if (pendingAutoPlayFirst) {
                    playTrackAt(0);
                    pendingAutoPlayFirst = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy().
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {

            // The binder is cast to ServiceBinder, whose reference gives the cache service; it is
            // then pointed at the file names below.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            cacheServiceBound = true;

            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.prefetch("Audio410729_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;

            cacheObserver = null;
        }
    };

    /**
     * Updates the seek bar and time once and reschedules itself after 1000 ms only while playback
     * continues, so the chain ends at pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    /**
     * Lazy lookup; the text is dropped when the layout has no time view.
     */
    private void setCurrentTimeText(String durationText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(durationText);
        }
    }

    private void setTotalTimeText(String durationText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(durationText);
        }
    }

    /**
     * statusText is recorded even without a view, so it is saved and restored with the instance.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // BROADCAST RECEIVERS

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service is playing this screen's list.
         */
        @Override
        public void onReceive(Context context, Intent eventData) {

            String action = eventData.getAction();

            if (!isPlayingCurrentPlaylist()) return;

            if ("com.cyvodor.wizkidnewsongs.broadcast.STATE_CHANGED".equals(action)) {

                String playbackState = eventData.getStringExtra("com.cyvodor.wizkidnewsongs.extra.STATE");
                eventData.getIntExtra("com.cyvodor.wizkidnewsongs.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                switch (state) {

                    // Preparing shows the new title, the pause button and a zeroed position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        // Paused shows the play button and starts blinking the time.
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Stopping clears a real title but leaves the no_track text in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so row state follows playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.cyvodor.wizkidnewsongs.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int seekPosition = eventData.getIntExtra("com.cyvodor.wizkidnewsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.cyvodor.wizkidnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = eventData.getStringExtra("com.cyvodor.wizkidnewsongs.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; while stopped with a real title shown, the title is
                // blanked instead, e.g. stopped after "Song A" gives an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);

            } else if ("com.cyvodor.wizkidnewsongs.broadcast.TRACK_CHANGED".equals(action)) {

                // Title and times are updated by the other broadcasts

            } else if ("com.cyvodor.wizkidnewsongs.broadcast.ERROR".equals(action)) {

                // Service errors replace the title line.
                String errorMessage = eventData.getStringExtra("com.cyvodor.wizkidnewsongs.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent eventData) {

            String action = eventData.getAction();

            if ("com.cyvodor.wizkidnewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to update
            } else if ("com.cyvodor.wizkidnewsongs.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to update
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts, replacing the shared playlist and resyncing
     * adapter and service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent eventData) {

            String action = eventData.getAction();

            if ("com.cyvodor.wizkidnewsongs.Audio410729.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the list is replaced: true when the service has no list or holds
                // the same playlist as the old one, so the new list is handed to it.
                final boolean needPlay = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist list = Audio410729_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    // The new list takes the stored repeat and shuffle modes, not the ones saved
                    // with it.
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    // A freshly loaded list is written back at once.
                    savePlaylist();

                    if (needPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }

            } else if ("com.cyvodor.wizkidnewsongs.Audio410729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved list triggers a full expansion instead.
                expandPlaylist();

            } else if ("com.cyvodor.wizkidnewsongs.Audio410729.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Like the loaded case, but without a save here, because expandPlaylist() asked
                // the manager to save after expanding, and the refresh spinner is removed.
                final boolean needPlay = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist list = Audio410729_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (needPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();

            } else if ("com.cyvodor.wizkidnewsongs.Audio410729.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update

            } else if ("com.cyvodor.wizkidnewsongs.Audio410729.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusString = eventData.getStringExtra("com.cyvodor.wizkidnewsongs.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only an expansion error hides the spinner; loading and saving errors change
                    // nothing on screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent eventData) {
        }
    }

    // Brings the cache entries of the playlist in line with the files and the playback state
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * The task reads the playlist, both services and the recycler view through this reference,
         * so it must be set before execute().
         */
        Audio410729 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Walks the playlist in the background: a pinned entry whose file cannot be kept is
            // unflagged, a DOWNLOADED one is flagged if its file exists and caching is on or reset
            // to NONE otherwise. With a service it also queues downloads, stops stale PLAYING or
            // STREAMING entries and marks the current track. Returns whether any entry changed.
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean checkCache = CachePolicy.isCacheEnabled();
                boolean automaticDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isNowPlayingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in for the current
                    // track so no row matches it.
                    AudioItem nowPlaying = isNowPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uriString = trackItem.uri;
                            boolean isNowPlayingFile = trackItem.isSameTrack(nowPlaying);

                            if (activity.audioCacheService.isInCache(uriString)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);
                                if (cacheItem.pinned) {
                                    // A file can be kept only when caching is enabled and the
                                    // entry names a non-empty file that exists on disk; e.g. a
                                    // deleted file makes a DOWNLOADED entry go to NONE.
                                    boolean canFileBeSaved = checkCache && (
                                            activity.audioCacheService != null &&
                                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                    new File(activity.audioCacheService.getFilePath(uriString)).exists());
                                    if (!canFileBeSaved) {
                                        activity.audioCacheService.setFlag(uriString, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canFileBeSaved = checkCache && (
                                            activity.audioCacheService != null &&
                                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                    new File(activity.audioCacheService.getFilePath(uriString)).exists());
                                    if (canFileBeSaved) {
                                        activity.audioCacheService.setFlag(uriString, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are downloaded only with automatic download on
                                // and only for downloadable, non-live tracks.
                                if (automaticDownload && cacheState == CacheItem.CacheState.QUEUED) {

                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(trackItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING entry that is not the current track
                                    // of this list is set to STOPPED.
                                    if (isNowPlayingList && isNowPlayingFile) {
                                        // Still the current track
                                    } else {
                                        activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Mark the current track with the playback state
                            if (isNowPlayingList && isNowPlayingFile) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int playlistSize = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < playlistSize; ++i) {
                        // The loop stops at the next row once the task is cancelled.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uriString = trackItem.uri;

                            if (activity.audioCacheService.isInCache(uriString)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);

                                if (cacheItem.pinned) {
                                    boolean canFileBeSaved = checkCache && (
                                            activity.audioCacheService != null &&
                                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                    new File(activity.audioCacheService.getFilePath(uriString)).exists());
                                    if (!canFileBeSaved) {
                                        activity.audioCacheService.setFlag(uriString, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canFileBeSaved = checkCache && (
                                            activity.audioCacheService != null &&
                                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                    new File(activity.audioCacheService.getFilePath(uriString)).exists());
                                    if (canFileBeSaved) {
                                        activity.audioCacheService.setFlag(uriString, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws the rows only when an entry changed and the task was
         * not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

    }

}
