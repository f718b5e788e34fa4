/*
 * Runs an audio list screen that shows a playlist in a RecyclerView above a playback bar and
 * drives three services: a bound AudioService for playback, a bound AudioCacheService for
 * downloads, and the playlist manager, which answers with local broadcasts. The playlist is either
 * built at once from resource arrays or loaded from a saved JSON file, or expanded, by the
 * manager. PlaylistManagerReceiver then replaces the activity's list and hands it to the player
 * when the player isn't busy with another list. User actions reach the player as intents, while
 * AudioServiceReceiver and a one-second progress tick keep the bar in step with it. onStart binds
 * and registers and onStop undoes each step, so the two must stay paired. Context-menu actions
 * carry the row index as item id, and track info uses two managed dialogs whose state survives
 * recreation through the bundle.
 */
package com.cyvodor.wizkidnewsongs;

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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the playback-bar buttons and for the adapter's row-click
 * and context-menu callbacks, which is why refreshList passes this to AudioListAdapter three
 * times.
 */
public class Audio410745 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {
    /**
     * The adapter is created lazily in refreshList. Many paths redraw rows by calling
     * notifyDataSetChanged on it after changing playlist or cache state, and CacheSyncTask reaches
     * it through its activity field.
     */
    protected RecyclerView recyclerView;
    /**
     * Serves both directions of the listIndex preference: savePlaybackState reads the first fully
     * visible row from it, and refreshList scrolls it back to that row.
     */
    protected LinearLayoutManager layoutManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Fetched again on every refreshPlaybackUi and nulled in onStop. progressRunnable and the
     * POSITION_CHANGED branch do nothing while it is null.
     */
    private SeekBar seekBar;
    /**
     * Both time labels are looked up lazily by their setters and then kept. timeCurrentView also
     * gates the blink, which does nothing until the view has been found.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Nulled in onStop and after playTrackAt starts a track. A null view makes refreshPlaybackUi
     * replace the title with the service's now-playing text once the track is prepared.
     */
    private TextView trackTitleView;
    /**
     * Play and pause share one slot in the bar, and updatePlayPauseButtons keeps exactly one of
     * the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int normalIconColor;
    /**
     * True when the track list is built by the playlist manager rather than from the fixed
     * resource arrays. It decides whether onStop saves the list and whether onRestart reloads or
     * re-expands it, and it is kept in the state bundle.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate and after each use. While true, a connecting service or a refreshed list
     * starts track 0, but only when no auto-play index is waiting, because that index is checked
     * first.
     */
    private boolean refreshPending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is saved in
     * the bundle, so a recreated screen keeps the same menu even before the playlist is known
     * again.
     */
    private boolean needRefreshAction;
    /**
     * True while the info sheet (dialog 2) should be on screen. It is saved, and a restored true
     * makes onCreate load the saved playlist with max age 0.
     */
    boolean trackInfoShown;
    /**
     * The item whose info is being fetched. The context menu sets it before showDialog(3),
     * onPrepareDialog(3) reads it to choose the fetch, and it is saved as GettingTrackInfo while
     * it is non-null.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, whichever of the three task types it is. It is kept so that the
     * spinner's cancel listener and onDestroy can cancel it.
     */
    PlaylistLoaderTask pendingTask;
    /**
     * The last stream address recorded here. isNewHtml treats an equal address as already seen.
     * Because the field is volatile, a write from any thread is visible to the UI thread that
     * reads it.
     */
    volatile String metadataUrl;
    /**
     * Vertical scroll of the info sheet. It is saved with the state and reapplied by a posted
     * scrollTo once the description has been laid out, and a new track resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Backing values for the info sheet. The fetch callbacks fill them and onPrepareDialog(2)
     * reads them: infoGenre fills the year row and infoComment the stream-status row. All six are
     * saved in the bundle.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * Inflated only when dialog 2 is created, so it is null before the first info sheet.
     * onPrepareDialog and onSaveInstanceState check it before use.
     */
    private View trackInfoView;
    /**
     * Also remembers a spinner request made before the refresh item existed. onCreateOptionsMenu
     * starts the spinner at that point, and updateRefreshMenu clears the flag once the spinner is
     * applied.
     */
    private boolean refreshAnimating;
    /**
     * Null whenever the menu has not been built or the list is not expandable. A null item makes
     * updateRefreshMenu and stopRefreshAnimation skip the action view.
     */
    private MenuItem refreshMenuItem;
    private boolean retainingInstance;
    /**
     * Display rotation, read at the end of onCreate. It stays -1 until then, or when no display is
     * available.
     */
    private int lastRotation;
    /**
     * The list this screen shows. After onServiceConnected it can be the very object the service
     * holds, so index changes made through it are then seen by the player as well. CacheSyncTask
     * reads it from a background thread.
     */
    private Playlist playlist;
    /**
     * The last toolbar swatch that was not -1. It only colors the background of the playback bar.
     */
    private int toolbarSwatchColor;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set and cleared by the cache connection callbacks and by onStop. onStart binds again only
     * while it is false.
     */
    private boolean cacheServiceBound;
    /**
     * Null until the cache connection arrives. Until then, cache actions fall back to intents that
     * start AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Resolved once through AppInfo.getId and only read afterwards, to name the app in share texts
     * that would otherwise be empty.
     */
    int appLabelId;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * All three receivers are registered on it, so they only hear broadcasts sent within this
     * app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The text last put in the title bar, saved in the bundle. Several paths compare it with the
     * no-track string before deciding whether a new text may replace it.
     */
    private String statusText;
    /**
     * Null until bound and again after onDestroy. Almost every player action checks it and does
     * nothing while it is null.
     */
    private AudioService audioService;
    /**
     * serviceBound is true only between a connection and a disconnect or onStop. serviceBinding
     * stays true from bindService until onStop, which clears both together.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioServiceReceiver audioServiceReceiver;
    private int activeIconColor;
    /**
     * All five start true in the constructor. They hide the matching context-menu entries and the
     * share action, and the selection handlers check them again.
     */
    private boolean showRingtoneOption;
    private boolean showNotificationOption;
    private boolean showAlarmOption;
    private boolean showShareOption;
    private boolean showShareAction;
    private static boolean enabled;
    static {
        Audio410745.enabled = true;
    }
    /**
     * One helper for every instance. isParentReachable asks it, with the "material" argument,
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper activityHelper;
    static {
        Audio410745.activityHelper = new AndromoActivity.NavigationHelper();
    }
    /**
     * Phase of the blink. The next tick shows the time label when this is true and hides it when
     * it is false, then flips the value.
     */
    private boolean blinkVisible;
    /**
     * Created with no Looper argument, so it is bound to the thread that constructs the activity,
     * which is the main thread. Everything posted to it runs on the UI thread.
     */
    private final Handler handler;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1. It is used once, by
     * onServiceConnected or by refreshList, whichever first sees both a playlist and a service.
     */
    private int autoPlayTrackIndex;
    private CacheApi cacheListener;
    /**
     * Together these carry one sound-setting request across the confirm dialog, the system
     * settings screen and the permission result. -1 in both means nothing is pending, and the type
     * is 1 ringtone, 2 notification or 3 alarm.
     */
    private int pendingRequestType;
    private int pendingRequestTrack;
    /**
     * Re-read from preferences on every onStart.
     */
    private PlayerType streamType;
    /**
     * Created on first use by showToast and then reused, so quick taps replace the text of one
     * toast instead of queuing several.
     */
    private Toast toast;
    
    /**
     * -1 marks unset values: app label id, pending permission request and track, rotation,
     * auto-play track.
     */
    public Audio410745() {
        super();
        this.appLabelId = -1;
        this.pendingRequestType = -1;
        this.pendingRequestTrack = -1;
        this.streamType = PlayerType.STREAM;
        this.toast = null;
        // Both icon colors start from the same fallback. applyThemeColors, called at the end of
        // onCreate, replaces them with colors from the toolbar theme.
        this.normalIconColor = -536870913;
        this.activeIconColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.showRingtoneOption = true;
        this.showNotificationOption = true;
        this.showAlarmOption = true;
        this.showShareOption = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrackIndex = -1;
    }
    
