/*
 * Holds a screen's tracks and a cursor into them, currentIndex. next and previous walk a play
 * order: the list order in SEQUENTIAL mode, the order array in SHUFFLE mode, and that array is
 * rebuilt lazily once its length no longer matches the list. PlaylistExpander builds a Playlist
 * from resource arrays on a worker thread, and PlaylistLoader saves it to a JSON file and restores
 * it from one. Both watch a volatile state that another thread may set to CANCELLED.
 */
package com.cyvodor.wizkidnewsongs;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current track, shuffle and repeat modes. In SHUFFLE mode the
 * tracks keep their places in the list and are played in a shuffled order.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL: the user asked for the next track; COMPLETED: the current track ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The owning screen's class name. */
    public String id;
    public String name;
    /** The asset folder that asset tracks are read from. */
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Neither the expander nor the loader copies this field, so a built or read playlist starts
     * Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public List<AudioItem> items = new ArrayList<AudioItem>();

    // Metadata the playlist managers carry over when they expand a playlist.
    public String description, author, category, genre, version, location, extension,
            images, metadata, sources, trackInfo;

    /**
     * -1 means no current track; getCurrentItem then returns null.
     */
    private int currentIndex = -1;
    /** The play order in SHUFFLE mode: order[p] is the index of the p-th track played. */
    private int[] order;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** The index of the first track with this address, or -1. */
    public int indexOf(String uri) {
        // A null uri always yields -1, and tracks whose own uri is null never match.
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Makes a new play order, starting with the current track. */
    public void shuffle() {
        int count = items.size();
        order = new int[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        Random random = new Random();
        // Fisher-Yates: each position i swaps with a random j in 0..i, so every order is equally
        // likely.
        for (int i = count - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        // Moves the current track to the front so that play continues from it; example: order
        // {2,0,1} with currentIndex 0 becomes {0,2,1}. With currentIndex -1 nothing matches and
        // the order is kept.
        for (int p = 1; p < count; p++) {
            if (order[p] == currentIndex) {
                order[p] = order[0];
                order[0] = currentIndex;
            }
        }
    }

    /**
     * Maps a play position to a list index; in SHUFFLE mode callers must first make sure order is
     * current, as currentPosition does.
     */
    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int currentPosition() {
        // A missing order, or one left from a list of another size, is rebuilt here; a list
        // replaced by another of the same size keeps its old order.
        if (shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.length != items.size())) {
            shuffle();
        }
        // Returns -1 when currentIndex matches no track, as when it is -1, so next() then moves to
        // position 0.
        for (int p = 0; p < items.size(); p++) {
            if (trackAt(p) == currentIndex) {
                return p;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order. With ONE_TRACK a completed track is played again;
     * past the last track ALL_TRACKS and ONE_TRACK start again from the first, OFF stays and
     * returns false.
     */
    public boolean next(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // ONE_TRACK repeats only on COMPLETED; a MANUAL next still moves on, and wraps at the end
        // because the mode is not OFF.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED && isValidIndex(currentIndex)) {
            return true;
        }
        // Example: SEQUENTIAL, 3 tracks, current 2: p = 3, so OFF returns false and keeps index 2,
        // while ALL_TRACKS sets index 0. In SHUFFLE with order {1,2,0} and current 2, the current
        // position is 1, so p = 2 and the new index is 0.
        int p = currentPosition() + 1;
        if (p >= count) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            p = 0;
        }
        currentIndex = trackAt(p);
        return true;
    }

    /** Moves to the previous track of the play order; before the first as next() past the last. */
    public boolean previous() {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // Example: with the current track at position 0, p = -1; OFF returns false, and otherwise
        // the last position, count - 1, is taken.
        int p = currentPosition() - 1;
        if (p < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            p = count - 1;
        }
        currentIndex = trackAt(p);
        return true;
    }

    /** The same playlist: the same owner, whatever its tracks. */
    public boolean isSamePlaylist(Playlist other) {
        // A playlist without an id never matches any other, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same tracks, played in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        // Called for their side effect: each order is rebuilt here if stale, which may reshuffle
        // it, so that trackAt is valid below.
        currentPosition();
        other.currentPosition();
        for (int p = 0; p < size(); p++) {
            // Compares the p-th played track of each list, so the same tracks in different shuffle
            // orders do not match.
            if (!items.get(trackAt(p)).isSameTrack(other.items.get(other.trackAt(p)))) {
                return false;
            }
        }
        return true;
    }

    /** Kept for the screens' calls before they hand a playlist to the service; nothing to check. */
    public static void checkState() {
    }

    /**
     * A list holding a web file or live stream is expandable: it is loaded from the saved file and
     * refreshed by the playlist manager. A list of assets only is built on the spot.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Only pairs up to the shorter array are checked, and empty arrays give false;
        // Type.valueOf throws IllegalArgumentException on a name that is not an AudioItem.Type
        // constant.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.valueOf(types[i]) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from a screen's four track arrays. Expansion runs on a playlist manager's
     * worker thread and can be cancelled from another thread.
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        /** The asset folder, which becomes the playlist's folder. */
        public String path;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<AudioItem> items = new ArrayList<AudioItem>();
        public String description, author, category, genre, version, location, extension,
                images, metadata, sources, trackInfo;

        /**
         * Volatile, so a cancel() from another thread is seen by the loop in addTracks and by
         * build().
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
            // Given a screen as the context, this is the screen's class name, the id that
            // isSamePlaylist compares.
            this.id = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander loadFromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /** Adds a track for each file; stops at a cancel. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only a PENDING expander moves to RUNNING; after cancel() it stays CANCELLED and adds
            // nothing, and after build() it stays DONE.
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            // Repeated calls append after the tracks already held, and a cancel part way through
            // keeps the tracks added before it.
            List<AudioItem> tracks = new ArrayList<AudioItem>(items);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // titles, descriptions and types are indexed by position in files, so a shorter
                // array throws ArrayIndexOutOfBoundsException, and an unknown type name throws
                // IllegalArgumentException.
                tracks.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.Type.valueOf(types[i])));
            }
            items = tracks;
            return this;
        }

        /** The playlist, or null once cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = path;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // A copy, so later addTracks calls on the expander leave the built playlist unchanged.
            playlist.items = new ArrayList<AudioItem>(items);
            // A non-empty playlist starts at its first track, an empty one at -1.
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.genre = genre;
            playlist.version = version;
            playlist.location = location;
            playlist.extension = extension;
            playlist.images = images;
            playlist.metadata = metadata;
            playlist.sources = sources;
            playlist.trackInfo = trackInfo;
            state = PlaylistLoader.LoaderState.DONE;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Writes a playlist with the time to a JSON file in the app's files folder and reads it back.
     * Setting state to CANCELLED from another thread stops a read or write before it finishes.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile: another thread cancels by assigning CANCELLED directly, and the
         * loader checks it between steps.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was written, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;
        /**
         * Set by open() and read by readPlaylist(), so readPlaylist must follow a successful open.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that is not a
         * playlist leaves the loader failed.
         */
        public void open(Context context, String filename) throws IOException {
            // A loader cancelled before it starts returns at once, with no exception and state
            // still CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A missing file throws here, with state left RUNNING.
            FileInputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel is checked after each block is read, so a cancelled read stops after
                // at most one more block.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                // Text that is not JSON, or that lacks a numeric timestamp, throws JSONException
                // and sets FAILED.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        /** The playlist of the file read by open. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // Keys read with get (playlist, source, shuffleMode, repeatMode, currentIndex,
                // items, type) throw when missing; keys read with optString and a null fallback
                // simply come back as null.
                JSONObject playlistJson = json.getJSONObject("playlist");
                Playlist result = new Playlist();
                result.id = playlistJson.optString("id", null);
                result.name = playlistJson.optString("name", null);
                result.folder = playlistJson.optString("folder", null);
                result.source = PlaylistSource.valueOf(playlistJson.getString("source"));
                result.shuffleMode = ShuffleMode.valueOf(playlistJson.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(playlistJson.getString("repeatMode"));
                // The value is not checked against the number of items; an out-of-range index
                // makes getCurrentItem return null.
                result.currentIndex = playlistJson.getInt("currentIndex");
                JSONArray tracks = playlistJson.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject trackJson = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(trackJson.optString("title", null), trackJson.optString("description", null),
                            trackJson.optString("uri", null), AudioItem.Type.valueOf(trackJson.getString("type")));
                    item.artist = trackJson.optString("artist", null);
                    item.album = trackJson.optString("album", null);
                    item.year = trackJson.optString("year", null);
                    result.items.add(item);
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                // JSON errors and unknown enum names from valueOf both surface as IOException, so
                // callers handle a single exception type.
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor, with the present time. */
        public void writePlaylist(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            String text;
            try {
                JSONObject playlistJson = new JSONObject();
                // In org.json a null value removes the key, so null fields are absent from the
                // file, and readPlaylist's optString restores them as null.
                playlistJson.put("id", playlist.id);
                playlistJson.put("name", playlist.name);
                playlistJson.put("folder", playlist.folder);
                playlistJson.put("source", playlist.source.name());
                playlistJson.put("shuffleMode", playlist.shuffleMode.name());
                playlistJson.put("repeatMode", playlist.repeatMode.name());
                playlistJson.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject trackJson = new JSONObject();
                    trackJson.put("title", item.title);
                    trackJson.put("description", item.description);
                    trackJson.put("artist", item.artist);
                    trackJson.put("album", item.album);
                    trackJson.put("year", item.year);
                    trackJson.put("uri", item.uri);
                    trackJson.put("type", item.type.name());
                    tracks.put(trackJson);
                }
                playlistJson.put("items", tracks);
                // The timestamp is taken when the text is built, not when the file is written.
                timestamp = System.currentTimeMillis();
                text = new JSONObject().put("timestamp", timestamp).put("playlist", playlistJson).toString();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            // A cancel during the build returns here, leaving any earlier file untouched.
            if (isCancelled()) {
                return;
            }
            // MODE_PRIVATE replaces an existing file of that name and keeps the file readable by
            // this app only.
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // A write that throws leaves state RUNNING.
            state = LoaderState.DONE;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
