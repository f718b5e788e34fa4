/*
 * Checks Playlist, its expander and loader, and AudioItem directly, without the managers.
 * Playlists are built in memory by playlist() or from a screen's resource arrays. walk() records
 * where next() lands, which is how the repeat and shuffle rules are traced. The loader tests write
 * and read real files in the app's files directory, and Robolectric supplies the resources, Bundle
 * and Parcel.
 */
package com.cyvodor.wizkidnewsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a playlist of asset tracks named t0.ogg, t1.ogg and so on, each name serving as file,
     * title and description; only the id tells two such playlists apart.
     */
    private static Playlist playlist(String id, int tracks) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "List");
        expander.path = "Folder";
        String[] files = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "t" + i + ".ogg";
            types[i] = "ASSET";
        }
        return expander.addTracks(files, files, files, types).build();
    }

    /**
     * Calls next the given number of times and records the index after each; next's return value
     * is dropped, so a step that cannot move shows the same index again.
     */
    private static int[] walk(Playlist p, int steps, Playlist.AdvanceReason reason) {
        int[] seen = new int[steps];
        for (int i = 0; i < steps; i++) {
            p.next(reason);
            seen[i] = p.getCurrentIndex();
        }
        return seen;
    }

    @Test
    public void sequentialRepeatRules() {
        Playlist p = playlist("a", 3);
        // A playlist with tracks starts at index 0, an empty one at -1, as checked at the end.
        assertEquals(0, p.getCurrentIndex());

        // OFF: stops at either end.
        assertArrayEquals(new int[] {1, 2, 2}, walk(p, 3, Playlist.AdvanceReason.COMPLETED));
        // A manual next also fails at the end, and previous fails at the start without changing
        // the index.
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
        p.setCurrentIndex(0);
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());

        // ALL_TRACKS: wraps both ways.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, previous from 0 wraps to the last index, 2, and completed steps from 2
        // go to 0 and then 1.
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertArrayEquals(new int[] {0, 1}, walk(p, 2, Playlist.AdvanceReason.COMPLETED));

        // ONE_TRACK: a completed track plays again, the user still moves on (and wraps).
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Starting at 1, a completed track stays at 1 each time, while manual steps go to 2 and
        // then wrap to 0.
        assertArrayEquals(new int[] {1, 1}, walk(p, 2, Playlist.AdvanceReason.COMPLETED));
        assertArrayEquals(new int[] {2, 0}, walk(p, 2, Playlist.AdvanceReason.MANUAL));

        // Each call builds a new empty playlist: next fails and the index is -1.
        assertFalse(playlist("empty", 0).next(Playlist.AdvanceReason.MANUAL));
        assertEquals(-1, playlist("empty", 0).getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingFromTheCurrent() {
        Playlist p = playlist("a", 8);
        // The current index is set before shuffling, and the shuffled round is checked to start
        // from it.
        p.setCurrentIndex(5);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;

        // Eight steps from track 5 under ALL_TRACKS: order[0] to order[6] are the other seven
        // tracks in shuffled order, and order[7] wraps back to 5.
        int[] order = walk(p, 8, Playlist.AdvanceReason.COMPLETED);
        assertEquals("back at the first after a round", 5, order[7]);
        Set<Integer> tracks = new HashSet<Integer>();
        for (int index : order) {
            tracks.add(index);
        }
        assertEquals(8, tracks.size());
        // The list itself keeps its order.
        assertEquals("t3.ogg", p.getUri(3));

        // previous retraces the shuffled order.
        p.previous();
        // From 5, previous goes back to order[6], the last track of the shuffled round.
        assertEquals(order[6], p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(order[6]);
        // Under OFF, order[6] is the end of the shuffled order, so next cannot move on.
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void samePlaylistAndSameOrder() {
        Playlist a = playlist("screen", 4);
        Playlist b = playlist("screen", 4);
        // Two playlists built alike with one id are the same playlist in the same order; another
        // id, null, or another track count breaks one of the two.
        assertTrue(a.isSamePlaylist(b));
        assertTrue(a.hasSameOrder(b));
        assertFalse(a.isSamePlaylist(playlist("other", 4)));
        assertFalse(a.isSamePlaylist(null));
        assertFalse(a.hasSameOrder(playlist("screen", 3)));

        // Replacing one item keeps the id, so the playlist is still the same one, but its track
        // order no longer matches.
        b.items.set(1, new AudioItem("x", "x", "x.ogg", AudioItem.Type.ASSET));
        assertTrue(a.isSamePlaylist(b));
        assertFalse(a.hasSameOrder(b));

        // A shuffled play order differs from the sequential one (8 tracks: 1 in 40320 alike).
        Playlist c = playlist("screen", 8);
        Playlist d = playlist("screen", 8);
        d.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // No current track is set before shuffling here, and the loop reshuffles until the order
        // differs, so a shuffle that happens to match cannot fail the test.
        d.setCurrentIndex(-1);
        do {
            d.shuffle();
        } while (d.hasSameOrder(c));
        assertFalse(c.hasSameOrder(d));
    }

    @Test
    public void lookupsByItemAndByAddress() {
        Playlist p = playlist("a", 3);
        AudioItem copy = new AudioItem("t1", "", "t1.ogg", AudioItem.Type.ASSET);
        // indexOf with an item misses a separately built copy, while indexOf with its address
        // finds index 1.
        assertEquals(-1, p.indexOf(copy));
        assertEquals(1, p.indexOf(copy.uri));
        assertEquals(2, p.indexOf(p.getItem(2)));
        // areSame accepts the copy although its title, t1, differs from the list item's title,
        // t1.ogg.
        assertTrue(AudioItem.areSame(p.getItem(1), copy));
        assertFalse(AudioItem.areSame(null, copy));
        // Two empty items are never the same track.
        assertFalse(AudioItem.empty().isSameTrack(AudioItem.empty()));
        // With three tracks, index 3 is past the end and -1 is before the start; both give null.
        assertNull(p.getItem(3));
        assertNull(p.getUri(-1));
    }

    @Test
    public void audioItemKindsAndParcel() {
        AudioItem stream = new AudioItem("Radio", "Live", "http://127.0.0.1/live", AudioItem.Type.LIVE_STREAM);
        stream.artist = "Artist";
        // A live stream's address can be shared but it is not downloadable; a web file is both,
        // and an empty item has no shareable address.
        assertTrue(stream.type.isLiveStream());
        assertTrue(stream.hasShareableUri());
        assertFalse(stream.isDownloadable());
        AudioItem web = new AudioItem("Song", "", "http://127.0.0.1/a.ogg", AudioItem.Type.WEB_FILE);
        assertTrue(web.isDownloadable() && web.hasShareableUri() && !web.isAsset());
        assertFalse(AudioItem.empty().hasShareableUri());

        Bundle bundle = new Bundle();
        bundle.putParcelable("item", stream);
        // Writes the Bundle to a Parcel and reads it back from position 0 with AudioItem's class
        // loader so the item can be recreated; its artist and type must survive.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle back = parcel.readBundle(AudioItem.class.getClassLoader());
        AudioItem item = back.getParcelable("item");
        assertEquals("Artist", item.artist);
        assertEquals(AudioItem.Type.LIVE_STREAM, item.type);
        assertTrue(item.isSameTrack(stream));
    }

    @Test
    public void screensListsAndExpandability() {
        Context context = RuntimeEnvironment.getApplication();
        // Expandability is decided from a screen's types and files arrays, and these two screens'
        // arrays give opposite answers.
        assertTrue(Playlist.isExpandable(context, R.array.Audio410469_track_types, R.array.Audio410469_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio410729_track_types, R.array.Audio410729_track_files));

        // An expander made from a context uses the context's class name as the playlist id, as
        // checked below.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.path = "Audio410786/playlist_849189_702461_410786";
        Playlist p = builder.loadFromResources(context, R.array.Audio410786_track_files, R.array.Audio410786_track_titles,
                R.array.Audio410786_track_descriptions, R.array.Audio410786_track_types).build();
        assertEquals(context.getClass().getName(), p.id);
        // That screen's arrays list two tracks, the first an asset titled Tone 1.
        assertEquals(2, p.size());
        assertEquals("Tone 1", p.getItem(0).title);
        assertTrue(p.getItem(0).isAsset());
    }

    @Test
    public void cancelledExpanderBuildsNothing() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("a", null);
        // A new expander is pending; once cancelled it ignores addTracks, and build gives null.
        assertTrue(expander.isPending());
        expander.cancel();
        expander.addTracks(new String[] {"a"}, new String[] {"a"}, new String[] {"a"}, new String[] {"ASSET"});
        assertTrue(expander.items.isEmpty());
        assertNull(expander.build());
    }

    @Test
    public void loaderRoundTripFailureAndCancel() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = playlist("screen", 3);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(2);
        p.getItem(1).artist = "Artist";
        p.getItem(1).year = "2020";

        // Taken before writing, so the loader's timestamp must fall between this and the moment
        // after open.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).writePlaylist(context, "list.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // open already parses the file, which is why bad content below shows up as hasFailed right
        // after it.
        loader.open(context, "list.json");
        assertFalse(loader.hasFailed() || loader.isCancelled() || loader.isRunning());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist back = loader.readPlaylist(context);
        assertTrue(back.isSamePlaylist(p));
        // Folder, name, both modes, the current index and each item's artist, year and type all
        // come back from the file.
        assertEquals(Arrays.asList("Folder", "List", Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK, 2),
                Arrays.asList(back.folder, back.name, back.shuffleMode, back.repeatMode, back.getCurrentIndex()));
        assertEquals("Artist", back.getItem(1).artist);
        assertEquals("2020", back.getItem(1).year);
        assertEquals(AudioItem.Type.ASSET, back.getItem(1).type);
        assertEquals(3, back.size());

        // A file that is not a playlist leaves the loader failed, without throwing.
        FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("not json".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        bad.open(context, "bad.json");
        // Bad content only sets hasFailed, while a missing file makes open throw
        // FileNotFoundException.
        assertTrue(bad.hasFailed());

        try {
            new Playlist.PlaylistLoader().open(context, "missing.json");
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }

        // Cancelled loaders neither write nor read.
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(p);
        // The state field is set directly to cancel the loader; the writer then creates no file
        // and the reader leaves its timestamp at 0.
        writer.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        writer.writePlaylist(context, "cancelled.json");
        assertFalse(new File(context.getFilesDir(), "cancelled.json").exists());
        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        reader.open(context, "list.json");
        assertTrue(reader.isCancelled());
        assertEquals(0, reader.timestamp);
    }
}
