/*
 * Every field is read and changed on the main thread: onStartCommand runs there, the MediaPlayer
 * made in onCreate calls back there, and managers post their playlists through handler. setState
 * is the single place the state changes, and it keeps the playlist's playerState, the
 * STATE_CHANGED broadcast and the foreground notification in step. playCurrent is the one path
 * into the player: reset, Preparing, two broadcasts, then setDataSource and prepareAsync, after
 * which onPrepared, onCompletion or onError take over. instance is set in onCreate and cleared in
 * onDestroy, so a playlist loaded while no service runs is dropped.
 */
package com.cyvodor.wizkidnewsongs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current playlist. The playlist managers tell it of each playlist they load or expand.
 * Screens bind it, hand it their playlist and send it the actions below; it answers with local
 * broadcasts. A PLAY for a playlist it does not hold, carrying the load intent of that playlist's
 * manager, waits for the playlist and then starts the track at startIndex (auto-start); every
 * screen's hand-over of a playlist resets startIndex and turns auto-start off.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.cyvodor.wizkidnewsongs.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 410;

    /**
     * Volatile because managers read it on their worker threads, while onCreate and onDestroy
     * write it on the main thread.
     */
    private static volatile AudioService instance;

    /** The track index auto-start plays once the awaited playlist arrives. */
    public int startIndex;
    /**
     * True from a PLAY that sent a load intent until the awaited playlist arrives, the intent
     * turns out canceled, or a screen turns it off.
     */
    private boolean autoStart;
    /**
     * Matched against Playlist.id, which buildNotification also uses as the screen's class name.
     */
    private String startPlaylistId;

    /**
     * Main-looper handler, so playlists from worker threads are applied on the thread that uses
     * every other field.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Sent with each STATE_CHANGED; a PLAY may replace it by ordinal.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /** Called on a playlist manager's worker thread with a playlist read from its file. */
    public static void onPlaylistLoaded(Playlist playlist) {
        keepInStep(playlist);
    }

    /** Called on a playlist manager's worker thread with the playlist that was expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        keepInStep(playlist);
    }

    private static void keepInStep(final Playlist newPlaylist) {
        // Read once into a local so that an onDestroy in between cannot null it between the check
        // and the post.
        final AudioService service = instance;
        if (service != null && newPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(newPlaylist);
                }
            });
        }
    }

    /**
     * Takes a manager's playlist when it holds none or the same one, keeping the track it plays
     * current; an awaited playlist is taken and its start track played.
     */
    private void takePlaylist(Playlist newPlaylist) {
        if (autoStart) {
            // While waiting, every other playlist is ignored, including new copies of the one
            // currently held.
            if (newPlaylist.id != null && newPlaylist.id.equals(startPlaylistId)) {
                playlist = newPlaylist;
                autoStart = false;
                // A startIndex the new playlist does not hold makes play do nothing, and playback
                // stays stopped.
                play(startIndex);
            }
            return;
        }
        // isSamePlaylist lets a reloaded or expanded copy of the held playlist replace it.
        if (playlist != null && !playlist.isSamePlaylist(newPlaylist)) {
            return;
        }
        // Matching by uri instead of by index follows the track if the new copy moved it; for
        // example, a track at index 3 that sits at 5 after expansion becomes current at 5. With no
        // loaded track, -1 leaves the copy's own current index.
        int index = currentItem != null ? newPlaylist.indexOf(currentItem.uri) : -1;
        if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
        }
        // The copy takes the live player state so its rows show the right icon.
        newPlaylist.playerState = state;
        playlist = newPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Notification channels exist from Android O; earlier versions ignore the builder's
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        instance = null;
        // release frees the native player; no MediaPlayer call is valid after it.
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // The extra is a PlayerType ordinal; without it, the current type stays.
            playerType = PlayerType.values()[intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType.ordinal())];
            // Without an index, the playlist's current track is used, or 0 when no playlist is
            // held.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A load is requested only when the request names a playlist other than the held one
            // and brings the intent to load it; otherwise the held playlist is used.
            if (loadIntent != null && playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Stops first, so the old track does not keep playing while the new playlist
                // loads.
                stop();
                startIndex = index;
                startPlaylistId = playlistId;
                autoStart = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A canceled intent will never deliver the playlist, so the wait ends here and
                    // nothing plays.
                    autoStart = false;
                }
            } else if (state == PlaybackState.Paused && playlist != null
                    && AudioItem.areSame(playlist.getItem(index), currentItem)) {
                // Resumes instead of preparing again, but only when the requested index holds the
                // loaded track. Example: paused at 1:20 of track 2, a PLAY for 2 continues at
                // 1:20, while a PLAY for 3 starts track 3 from the beginning.
                playlist.setCurrentIndex(index);
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // play ignores an index the playlist does not hold, so a bad index leaves the
                // player as it was.
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pauses only from Playing; during Preparing the request is dropped, and onPrepared
            // still starts the track.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // next returns false when there is no next track for this manual step, and playback
            // then stops.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            } else {
                stop();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            // With no previous track, nothing changes and the current one keeps playing.
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        }
        // Not sticky, so after the process is killed the service is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    private void play(int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            playCurrent();
        }
    }

    /** Prepares the playlist's current track: an asset under the playlist's folder, else an address. */
    private void playCurrent() {
        // Set before anything can fail, so fail's message names the track that failed.
        currentItem = playlist.getCurrentItem();
        // reset returns the player to idle, which setDataSource requires even when a track was
        // playing.
        player.reset();
        setState(PlaybackState.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        try {
            if (currentItem.isAsset()) {
                // Assets are opened under the playlist's folder; the offset and length are passed
                // because the asset sits inside the package file with others.
                AssetFileDescriptor descriptor = getAssets().openFd(new File(playlist.folder, currentItem.uri).getPath());
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The player no longer needs the descriptor once setDataSource returns, so it is
                // closed here.
                descriptor.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Asynchronous: onPrepared or onError follows on the main thread, and the state stays
            // Preparing until then.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers the IllegalStateException and IllegalArgumentException the
            // player can throw, so they too count as a failed track.
            fail();
        }
    }

    private void stop() {
        player.reset();
        setState(PlaybackState.Stopped);
    }

    /** Stops, then reports the track that cannot be played (after Stopped, so screens keep the message). */
    private void fail() {
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, getNowPlayingText())));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /** ONE_TRACK plays the track again, ALL_TRACKS wraps past the last track, OFF stops there. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error handled, so the player does not also call onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Keeps the playlist in step so list rows show the new state.
            playlist.playerState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal()));
        if (newState == PlaybackState.Playing) {
            // Calling startForeground again on each Playing refreshes the notification text for a
            // new track.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlaybackState.Stopped) {
            // Stopped also removes the notification.
            stopForeground(true);
        } else if (newState == PlaybackState.Paused) {
            // Paused keeps the notification shown, but the service is no longer in the foreground.
            stopForeground(false);
        }
    }

    /** The now-playing text; a tap opens the playlist's screen, which reads fromNotification. */
    private android.app.Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.id != null) {
            // playlist.id is used as the activity class name, so it must name a screen class in
            // this app.
            Intent intent = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Takes the playlist as is; unlike takePlaylist, it carries over neither the current
        // track's index nor the player state.
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /** The track loaded in the player, which the playlist's current index may no longer point at. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** A track is prepared: playing or paused, so its position and duration are known. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The track is played from its web address, not from an asset. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** Milliseconds, or -1 with no prepared track. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, or -1 with no prepared track. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            // Ignored unless a track is prepared; POSITION_CHANGED carries the requested position,
            // not one read back from the player.
            player.seekTo(position);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, OFF is reported, and setRepeatMode then does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
