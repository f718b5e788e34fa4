/*
 * Drives the audio service through Robolectric's shadow media player and checks its state
 * broadcasts, notification and playlist bookkeeping. Setup registers fake media for two sources
 * and one source that fails to load, and keeps hold of each player the service creates. It binds
 * the service the way a screen does and collects every local broadcast of interest into a list.
 * Each action goes through send, which calls onStartCommand and then drains the main looper, so
 * the service's posted work and broadcasts have happened before the test asserts. states() reads
 * and clears the collected STATE_CHANGED values, so each check sees only the states since the
 * previous call.
 */
package com.cyvodor.wizkidnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.cyvodor.wizkidnewsongs.";
    private static final String ONE = "http://127.0.0.1/one.mp3";
    private static final String TWO = "http://127.0.0.1/two.mp3";
    private static final String BAD = "http://127.0.0.1/bad.mp3";
    /**
     * Used as the playlist id; the notification is expected to open the activity class with this
     * same name.
     */
    private static final String SCREEN = P + "Audio410469";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private MediaPlayer player;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Durations are in milliseconds: 61000 is 1:01 and 125000 is 2:05. The exception
        // registered next makes any attempt to load BAD fail.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new MediaInfo(61000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new MediaInfo(125000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD), new IOException("unsupported"));
        // Keeps the most recent MediaPlayer so a test can fire that player's error listener
        // directly.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);

        // Bound as a screen binds it.
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
        ServiceBinder binder = (ServiceBinder) created.onBind(bind);
        // The tests use the instance the binder hands back, not the one built on the line above.
        service = (AudioService) binder.serviceReference.get();

        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // Intents carrying the default category match only a filter that lists it; intents with no
        // categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        playlist = twoTracks();
        service.setPlaylist(playlist);
    }

    private Playlist twoTracks() {
        return new Playlist.PlaylistExpander(SCREEN, "Hits").addTracks(
                new String[]{ONE, TWO}, new String[]{"One", "Two"}, new String[]{"", ""},
                new String[]{"WEB_FILE", "WEB_FILE"}).build();
    }

    /**
     * A negative index leaves TRACK_INDEX off, as the pause, stop and next actions are sent.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    /**
     * Advances the shadow clock by the given number of seconds and runs everything due by then, so
     * playback position and track completion move as if that much time had passed; 0 only runs
     * what is already due.
     */
    private void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The STATE extras of the STATE_CHANGED broadcasts, and clears the list. */
    private String states() {
        StringBuilder s = new StringBuilder();
        for (Intent intent : broadcasts) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                // Joins the states with single spaces, so a sequence compares as one string such
                // as "Preparing Playing".
                s.append(s.length() > 0 ? " " : "").append(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        broadcasts.clear();
        return s.toString();
    }

    /**
     * Returns the newest broadcast with that action, or null if there is none; unlike states(), it
     * leaves the list as it is.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((P + "broadcast." + broadcast).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playPauseResumeStop() {
        send(service.getPlayAction(), 1);
        assertEquals("Two", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        // Starting from stopped is expected to go through Preparing before Playing.
        assertEquals("Preparing Playing", states());
        assertEquals("Two", service.getNowPlayingText());
        assertEquals(125000, service.getDuration());
        // 125000 ms is 125 s, which is 2 minutes and 5 seconds.
        assertEquals("2:05", TimeFormatter.format(service.getDuration()));

        // The notification opens the playlist's screen, marked as coming from the notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));

        // Five simulated seconds of playback, so the paused position should be at least 5000 ms.
        idle(5);
        send(service.getPauseAction(), -1);
        int paused = service.getCurrentPosition();
        assertTrue(paused >= 5000);
        idle(3);
        // Another test's leftover thread may move the shared clock on by a few milliseconds.
        assertEquals(paused, service.getCurrentPosition(), 500);
        // Resuming from pause is expected to skip Preparing and keep the paused position.
        send(service.getPlayAction(), 1);
        assertEquals("Paused Playing", states());
        assertEquals(paused, service.getCurrentPosition(), 500);

        service.seekTo(30000);
        idle(0);
        assertEquals(30000, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", 0));

        send(service.getStopAction(), -1);
        assertEquals("Stopped", states());
        // After stop, the duration is reported as -1 and the foreground notification is gone.
        assertEquals(-1, service.getDuration());
        assertEquals(null, shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void nextPastTheEndWrapsWithRepeatAllAndStopsWithRepeatOff() {
        // With ALL_TRACKS, next from the last track (index 1) wraps to index 0 and keeps playing;
        // with OFF, the same step stops playback instead.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        send(service.getNextAction(), -1);
        assertEquals("One", service.getNowPlayingText());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 1);
        // Discards the states from the replay so only the stop from next is checked.
        states();
        send(service.getNextAction(), -1);
        assertEquals("Stopped", states());
    }

    @Test
    public void completedTrackPlaysAgainWithRepeatOne() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        states();
        // 62 seconds passes the end of the 61-second track. With ONE_TRACK the service is expected
        // to prepare and play track 0 again rather than move to track 1.
        idle(62);
        assertEquals("Preparing Playing", states());
        assertEquals("One", service.getNowPlayingText());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void sourceThatCannotPlayBroadcastsError() {
        // Points track 1 at the source registered to fail, so preparing it throws.
        playlist.items.get(1).uri = BAD;
        send(service.getPlayAction(), 1);
        assertEquals("Unable to play Two.", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // A failed load goes straight from Preparing to Stopped, and the error message names the
        // track's title.
        assertEquals("Preparing Stopped", states());

        // An error reported by the player while playing.
        send(service.getPlayAction(), 0);
        states();
        // Simulates the player reporting an error while it is already playing.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle(0);
        assertEquals("Unable to play One.", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals("Stopped", states());
    }

    @Test
    public void playlistManagersKeepTheServiceListInStep() {
        // A reloaded copy of the playing list replaces it, pointing at the track being played.
        send(service.getPlayAction(), 1);
        Playlist reloaded = twoTracks();
        // A list with the same id as the one playing replaces it and takes over the current index
        // 1.
        AudioService.onPlaylistLoaded(reloaded);
        idle(0);
        assertSame(reloaded, service.getPlaylist());
        assertEquals(1, reloaded.getCurrentIndex());
        states();

        // A PLAY for a list the service does not hold loads that list, then starts the track.
        Intent load = new Intent("load", null, app, Audio410729_PlaylistManager.class);
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "other")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The PLAY names a list id the service does not hold, so the service is expected to start
        // the attached load intent rather than play at once.
        service.onStartCommand(play, 0, 2);
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        // The expanded copy keeps the screen's id, not "other"; the single state sequence below
        // shows that only the matching loaded list led to playback.
        AudioService.onPlaylistExpanded(twoTracks());
        Playlist other = twoTracks();
        other.id = "other";
        AudioService.onPlaylistLoaded(other);
        idle(0);
        assertSame(other, service.getPlaylist());
        // The old track is stopped first, then track 1 of the new list is prepared and played.
        assertEquals("Stopped Preparing Playing", states());
        assertEquals("Two", service.getNowPlayingText());
    }
}
