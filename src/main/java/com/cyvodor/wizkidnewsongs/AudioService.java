package com.cyvodor.wizkidnewsongs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the current playlist. The playlist managers tell it of each playlist they load or expand.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /** Called on a playlist manager's worker thread with a playlist read from its file. */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called on a playlist manager's worker thread with the playlist that was expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