    /**
     * Analytics label for this screen, taken from the same string resource as the toolbar title
     * that onCreate sets.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio410745_activity_title);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return Audio410745.activityHelper.isParentReachable(this, "material");
    }
    
    /**
     * Class names of the screens that may act as this one's parent, read from the
     * activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    /**
     * A swatch of -1 means none was found. Only the icon colors are then applied and the control
     * bar keeps its background.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int iconColor) {
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        // Icon colors are applied whether or not a swatch arrived. An iconColor of -1 makes
        // applyThemeColors fall back to the toolbar theme.
        this.applyThemeColors(iconColor);
    }
    
    /**
     * Supplies audio_main, in which onCreate looks up the music_controls stub, the buttons and the
     * recycler view.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Must be ready before onStart, which registers the three receivers on it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio410745_activity_title);
        // The playback bar comes from a stub that is inflated here, once, with the music_controls
        // layout.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps the id from its own root instead of taking the stub's.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each control is looked up only when it is not cached yet, and every control found is
        // wired to onClick. A control missing from the layout is simply skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton rewindButton = (ImageButton)this.findViewById(R.id.prev);
        if (rewindButton != null) {
            rewindButton.setOnClickListener(this);
        }
        final ImageButton fastForwardButton = (ImageButton)this.findViewById(R.id.next);
        if (fastForwardButton != null) {
            fastForwardButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // R.id.recycler must exist, because it is used without a check. Fixed size tells the
        // RecyclerView that adapter changes never alter its own size.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Set only once. It is later passed to AppInfo.getAppName for the fallback share text.
        if (this.appLabelId == -1) {
            this.appLabelId = AppInfo.getId(this);
        }
        // The local copy is also true when a track-info fetch was in progress at save time. Either
        // way the cached playlist is then loaded with max age 0.
        boolean trackInfoShown;
        // The restore mirrors onSaveInstanceState key by key. Each key is read with its getter's
        // default, so a missing key yields null, false or 0.
        if (bundle != null) {
            trackInfoShown = bundle.getBoolean("ShowingTrackInfo");
            this.trackInfoShown = trackInfoShown;
            // These keys must match onSaveInstanceState exactly, including "LastBad7Html" as
            // written.
            this.metadataUrl = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoShown = true;
            }
            this.infoTitle = bundle.getString("TrackInfoTitle");
            this.infoAlbum = bundle.getString("TrackInfoAlbum");
            this.infoArtist = bundle.getString("TrackInfoArtist");
            this.infoGenre = bundle.getString("TrackInfoGenre");
            this.infoComment = bundle.getString("TrackInfoShoutcast");
            this.infoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // Restoring the title also refills statusText, so later comparisons against the
            // no-track string use the saved value.
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // A spinner that was running at save time is requested again; onCreateOptionsMenu
            // applies it once the refresh item exists.
            this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoShown = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // An auto-play index from the intent is used once, after the service connects or the
            // list is refreshed.
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // A new screen starts with no refresh autoplay queued.
        this.refreshPending = false;
        // When no playlist is held by the manager yet, there are two paths. An expandable list is
        // loaded from its saved file, or expanded when loading fails, and arrives later by
        // broadcast. A fixed list is built now from the resource arrays.
        if (!Audio410745_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio410745_track_types, R.array.Audio410745_track_files);
            if (this.playlistExpandable) {
                // Keeps the refresh item in the menu that onCreateOptionsMenu builds later.
                this.needRefreshAction = true;
                // a cached playlist may be up to a day old unless track info is being shown
                this.loadPlaylistWithMaxAge(!this.trackInfoShown && !trackInfoShown ? 86400000L : 0L);
            }
            else {
                // The fixed list is built directly from the four resource arrays, with the same
                // path and id (this class's name) that expandPlaylist uses.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio410745/playlist_849189_702461_410745";
                final Playlist.PlaylistExpander trackBuilder = builder.loadFromResources(this, R.array.Audio410745_track_files, R.array.Audio410745_track_titles, R.array.Audio410745_track_descriptions, R.array.Audio410745_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The modes come from the stored preferences through getShuffleMode and
                // getRepeatMode, so the list starts with the user's last choice.
                trackBuilder.shuffleMode = this.getShuffleMode();
                trackBuilder.repeatMode = this.getRepeatMode();
                trackBuilder.id = this.getClass().getName();
                this.playlist = trackBuilder.build();
                // Installs the adapter and restores the saved scroll. With no service bound yet,
                // autoplay waits for onServiceConnected.
                this.refreshList();
            }
        }
        else {
            // The manager already holds a playlist, for example across recreation, and it is shown
            // until the manager's broadcast brings the new one. The refresh flags are recomputed
            // only on a fresh start. A restored bundle keeps the values saved with it.
            this.playlist = Audio410745_PlaylistManager.getCurrentPlaylist();
            this.refreshList();
            if (bundle == null) {
                final boolean expandable = Playlist.isExpandable(this, R.array.Audio410745_track_types, R.array.Audio410745_track_files);
                this.playlistExpandable = expandable;
                this.needRefreshAction = expandable;
            }
            // An expand already running still shows the refresh animation after recreation.
            if (Audio410745_PlaylistManager.isExpanding(this)) {
                this.updateRefreshMenu();
            }
        }
        // The hardware volume keys control playback volume while this screen is up.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad is loaded into its layout slot here, and again in onDelayedAdLoad.
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The rotation is recorded at creation time.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 means no swatch yet, so colors come from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        this.applyThemeColors(-1);
    }
    
    /**
     * Builds the options menu from audio_list_options_menu, then removes or promotes items
     * according to the current flags before handing the menu to the base class's three-argument
     * variant.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item is always shown in the toolbar with the black share
        // icon; with sharing off it is removed.
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. For other playlists it is removed
        // and the field nulled, so the animation calls do nothing.
        if (this.needRefreshAction) {
            // The item is kept so that the refresh spinner can be attached to it later, by
            // updateRefreshMenu, and removed by stopRefreshAnimation.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.updateRefreshMenu();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    /**
     * Items this method does not handle, and repeat items with no playlist, pass on to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled = true;
        switch (itemId) {
            default: {
                handled = false;
                break;
            }
            // Stop is delivered as a startService intent carrying the service's own stop action.
            // With no service bound, the item is handled but nothing happens.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            // The scroll row and player state are stored first, so refreshList can return to the
            // same row after the expanded list arrives.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                this.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Share text comes from the service when it has a prepared track: now-playing text,
            // then a web URI. Otherwise it comes from the activity playlist's current item. If
            // both are empty, the app name is shared instead.
            case R.id.share: {
                String listeningTo = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    // The placeholder no-track text is never shared as if it were a song.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        listeningTo = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        String prefix;
                        // A space joins the text and the URI only when there is text. For example,
                        // text X and a URI give "X uri", while no text gives the URI alone.
                        if ((prefix = listeningTo).length() > 0) {
                            prefix = listeningTo + " ";
                        }
                        listeningTo = prefix + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningTo = this.describeItem(this.playlist.getCurrentItem());
                }
                String shareText;
                // An empty result falls back to the listening_to string filled with the app name
                // from appLabelId, so something is always shared.
                if (listeningTo.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appLabelId));
                }
                else {
                    shareText = listeningTo;
                }
                // A plain-text ACTION_SEND with no chooser wrapper, which lets the system offer
                // the apps that accept shared text.
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state go to preferences on every pause, so refreshList can
        // restore the scroll even after the process ends.
        this.savePlaybackState();
        this.retainingInstance = false;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Saves everything needed to rebuild the info dialog, the refresh state and the status text.
     * Keys must match those read in onCreate. The scroll offset is refreshed only while the info
     * sheet is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only an in-flight fetch is saved. onCreate treats a restored item as track info being
        // shown, which forces the playlist load with max age 0.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.metadataUrl);
        bundle.putBoolean("ShowingTrackInfo", this.trackInfoShown);
        if (this.trackInfoShown && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.infoTitle);
        bundle.putString("TrackInfoAlbum", this.infoAlbum);
        bundle.putString("TrackInfoArtist", this.infoArtist);
        bundle.putString("TrackInfoGenre", this.infoGenre);
        bundle.putString("TrackInfoShoutcast", this.infoComment);
        bundle.putString("TrackInfoDescription", this.infoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Binds to the player once and registers three local receivers. Each receiver is created only
     * when its field is null. onStop unregisters it and sets it back to null, so every start
     * registers exactly one.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read fresh on each start, but the bind intent below still names type
        // 0.
        this.streamType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bind while the first is in flight.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START action and the player type travel with the bind intent, and
            // BIND_AUTO_CREATE creates the service if it is not running. serviceConnection
            // finishes the setup when it connects.
            final Intent intent = new Intent("com.cyvodor.wizkidnewsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cyvodor.wizkidnewsongs.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection sets the shared and the per-screen cache files as soon as it
        // connects.
        if (!this.cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // AudioServiceReceiver handles these five player actions; TRACK_CHANGED is matched but
            // has no effect there.
            final IntentFilter intentFilter = new IntentFilter("com.cyvodor.wizkidnewsongs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cyvodor.wizkidnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cyvodor.wizkidnewsongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cyvodor.wizkidnewsongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cyvodor.wizkidnewsongs.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            // Results from SetRingtoneService arrive on these two actions.
            final IntentFilter ringtoneFilter = new IntentFilter("com.cyvodor.wizkidnewsongs.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.cyvodor.wizkidnewsongs.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            // Manager results are loaded, not loaded, saved, expanded and error. The receiver acts
            // on all of them except PLAYLIST_SAVED.
            final IntentFilter playlistFilter = new IntentFilter("com.cyvodor.wizkidnewsongs.Audio410745.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.cyvodor.wizkidnewsongs.Audio410745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.cyvodor.wizkidnewsongs.Audio410745.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.cyvodor.wizkidnewsongs.Audio410745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.cyvodor.wizkidnewsongs.Audio410745.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // The playback bar is redrawn now, since state may have changed while stopped. It is
        // redrawn again once the service connects.
        this.refreshPlaybackUi();
    }
    
    /**
     * Reverse of onStart. The playlist is saved unless the manager is busy. The cache task is
     * cancelled and the service unbound. The three receivers are unregistered and their fields
     * nulled. The cached title and seek bar views are dropped so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is not saved while the manager is busy, so a load or expand in progress is
        // not overwritten.
        if (this.playlistExpandable && !Audio410745_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // cancel(true) makes the task's loop stop at its next isCancelled check, and AsyncTask
        // then calls the empty onCancelled instead of onPostExecute.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding also covers a bind that is still in flight, since bindService was already
        // called for it.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        // The spinner is removed on leaving the screen. onRestart starts it again through
        // expandPlaylist if the manager had expanded the list.
        this.stopRefreshAnimation();
    }
    
    @Override
    protected void onDestroy() {
        // The fetch started from dialog 3 is cancelled and its item dropped before the activity
        // goes away.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrackItem = null;
        // The binding itself was released in onStop, so this only drops the reference.
        this.audioService = null;
        super.onDestroy();
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Reloads the content ad into the same slot after the base class has done its delayed ad work.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Play starts the service at the playlist's current index, or at 0 when there is no playlist.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service receives this screen's playlist before the play intent, so
                    // TRACK_INDEX is an index into this list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int c = 0;
                    if (this.playlist != null) {
                        c = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.cyvodor.wizkidnewsongs.extra.TRACK_INDEX", c);
                    // Play always names player type 0, the same as the bind in onStart.
                    intent.putExtra("com.cyvodor.wizkidnewsongs.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    this.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service is not playing this playlist, previous and next only move the
                // selection in the activity's list and redraw it.
                if (!this.isPlayingCurrentPlaylist()) {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    // When the service is playing this list, previous and next go to it as its own
                    // previous and next actions instead of moving the local selection.
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.next) {
                if (!this.isPlayingCurrentPlaylist()) {
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode;
                String s;
                // Any mode other than SEQUENTIAL counts as on, so a tap always leads back to
                // SEQUENTIAL from it, and the toast text names the new state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    s = this.getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    s = this.getString(R.string.audio_shuffle_is_off);
                }
                this.setPlaylistMode(shuffleMode, s);
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Negative positions, such as -1 from a row that is no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        // playTrackAt marks the row current and starts it if a service is bound.
        this.playTrackAt(position);
        this.getEventName();
        this.getActivityTitleForAnalytics();
    }
    
    /**
     * Adds the per-track actions, using the track index as item id. Track info appears only when
     * the item exists. Ringtone also needs phone hardware.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
        // An out-of-range position builds no menu at all, so no action can carry a bad index.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Action codes are 6 info, 1 ringtone, 2 notification, 3 alarm and 4 share, the
                // values onContextItemSelected switches on.
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneOption && this.hasTelephony()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationOption) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmOption) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareOption) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * The item id carries the playlist index of the track and the group id selects the action.
     * Groups 1 to 4 and 6 are the ones added in onCreateContextMenu.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // An id of -1 carries no track index, so it is left to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // Besides the menu's own groups, codes 11 to 19 for play, pause, stop, rewind, download
        // and cache actions are also understood here. Each one treats the item id as the row
        // index.
        switch (menuItem.getGroupId()) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            case 1: {
                // The option flag is checked again here because the item may be dispatched even
                // when the option is hidden. The same applies to groups 2, 3 and 4.
                if (this.showRingtoneOption) {
                    // From API 23 the WRITE_SETTINGS grant is obtained first; only after that does
                    // setAudioTypeWithPermission check storage permission. A later return from the
                    // settings screen resumes at that second step.
                    if (this.canWriteSettings()) {
                        this.setAudioTypeWithPermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.showNotificationOption) {
                    if (this.canWriteSettings()) {
                        this.setAudioTypeWithPermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.showAlarmOption) {
                    if (this.canWriteSettings()) {
                        this.setAudioTypeWithPermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                if (this.showShareOption) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // This is the same describeItem text as the options-menu share, with
                            // the app-name fallback when it comes back empty.
                            String listeningTo = this.describeItem(item);
                            if (listeningTo.length() == 0) {
                                listeningTo = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appLabelId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", listeningTo);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        break;
                    }
                    break;
                }
                break;
            }
            // Both codes play the chosen row, the same path as a plain tap on the row.
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                this.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                if (this.audioService != null && this.playlist != null) {
                    final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Pause, and stop in case 17, apply only when the service is playing this playlist
                    // and the chosen row is its current track. Other rows are ignored.
                    if (samePlaylist && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null) {
                    final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (samePlaylist && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                }
                break;
            }
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int reset = 0;
                    // The saved position is reset to 0 for the chosen track. If it is also the
                    // playing track, playback seeks to 0 as well. The list is redrawn only when
                    // something was reset.
                    if (samePlaylist && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        reset = 1;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        reset = 1;
                    }
                    if (reset != 0) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }
                    break;
                }
                break;
            }
            // Download-and-play: the cache service receives the file URI together with
            // autoplayIntent, a PendingIntent that asks AudioService to play this row.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    // Download-and-play is skipped for live streams and for items that can't be
                    // cached.
                    if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                        break;
                    }
                    // Two separate request codes are used. PendingIntents that share a code and an
                    // equal intent are merged by the system, so the playback and playlist-load
                    // intents must not collide.
                    final int requestCode = RequestCodeGenerator.next();
                    final Playlist playlist = this.playlist;
                    final String title = item.title;
                    final Intent playIntent = new Intent("com.cyvodor.wizkidnewsongs.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.cyvodor.wizkidnewsongs.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.cyvodor.wizkidnewsongs.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        // The playlist id and the manager prefix go with the index, so the intent
                        // names the list as well as the row.
                        playIntent.putExtra("com.cyvodor.wizkidnewsongs.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.cyvodor.wizkidnewsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio410745_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.cyvodor.wizkidnewsongs.extra.TITLE", title);
                    }
                    // The service gets a way to reload this playlist from its JSON file, in case
                    // it must start playback after this activity is gone.
                    final Intent loadIntent = Audio410745_PlaylistManager.createLoadIntent(this, "Audio410745_playlist.json");
                    // Flags 0 means that a matching PendingIntent that already exists is returned
                    // as is, with its extras unchanged.
                    playIntent.putExtra("com.cyvodor.wizkidnewsongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                    final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoplayIntent != null) {
                        // When the cache service is bound, it is called directly. Otherwise the
                        // same request is sent as a DOWNLOAD intent that starts the service.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(item.uri, false, true, autoplayIntent);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.cyvodor.wizkidnewsongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.cyvodor.wizkidnewsongs.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.cyvodor.wizkidnewsongs.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.cyvodor.wizkidnewsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                            this.startService(downloadIntent);
                        }
                        this.getEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                break;
            }
            // Deletion goes straight to the bound cache service; otherwise a DELETE intent
            // carrying the item's URI starts the service.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item.uri);
                            break;
                        }
                        final Intent deleteIntent = new Intent("com.cyvodor.wizkidnewsongs.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.cyvodor.wizkidnewsongs.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                        break;
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service, and without it this choice does
                // nothing.
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                        break;
                    }
                    break;
                }
                break;
            }
            // Download only. It makes the same checks as download-and-play, but autoplay is false
            // and no PendingIntent is attached.
            case 12: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                    break;
                }
                if (this.audioCacheService != null) {
                    this.audioCacheService.downloadFile(item.uri);
                    break;
                }
                final Intent downloadIntent = new Intent("com.cyvodor.wizkidnewsongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.cyvodor.wizkidnewsongs.extra.FROM_URI", item.uri);
                downloadIntent.putExtra("com.cyvodor.wizkidnewsongs.extra.AUTOPLAY", false);
                this.startService(downloadIntent);
                break;
            }
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // A live stream and a file both go through progress dialog 3.
                        // onPrepareDialog then starts the matching fetch for pendingTrackItem.
                        item.type.isLiveStream();
                        this.pendingTrackItem = item;
                        this.showDialog(3);
                    }
                }
                break;
            }
        }
        // Every handled group returns true, even when its action was skipped, so the selection
        // counts as consumed.
        return true;
    }
    
    /**
     * Dialog 3 is the progress spinner shown while track info is fetched. Dialog 2 is the info
     * sheet. Both are managed dialogs, so removeDialog(3) is needed to rebuild the spinner for the
     * next track.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 3: {
                // An indeterminate spinner showing the getting-track-info message. Its cancel
                // listener is the only place where the user can abort a fetch.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the spinner also drops the task and the pending item. A later
                        // recreation then won't reopen it from the saved "GettingTrackInfo".
                        if (Audio410745.this.pendingTask != null) {
                            Audio410745.this.pendingTask.cancel(true);
                            Audio410745.this.pendingTask = null;
                            Audio410745.this.pendingTrackItem = null;
                            Audio410745.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: {
                // Stored so that onPrepareDialog can fill it and onSaveInstanceState can read its
                // scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both just clear the flag. The dialog stays managed and is reused
                // by the next showDialog(2) until removeDialog(2).
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        // Closing the info sheet clears the flag so it is not reshown after a
                        // configuration change.
                        Audio410745.this.trackInfoShown = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio410745.this.trackInfoShown = false;
                    }
                }).create();
            }
        }
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fills the info dialog from the trackInfo* fields. Each section's heading, rule and
            // text are shown only when its value is non-empty and hidden (GONE) otherwise.
            // Because the fields are saved in the state bundle, the dialog can be rebuilt after
            // recreation.
            if (this.trackInfoShown && this.trackInfoView != null) {
                // An empty or missing title shows the no-title string, so the sheet never has a
                // blank heading.
                final TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String infoTitle;
                    if (this.infoTitle != null && this.infoTitle.length() > 0) {
                        infoTitle = this.infoTitle;
                    }
                    else {
                        infoTitle = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(infoTitle);
                }
                // Each optional row has a heading, a rule and a text view, toggled together so
                // that a heading never stands without its value.
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.infoArtist != null && this.infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.infoGenre != null && this.infoGenre.length() > 0) {
                    if (yearHeading != null) {
                        // This screen shows the genre where the others show the year.
                        ((TextView)yearHeading).setText(R.string.track_info_genre);
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.infoGenre);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.infoComment != null && this.infoComment.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.infoComment);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.infoDescription != null && this.infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scrolling is posted because the text has not been laid out yet. An
                        // immediate scrollTo would clamp to the old content height. The saved
                        // offset is restored only when a description is present.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio410745.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 begins the track-info fetch for pendingTrackItem. The task is kept in
            // pendingTask so the cancel listener and onDestroy can cancel it. With no pending
            // item, for example after a cancel, the dialog is removed on the next loop pass.
            final AudioItem pendingTrackItem = this.pendingTrackItem;
            if (pendingTrackItem != null) {
                if (pendingTrackItem.type.isLiveStream()) {
                    // Live streams fetch stream metadata only when isNewHtml returns true for the
                    // item's URI. Otherwise the info dialog opens straight away with empty
                    // metadata.
                    if (this.isNewHtml(pendingTrackItem.uri)) {
                        this.pendingTrackItem = pendingTrackItem;
                        // The listener shows the item's stream status; the address of a page that
                        // could not be read is kept in metadataUrl.
                        final MetadataFetchTask.FetchListener listener = new ItemMetadataListener(this, pendingTrackItem);
                        // The task gets the stream URI as its only argument and reports to the
                        // listener above.
                        final MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        this.pendingTask = metadataTask;
                        metadataTask.execute(new String[] { pendingTrackItem.uri });
                    }
                    else if (this.handler != null) {
                        // No fetch: the title and description alone
                        this.pendingTrackItem = null;
                        // Posting runs the dialog swap after this onPrepareDialog call returns,
                        // rather than removing dialog 3 while it is still being prepared.
                        this.handler.post(new ItemLoadRunnable(this, pendingTrackItem));
                    }
                }
                else {
                    this.pendingTrackItem = pendingTrackItem;
                    // The tags read (artist, album, genre) go to the info dialog, with the item's
                    // title and description; tags that could not be read (null) leave them blank.
                    final InfoCallback tagListener = new ItemInfoCallback(this, pendingTrackItem);
                    // Bundled assets are read through an AssetFileDescriptor, and any other item
                    // is treated as remote, with its URI handed to DownloadTask.
                    if (pendingTrackItem.isAsset()) {
                        final AssetDescriptorTask assetTask = new AssetDescriptorTask(tagListener);
                        Audio410745.this.pendingTask = assetTask;
                        try {
                            final String uri = pendingTrackItem.uri;
                            final String audioFolder = Audio410745.this.playlist != null ? Audio410745.this.playlist.folder : null;
                            // Asset paths are relative to the playlist's audio folder when one is
                            // set. For example, folder "tracks" and uri "x.mp3" give
                            // "tracks/x.mp3". A null or empty folder leaves the uri unchanged.
                            String s = uri;
                            if (audioFolder != null) {
                                s = uri;
                                if (!"".equals(audioFolder)) {
                                    s = audioFolder + "/" + uri;
                                }
                            }
                            // openFd throws IOException when the asset is missing or stored
                            // compressed, and the catch below handles both cases the same way.
                            assetTask.execute(new AssetFileDescriptor[] { Audio410745.this.getAssets().openFd(s) });
                        }
                        catch (IOException ex) {
                            // If the asset can't be opened, the progress dialog closes and a toast
                            // says so.
                            ex.printStackTrace();
                            // Both fields are cleared, so neither the cancel listener nor the
                            // saved state sees a fetch any more.
                            Audio410745.this.pendingTask = null;
                            Audio410745.this.pendingTrackItem = null;
                            if (Audio410745.this.handler != null) {
                                Audio410745.this.handler.post(new ErrorToastRunnable(Audio410745.this));
                            }
                        }
                    }
                    else {
                        // The remote URI is the task's only argument, and the shared tag callback
                        // receives whatever it reads.
                        final DownloadTask downloadTask = new DownloadTask(tagListener);
                        Audio410745.this.pendingTask = downloadTask;
                        downloadTask.execute(new String[] { pendingTrackItem.uri });
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio410745.this.removeDialog(3);
                    }
                });
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Marks the submenu entry that matches the stored shuffle mode as checked each time the
        // menu is shown.
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // OFF's id is the starting value, used for any mode the switch does not list.
                int n = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        n = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(n);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Request codes 1, 2 and 3 are the menu sound types. An empty
     * result array, which happens when the request is interrupted, counts as denied. The pending
     * request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingRequestTrack was stored by setAudioTypeWithPermission before the
                    // request was sent.
                    this.setItemAsSound(this.pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Code 3, alarm, maps to sound type 4, as in setAudioTypeWithPermission.
                    this.setItemAsSound(this.pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Codes other than 1 to 3 do not belong to this screen and go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestType = -1;
        this.pendingRequestTrack = -1;
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Return from the write-settings screen, code 50 as started in
        // requestWriteSettingsPermission. If the grant is now present, the stored request
        // continues into the storage-permission step. If not, the pending request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both values must still be set. A dialog answered or cancelled in between would
                // have reset them to -1.
                if (this.pendingRequestType != -1 && this.pendingRequestTrack != -1) {
                    this.setAudioTypeWithPermission(this.pendingRequestType, this.pendingRequestTrack);
                }
            }
            else {
                this.pendingRequestType = -1;
                this.pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    /**
     * After a restart, an expandable list is refreshed when the manager had expanded it. When the
     * manager had saved it, it is reloaded if at most 86400000 ms (24 h) old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio410745_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(86400000L);
            }
        }
    }
    
    /**
     * Marks the track current in the activity's playlist, then starts the service on it at
     * position 0 with continuous play off. Nothing is started when the adapter has no item at that
     * index or no service is bound.
     */
    private void playTrackAt(final int currentPosition) {
        if (this.playlist != null) {
            // The current index is set even when nothing is started below, so the choice is still
            // kept in the activity's list.
            this.playlist.setCurrentIndex(currentPosition);
        }
        AudioItem item = null;
        // Existence is checked through the adapter, which holds the list it was last given in
        // refreshList or by setPlaylist.
        final AudioListAdapter audioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
        if (audioListAdapter != null) {
            item = (AudioItem)audioListAdapter.getItem(currentPosition);
        }
        // Both an item and a bound service are needed; otherwise only the index change above
        // remains.
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.cyvodor.wizkidnewsongs.extra.TRACK_INDEX", currentPosition);
            this.startService(intent);
            this.trackTitleView = null;
            // While the service is not yet bound, binding is started with the same play intent.
            // The UI then updates when it connects.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                // Already bound: the bar is redrawn now instead of waiting for a connection
                // callback.
                this.refreshPlaybackUi();
            }
        }
    }
    
    /**
     * Storage-permission step for setting a track as a sound. The type and track are stored first
     * because the permission result arrives later in onRequestPermissionsResult, which reads
     * pendingRequestTrack. The type doubles as the permission request code: 1 ringtone, 2
     * notification, 3 alarm.
     */
    private void setAudioTypeWithPermission(final int pendingRequestType, final int pendingRequestTrack) {
        this.pendingRequestType = pendingRequestType;
        this.pendingRequestTrack = pendingRequestTrack;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog appears only when the system asks for a rationale, typically
            // after an earlier denial. Otherwise the request goes out straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            default: {
                                Audio410745.this.pendingRequestType = -1;
                                Audio410745.this.pendingRequestTrack = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is read from the field, not the parameter. A
                                // cancel or negative answer in the meantime would already have
                                // reset it to -1.
                                ActivityCompat.requestPermissions(Audio410745.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio410745.this.pendingRequestType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio410745.this.pendingRequestType = -1;
                                Audio410745.this.pendingRequestTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio410745.this.pendingRequestType = -1;
                        Audio410745.this.pendingRequestTrack = -1;
                    }
                });
            }
            else {
                // The menu type itself is the request code, so onRequestPermissionsResult can map
                // it back to the sound type.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestType);
            }
        }
        else {
            // Menu type 3 becomes sound type 4. getSoundTypeName accepts only 1, 2 and 4 and
            // throws on anything else, so this mapping has to stay in step with it and with
            // onRequestPermissionsResult.
            switch (pendingRequestType) {
                case 1: {
                    this.setItemAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setItemAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setItemAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // The pending request is cleared once it is handled directly, so a late result or
            // settings return cannot apply it twice.
            this.pendingRequestType = -1;
            this.pendingRequestTrack = -1;
        }
    }
    
    /**
     * First step for ringtone, notification and alarm on systems that need the WRITE_SETTINGS
     * grant. The positive button opens the system screen for this package with request code 50,
     * and onActivityResult picks it up from there. Negative, cancel or any other button clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int pendingRequestType, final int pendingRequestTrack) {
        this.pendingRequestType = pendingRequestType;
        this.pendingRequestTrack = pendingRequestTrack;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    default: {
                        Audio410745.this.pendingRequestType = -1;
                        Audio410745.this.pendingRequestTrack = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the WRITE_SETTINGS screen for this app directly.
                        intent.setData(Uri.parse("package:com.cyvodor.wizkidnewsongs"));
                        // Code 50 is the value onActivityResult checks for.
                        Audio410745.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio410745.this.pendingRequestType = -1;
                        Audio410745.this.pendingRequestTrack = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                Audio410745.this.pendingRequestType = -1;
                Audio410745.this.pendingRequestTrack = -1;
            }
        });
    }
    
    /**
     * statusText is updated even when the view can't be found, so the text is still saved and
     * compared later.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    /**
     * Always closes the progress dialog and opens the info dialog, through the handler. A
     * non-empty metadata object adds the now-playing song to the title and fills the stream
     * status. Null or ShoutcastInfo.empty() shows just the item title. Artist, album and genre are
     * always blank for streams.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo metadata) {
        // Cleared at once rather than in the posted runnable, so a state save in between no longer
        // records an in-flight fetch.
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            // Posting moves the dialog work onto the UI thread, whichever thread delivered the
            // metadata.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio410745.this.removeDialog(3);
                    if (metadata != null && metadata != ShoutcastInfo.empty()) {
                        final String property = System.getProperty("line.separator");
                        // For item title "Radio" and song title "Tune", the title becomes "Radio",
                        // two line separators, then "Tune". An empty song title leaves just
                        // "Radio".
                        if (metadata.getSongTitle().length() > 0) {
                            Audio410745.this.infoTitle = audioItem.title + property + property + metadata.getSongTitle();
                        }
                        else {
                            Audio410745.this.infoTitle = audioItem.title;
                        }
                        // The stream status is five lines joined by the platform line separator:
                        // online or offline, current and unique listeners, peak, max, and bitrate.
                        Audio410745.this.infoComment = Audio410745.this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + property + Audio410745.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + property + Audio410745.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + property + Audio410745.this.getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + property + Audio410745.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        Audio410745.this.infoTitle = audioItem.title;
                        Audio410745.this.infoComment = "";
                    }
                    Audio410745.this.infoArtist = "";
                    Audio410745.this.infoAlbum = "";
                    Audio410745.this.infoGenre = "";
                    Audio410745.this.infoDescription = audioItem.description;
                    // The sheet for a new stream opens at its top.
                    Audio410745.this.trackInfoScrollY = 0;
                    Audio410745.this.trackInfoShown = true;
                    Audio410745.this.showDialog(2);
                    Audio410745.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }
    
    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1). When a playlist
     * exists, it also stores its player state name and current index.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int n;
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example one tall row filling the screen, and 0 is stored then.
            if ((n = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                n = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", n);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * Pause shows only when playing and the service holds this activity's playlist. Otherwise play
     * shows.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Redraws seek bar, times, title and buttons from the service. The controls are enabled only
     * while the service holds this activity's playlist. Otherwise everything resets to 0:00 and
     * the no-track text.
     */
    private void refreshPlaybackUi() {
        // Fetched again on each call, since onStop drops the reference.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    // The seek bar range equals the service duration, so progress,
                    // getCurrentPosition and seekTo all use the same units.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service text replaces the title only when there is no view, no text, or
                    // the no-track text. A message set by an ERROR broadcast therefore stays.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    // -1 from the service means no position is known. It shows as 0 and "0:00".
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    String totalTime;
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    else {
                        totalTime = "0:00";
                    }
                    this.setTotalTimeText(totalTime);
                    if (this.audioService.isPlaying()) {
                        // Starts the once-a-second progress tick, which only runs while playing.
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on every refresh.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only drags by the user seek (fromUser true). Progress set from the
                        // service must not be sent back as a seek.
                        if (fromUser && Audio410745.this.audioService != null) {
                            if (Audio410745.this.isPlayingCurrentPlaylist()) {
                                Audio410745.this.audioService.seekTo(progress);
                            }
                            // The time label follows the thumb even when the seek is not sent to
                            // the service.
                            Audio410745.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // The buttons follow the service's playing flag; updatePlayPauseButtons checks
                // isPlayingCurrentPlaylist again inside.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTimeBlink();
                // Rows are redrawn to reflect that this list is not the one the service is
                // playing.
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Cache files are set right after connecting: one shared file and one for this screen. The
     * cache service reads them from then on.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The binder exposes the service through serviceReference, whose value is cast and
            // used directly.
            Audio410745.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            Audio410745.this.cacheServiceBound = true;
            Audio410745.this.audioCacheService.changeFile("audio_cache.dat");
            Audio410745.this.audioCacheService.prefetch("Audio410745_cache.dat");
        }
        
        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            Audio410745.this.cacheServiceBound = false;
            Audio410745.this.cacheListener = null;
        }
    };
    
    /**
     * On connect, the service's playlist replaces the activity's when both are the same list, so
     * both hold one object. If the service has no tracks, the activity's list is given to it.
     * Pending autoplay then runs, the auto-play index taking priority over refreshPending.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // Uses the same binder type as the cache connection. From here on every player action
            // can reach the service.
            Audio410745.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            Audio410745.this.serviceBound = true;
            // The bar is drawn before the playlists are reconciled, so at first it reflects
            // whatever list the service held when it connected.
            Audio410745.this.refreshPlaybackUi();
            // A paused track shows by blinking the current-time text.
            if (Audio410745.this.audioService != null && Audio410745.this.isPlayingCurrentPlaylist() && Audio410745.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio410745.this.startTimeBlink();
            }
            if (Audio410745.this.playlist != null && Audio410745.this.audioService != null) {
                final Playlist servicePlaylist = Audio410745.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio410745.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio410745.this.playlist = servicePlaylist;
                        Audio410745.this.audioService.startIndex = 0;
                        Audio410745.this.audioService.setAutoStart(false);
                        final AudioListAdapter audioListAdapter = (AudioListAdapter)Audio410745.this.recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    Audio410745.this.audioService.setPlaylist(Audio410745.this.playlist);
                    Audio410745.this.audioService.startIndex = 0;
                    Audio410745.this.audioService.setAutoStart(false);
                }
                if (Audio410745.this.autoPlayTrackIndex >= 0) {
                    Audio410745.this.playTrackAt(Audio410745.this.autoPlayTrackIndex);
                    Audio410745.this.autoPlayTrackIndex = -1;
                    Audio410745.this.refreshPending = false;
                }
                else if (Audio410745.this.refreshPending) {
                    Audio410745.this.playTrackAt(0);
                    Audio410745.this.refreshPending = false;
                }
            }
            // The indicators are drawn from the stored modes even when no playlist exists yet.
            Audio410745.this.updateShuffleIndicator(Audio410745.this.getShuffleMode());
            Audio410745.this.updateRepeatIndicator(Audio410745.this.getRepeatMode());
        }
        
        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // The binding flag is left as is, since the system rebinds on its own after a
            // disconnect.
            Audio410745.this.serviceBound = false;
        }
    };
    
    /**
     * Each tick flips the current-time text between visible and invisible. stopTimeBlink
     * restores it to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Until the time view has been looked up, ticks change nothing, not even the phase.
            if (Audio410745.this.timeCurrentView != null) {
                if (Audio410745.this.blinkVisible) {
                    Audio410745.this.timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    Audio410745.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Audio410745.this.blinkVisible = !Audio410745.this.blinkVisible;
            }
        }
    });
    
    /**
     * OK and Cancel share one listener, which tells them apart by its which argument. Dismissing
     * the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * WRITE_SETTINGS needs a separate user grant only from API 23. Below that it is treated as
     * granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }
    
    /**
     * Setting a sound needs mounted external storage and a valid index. A live stream can't be
     * set. A ringtone (type 1) also needs phone hardware. The service receives the item, the audio
     * folder and the sound type.
     */
    private void setItemAsSound(final int trackIndex, final int soundType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only or missing storage
        // stops here.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            // getSoundTypeName knows only types 1, 2 and 4, the values the permission paths pass
            // in.
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            // isValidIndex guards getItem, so an index that no longer fits the list after the
            // permission round trip ends in the could-not-get toast.
            final AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                }
                else if (this.hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                    // SetRingtoneReceiver listens for this service's RINGTONE_SET and ERROR
                    // actions.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cyvodor.wizkidnewsongs.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.cyvodor.wizkidnewsongs.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.cyvodor.wizkidnewsongs.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * A missing TelephonyManager counts as having telephony. Only phone type 0 (none) reports
     * false.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Only RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid. Any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int soundType) {
        String s = null;
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                s = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                s = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                s = this.getString(R.string.alarm_sound);
                break;
            }
        }
        return s;
    }
    
    /**
     * If the refresh item does not exist yet, the flag stays true. onCreateOptionsMenu then calls
     * this again once the item is created. When the item exists, the flag is cleared.
     */
    private void updateRefreshMenu() {
        boolean refreshAnimating;
        if (this.refreshMenuItem != null) {
            // A ProgressBar set as the action view replaces the refresh icon with a spinner until
            // stopRefreshAnimation clears it.
            MenuItemCompat.setActionView(this.refreshMenuItem, new ProgressBar(this));
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
        this.refreshAnimating = refreshAnimating;
    }
    
    /**
     * Setting the action view back to null restores the icon. The flag is cleared even when no
     * item exists, which drops a request still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.refreshAnimating = false;
    }
    
    /**
     * Used for STOPPED broadcasts. Unlike refreshPlaybackUi, it leaves the total time and the
     * title alone.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }
    
    /**
     * Both time setters find their view on first use and keep it; a missing view makes them do
     * nothing.
     */
    private void setCurrentTimeText(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }
    
    private void setTotalTimeText(final String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }
    
    /**
     * -1 means no color was given, so the icon color comes from the toolbar theme. activeIconColor
     * is derived from it through ThemeAttributes. Playback controls and times use the normal color, and
     * both indicators use the active one.
     */
    private void applyThemeColors(final int color) {
        if (color == -1) {
            // A theme id of 0 means the attribute is unset, and normalIconColor then keeps its
            // previous value.
            final int toolbarTheme = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.normalIconColor = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            this.normalIconColor = color;
        }
        // Starts equal to the normal color and keeps that value when no toolbar theme is set.
        this.activeIconColor = this.normalIconColor;
        final int toolbarTheme = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.activeIconColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getThemedContext(this, toolbarTheme), this.normalIconColor);
        }
        // Views are looked up fresh here rather than taken from the cached fields, so coloring
        // works before the setters have cached anything.
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.normalIconColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.normalIconColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.normalIconColor);
        }
    }
    
    /**
     * Shuffle on uses the normal icon color. Off and any other value use activeIconColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageView = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int color;
            // SEQUENTIAL and the default case set the shuffle drawable again, while SHUFFLE keeps
            // whatever drawable is already there.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.activeIconColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.normalIconColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * ONE_TRACK and ALL_TRACKS use the normal color, and ONE_TRACK has its own icon. OFF and any
     * other value use activeIconColor. The final SRC_IN filter replaces any filter set in a case.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = 0;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.activeIconColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.normalIconColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.resolveColorAttr(this, R.attr.colorPrimary));
                    color = this.normalIconColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.activeIconColor;
                    break;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Gives "audio_event"; toLowerCase uses the default locale.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * The timer was built with the blink runnable declared below, and stopTimeBlink ends it and
     * shows the label again.
     */
    private void startTimeBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }
    
    /**
     * Nothing happens before the time view has been looked up. Its visibility is then already the
     * default.
     */
    void stopTimeBlink() {
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Used by the track-info callbacks once the trackInfo* fields are set: the info sheet is built
     * anew by showDialog(2) and filled from the fields in onPrepareDialog.
     */
    void updateTrackInfoView() {
        this.removeDialog(2);
    }
    
    /**
     * A new track's info sheet opens at its top.
     */
    void resetTrackInfoView() {
        this.trackInfoScrollY = 0;
    }
    
    /**
     * Advances the seek bar and time every 1000 ms and reschedules itself only while the service
     * is playing. Pausing or stopping ends the chain.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (Audio410745.this.audioService != null && Audio410745.this.seekBar != null) {
                final int position = Audio410745.this.audioService.getCurrentPosition();
                if (position != -1) {
                    Audio410745.this.seekBar.setProgress(position);
                    Audio410745.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    Audio410745.this.seekBar.setProgress(position);
                    Audio410745.this.setCurrentTimeText("0:00");
                }
                if (Audio410745.this.audioService.isPlaying()) {
                    // Posting on the seek bar keeps each tick on the UI thread.
                    Audio410745.this.seekBar.postDelayed(Audio410745.this.progressRunnable, 1000L);
                }
            }
        }
    };
    
    /**
     * Builds the share text. The title is followed by whichever of artist, album and year are
     * non-empty, in brackets. For example, title "Song", artist "A" and album "B" give "Song (A,
     * B)". A web URI is appended after a space. With no title the URI alone is used. The result is
     * wrapped in the listening_to string, unless it is empty.
     */
    private String describeItem(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                int hasArtist = 0;
                if (artist != null && artist.length() > 0) {
                    hasArtist = 1;
                }
                int hasAlbum = 0;
                if (album != null && album.length() > 0) {
                    hasAlbum = 1;
                }
                int hasYear = 0;
                if (year != null && year.length() > 0) {
                    hasYear = 1;
                }
                // Details keep the order artist, album, year. For example, only album "B" and year
                // "Y" give "Song (B, Y)", and only a year gives "Song (Y)".
                if (hasArtist != 0 || hasAlbum != 0 || hasYear != 0) {
                    String details = title + " (";
                    if (hasArtist != 0) {
                        String withArtist = details + artist;
                        if (hasAlbum != 0) {
                            withArtist = withArtist + ", " + album;
                        }
                        if (hasYear != 0) {
                            withArtist = withArtist + ", " + year;
                        }
                        details = withArtist;
                    }
                    else if (hasAlbum != 0) {
                        details += album;
                        if (hasYear != 0) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear != 0) {
                        details += year;
                    }
                    title = details + ")";
                }
                text = title;
                if (audioItem.hasShareableUri()) {
                    String prefix;
                    if ((prefix = title).length() > 0) {
                        prefix = title + " ";
                    }
                    text = prefix + audioItem.uri;
                }
            }
            else {
                text = "";
                if (audioItem.uri != null) {
                    text = "";
                    if (audioItem.uri.length() > 0) {
                        text = audioItem.uri;
                    }
                }
            }
        }
        // An empty result stays empty, so callers can detect it and fall back to the app name.
        return text.length() == 0 ? text : this.getString(R.string.listening_to, text);
    }
    
    /**
     * The builder sets the path, modes and owner. The resource arrays and target file go in the
     * intent, and the manager saves the result after expanding. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.cyvodor.wizkidnewsongs.Audio410745.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio410745_PlaylistManager.class);
        // The builder gets the same path, source, modes and id as the fixed list in onCreate, but
        // no tracks; the intent names the resource arrays the manager works from.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio410745/playlist_849189_702461_410745";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        // The manager holds this playlist before the EXPAND request starts.
        Audio410745_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.cyvodor.wizkidnewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio410745_track_files);
        intent.putExtra("com.cyvodor.wizkidnewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio410745_track_titles);
        intent.putExtra("com.cyvodor.wizkidnewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio410745_track_descriptions);
        intent.putExtra("com.cyvodor.wizkidnewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio410745_track_types);
        intent.putExtra("com.cyvodor.wizkidnewsongs.PlaylistManager.extra.FILENAME", "Audio410745_playlist.json");
        // Asks the manager to write the expanded list to the same JSON file that
        // loadPlaylistWithMaxAge reads.
        intent.putExtra("com.cyvodor.wizkidnewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshMenu();
    }
    
    /**
     * The manager loads the saved JSON only if it is younger than maxAgeMillis. With 0, any saved file is
     * too old.
     */
    private void loadPlaylistWithMaxAge(final long maxAgeMillis) {
        final Intent intent = new Intent("com.cyvodor.wizkidnewsongs.Audio410745.PlaylistManager.action.LOAD", null, this, Audio410745_PlaylistManager.class);
        intent.putExtra("com.cyvodor.wizkidnewsongs.PlaylistManager.extra.FILENAME", "Audio410745_playlist.json");
        intent.putExtra("com.cyvodor.wizkidnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * The playlist is handed to the manager as pending before the SAVE intent starts, because the
     * intent itself carries only the filename.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.cyvodor.wizkidnewsongs.Audio410745.PlaylistManager.action.SAVE", null, this, Audio410745_PlaylistManager.class);
        intent.putExtra("com.cyvodor.wizkidnewsongs.PlaylistManager.extra.FILENAME", "Audio410745_playlist.json");
        Audio410745_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then restores
     * the scroll row saved by savePlaybackState.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio410745));
        }
        else {
            final AudioListAdapter audioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to row 0 when nothing has been saved yet.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay runs only once both a playlist and a bound service exist. Otherwise the pending
        // values wait for onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // An auto-play or refresh start happens only when the service is stopped, or
                // paused on another playlist. Playing, or paused on this same list, is never
                // interrupted.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(this.autoPlayTrackIndex);
                }
                // The auto-play index is used once and then consumed, whether or not it started
                // playback.
                this.autoPlayTrackIndex = -1;
            }
            else {
                // With no pending refresh there is nothing to start, and refreshPending stays
                // false.
                if (!this.refreshPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(0);
                }
            }
            this.refreshPending = false;
        }
    }
    
    /**
     * Hands newPlaylist to the service while keeping the track the service is on. If the service
     * has no playlist, or its playlist matches the activity's, newPlaylist is set as is. If it
     * holds a different list under another identity, this returns before setPlaylist and the
     * service keeps its own list.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                // When the service already holds a list equal to this screen's current one, the
                // index search is skipped and only the state copy below applies.
                if (!current.equals(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Finds where the playing track sits in the new list. The service's own
                    // current index is used first, but only while it still points at the item
                    // being played. Otherwise the item is searched by equality, then by URI. For
                    // example, with service index 3 pointing at a different item, and the item
                    // found only by URI at 5, the new list gets current index 5. If nothing
                    // matches, the index stays -1 and the new list's current index is left
                    // unchanged.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so that savePlaybackState later stores the
                // real state for this list.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // The service takes newPlaylist in every case that gets this far, including when it
            // had no list.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }
    
    /**
     * Applies shuffle to the activity's list and to the service's list, updates the indicator and
     * stores the mode. The toast shows only for a non-empty message, which the menu path passes as
     * null.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reshuffles the list every time, even when it was already
                // shuffled.
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled only when there is no activity list or the two differ
            // in order. When they already match, no second shuffle is done.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // Stored under PLAYLIST_MODE, the key that getShuffleMode reads first.
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    /**
     * Repeat mode is applied to the service and the playlist, then stored in preferences.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            // The service gets the mode through its setter and the list through its field; the
            // list may be the same object the service holds.
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        // Stored under REPEAT_MODE, the key that getRepeatMode reads first.
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    /**
     * Guard for all player-bound UI: true only when both the service and the playlist exist and
     * isSamePlaylist accepts the service's list as this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    /**
     * A null address counts as not new, so no fetch starts. Any other address that differs from
     * metadataUrl counts as new.
     */
    private boolean isNewHtml(final String url) {
        return url != null && !url.equals(this.metadataUrl);
    }
    
    /**
     * Checks for the real file at the path the cache service gives for this name. An unbound
     * service or an empty name gives false.
     */
    private boolean isCachedFilePresent(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }
    
    /**
     * A fixed file name shared across instances, unlike getPreferences in savePlaybackState, which
     * is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.cyvodor.wizkidnewsongs.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Preferences win. Their default is SEQUENTIAL, so the fallbacks below are reached only when
     * preferences can't be opened. valueOf throws IllegalArgumentException if the stored name is
     * not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            // Same rule as shuffle: default OFF, and an unknown stored name throws.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * The toast is created with empty text on first use, and its text is replaced before each
     * show.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * Player broadcasts are ignored unless the service is playing this activity's playlist.
     * Another screen's player can then never change this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio410745.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.cyvodor.wizkidnewsongs.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.STATE");
                intent.getIntExtra("com.cyvodor.wizkidnewsongs.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name. A null or unknown value makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Audio410745.this.audioService != null) {
                            Audio410745.this.setTrackTitle(Audio410745.this.audioService.getNowPlayingText());
                        }
                        // Preparing already shows pause and a zeroed bar before a duration is
                        // known.
                        Audio410745.this.updatePlayPauseButtons(true);
                        Audio410745.this.stopTimeBlink();
                        if (Audio410745.this.seekBar != null) {
                            Audio410745.this.seekBar.setProgress(0);
                        }
                        Audio410745.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // Playing does a full redraw, which also starts the one-second progress
                        // tick again.
                        Audio410745.this.refreshPlaybackUi();
                        Audio410745.this.updatePlayPauseButtons(true);
                        Audio410745.this.stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        // Paused shows play and starts the time blinking, while the position stays
                        // where it was.
                        Audio410745.this.updatePlayPauseButtons(false);
                        Audio410745.this.startTimeBlink();
                        break;
                    }
                    case Stopped: {
                        Audio410745.this.resetSeekBar();
                        Audio410745.this.updatePlayPauseButtons(false);
                        Audio410745.this.stopTimeBlink();
                        // When playback stops, a real title is cleared, but the no-track text is
                        // left as is.
                        if (Audio410745.this.statusText != null && !Audio410745.this.statusText.equals(Audio410745.this.getString(R.string.no_track))) {
                            Audio410745.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change so that they reflect the new state.
                final RecyclerView.Adapter adapter = Audio410745.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.cyvodor.wizkidnewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio410745.this.seekBar != null) {
                    // A missing extra gives position 0.
                    final int n = intent.getIntExtra("com.cyvodor.wizkidnewsongs.extra.SEEK_POSITION", 0);
                    Audio410745.this.seekBar.setProgress(n);
                    Audio410745.this.setCurrentTimeText(TimeFormatter.format(n));
                }
            }
            else if ("com.cyvodor.wizkidnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text;
                // An empty text shows the no-track string. While stopped, a new text blanks the
                // title instead, unless it already reads no-track.
                if ((text = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.NOW_PLAYING_TEXT")) != null && text.length() != 0) {
                    if (Audio410745.this.audioService != null && Audio410745.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio410745.this.statusText != null && !Audio410745.this.statusText.equals(Audio410745.this.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = Audio410745.this.getString(R.string.no_track);
                }
                Audio410745.this.setTrackTitle(text);
            }
            else if ("com.cyvodor.wizkidnewsongs.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.cyvodor.wizkidnewsongs.broadcast.ERROR".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.ERROR_MESSAGE");
                // A missing message leaves the title unchanged.
                if (stringExtra2 != null) {
                    Audio410745.this.setTrackTitle(stringExtra2);
                }
            }
        }
    }
    
    /**
     * Applies the manager's results. A loaded or expanded list replaces this screen's playlist, a
     * failed load falls back to an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.cyvodor.wizkidnewsongs.Audio410745.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be computed before this.playlist is replaced. It is true when a
                // service is bound and either has no playlist or has the old activity playlist. In
                // that case the loaded list is pushed to the service below. If the service is
                // playing some other playlist, it is left alone.
                final boolean b = !(Audio410745.this.audioService == null || (Audio410745.this.audioService.getPlaylist() != null && !Audio410745.this.audioService.getPlaylist().isSamePlaylist(Audio410745.this.playlist)));
                final Playlist.RepeatMode repeatMode = Audio410745.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio410745.this.getShuffleMode();
                final Playlist loaded = Audio410745_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // The repeat and shuffle modes come from preferences, read above. A loaded
                    // file therefore never overrides the user's current choice.
                    Audio410745.this.playlist = loaded;
                    Audio410745.this.playlist.repeatMode = repeatMode;
                    Audio410745.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshList, so the adapter receives the
                    // list after its current index has been matched to the playing track.
                    Audio410745.this.syncServicePlaylist(Audio410745.this.playlist);
                    Audio410745.this.refreshList();
                    Audio410745.this.updateShuffleIndicator(Audio410745.this.getShuffleMode());
                    Audio410745.this.updateRepeatIndicator(Audio410745.this.getRepeatMode());
                    // The loaded list is saved straight back through the manager, with its modes
                    // updated.
                    Audio410745.this.savePlaylist();
                    // b was computed before the swap, so it reflects the list the service held at
                    // that point.
                    if (b) {
                        Audio410745.this.audioService.setPlaylist(Audio410745.this.playlist);
                        Audio410745.this.audioService.startIndex = 0;
                    }
                    // The bar is redrawn for the new list, and a paused player starts blinking
                    // again.
                    Audio410745.this.refreshPlaybackUi();
                    if (Audio410745.this.audioService != null && Audio410745.this.isPlayingCurrentPlaylist() && Audio410745.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio410745.this.startTimeBlink();
                    }
                }
            }
            else if ("com.cyvodor.wizkidnewsongs.Audio410745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, for example because the file was missing or
                // older than the max age. The list is rebuilt by expanding instead.
                Audio410745.this.expandPlaylist();
            }
            else if ("com.cyvodor.wizkidnewsongs.Audio410745.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as in the PLAYLIST_LOADED branch: this decides whether the service
                // follows the new list, and it must be read before this.playlist is reassigned.
                final boolean b4 = !(Audio410745.this.audioService == null || (Audio410745.this.audioService.getPlaylist() != null && !Audio410745.this.audioService.getPlaylist().isSamePlaylist(Audio410745.this.playlist)));
                final Playlist.RepeatMode repeatMode2 = Audio410745.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio410745.this.getShuffleMode();
                final Playlist expanded = Audio410745_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio410745.this.playlist = expanded;
                    Audio410745.this.playlist.repeatMode = repeatMode2;
                    Audio410745.this.playlist.shuffleMode = shuffleMode2;
                    Audio410745.this.syncServicePlaylist(Audio410745.this.playlist);
                    Audio410745.this.refreshList();
                    Audio410745.this.updateShuffleIndicator(Audio410745.this.getShuffleMode());
                    Audio410745.this.updateRepeatIndicator(Audio410745.this.getRepeatMode());
                    if (b4) {
                        Audio410745.this.audioService.setPlaylist(Audio410745.this.playlist);
                        Audio410745.this.audioService.startIndex = 0;
                    }
                }
                // The refresh animation stops even when the manager returned no playlist, so the
                // spinner never stays on after an expand finishes.
                Audio410745.this.stopRefreshAnimation();
            }
            else if (!"com.cyvodor.wizkidnewsongs.Audio410745.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.cyvodor.wizkidnewsongs.Audio410745.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.cyvodor.wizkidnewsongs.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING: {
                            Audio410745.this.stopRefreshAnimation();
                            break;
                        }
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.cyvodor.wizkidnewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cyvodor.wizkidnewsongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with what the service is playing. It returns Boolean true when any record changed, and only
     * then is the list redrawn. It is cancelled and dropped in onStop.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute: doInBackground and onPostExecute read it without a null
         * check.
         */
        Audio410745 activity;
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object value) {
            // doInBackground always returns a Boolean object, so the value is never null here.
            final Boolean changed = (Boolean)value;
            // A cancelled task never touches the adapter, even if it finished its loop.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Both policy switches are read once per pass, so a change during the loop takes
                // effect on the next run.
                final boolean cacheEnabled = CachePolicy.isCacheEnabled();
                final boolean canDownload = CachePolicy.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item. No item of this list then counts as current.
                    final AudioItem current = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every item, so cancel(true) from onStop ends
                    // the pass early.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameTrack(current);
                            // Items with no cache record skip the reconciliation but can still get
                            // the current-item update below.
                            if (this.activity.audioCacheService.isInCache(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    // A record marked downloaded loses that mark when caching is
                                    // off or its file is gone. Without this, the list would offer
                                    // playback from a missing file.
                                    if (!(cacheEnabled && this.activity.isCachedFilePresent(uri))) {
                                        this.activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCachedFilePresent(uri)) {
                                        this.activity.audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when CachePolicy allows it
                                // now, and never for live streams or items that can't be cached.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state is taken from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other service
                            // state the record is left untouched.
                            if (samePlaylist && isCurrent) {
                                final CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    // Any other service state, such as stopped, leaves the current
                                    // item's record alone and does not set the change flag.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // With no service bound, no item can be current. Only the downloaded flag and
                    // the DOWNLOADED state are reconciled, and queued downloads are not started.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.isInCache(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // Applies the same rules as the first loop to flagged and
                                // DOWNLOADED records.
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && this.activity.isCachedFilePresent(uri)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCachedFilePresent(uri)) {
                                        this.activity.audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Every record that gets this far was changed, so the flag is set.
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }
    }
}
