/*
 * Runs each screen's playlist manager, loaded by reflection, through load, expand, save and cancel
 * jobs, then checks the broadcasts it sends and the playlist it leaves behind. Every job runs on
 * the test thread by calling onHandleIntent directly. The main looper is then idled so the local
 * broadcasts reach the receiver that setUp registers, which records them in order. The current
 * playlist and the stored status belong to the manager class and are reached through static
 * methods invoked with no instance, so each test clears the playlist first and reads it back by
 * reflection. Saved files live in the app's files directory, where a later load finds them.
 */
package com.cyvodor.wizkidnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each playlist manager's jobs, driven with the action and extra names its screen sends.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra names share one prefix for every screen, unlike action names, which carry the screen
     * through prefix.
     */
    private static final String EXTRA = "com.cyvodor.wizkidnewsongs.PlaylistManager.extra.";

    /**
     * Each row becomes one run of every test, and {0} puts the screen in that run's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"410469"}, {"410729"}, {"410732"}, {"410745"}, {"410786"}});
    }

    private final String screen;
    private final String prefix;
    private final String filename;
    /**
     * Resolved by name in setUp, so a screen without a manager class fails there with
     * ClassNotFoundException.
     */
    private Class<? extends IntentService> managerClass;
    private Context context;
    /**
     * Every recorded broadcast, in arrival order; tests clear it between steps so actions() shows
     * only the latest job's output.
     */
    private final List<Intent> received = new ArrayList<Intent>();

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
        // Both the action names sent and the broadcasts expected hang off this per-screen prefix.
        this.prefix = "com.cyvodor.wizkidnewsongs.Audio" + screen + ".PlaylistManager.";
        // Name of the file in the app's files directory that load reads and save writes.
        this.filename = "Audio" + screen + "_playlist.json";
    }

    @SuppressWarnings("unchecked")
    @Before
    public void setUp() throws Exception {
        managerClass = (Class<? extends IntentService>) Class.forName(
                "com.cyvodor.wizkidnewsongs.Audio" + screen + "_PlaylistManager");
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are recorded; anything else the manager sends is not seen by
        // the tests.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent that carries the default category matches only a filter that lists it, so this
        // keeps such broadcasts from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered; LocalBroadcastManager delivers to it on the main
        // looper, which handle idles.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The current playlist is held statically, so clearing it keeps one test or screen from
        // seeing the previous one's playlist.
        setCurrentPlaylist(null);
    }

    /**
     * Finds a per-screen string array such as Audio410469_track_files by name; getIdentifier gives
     * 0 when no such array exists.
     */
    private int array(String kind) {
        return context.getResources().getIdentifier("Audio" + screen + "_track_" + kind, "array",
                context.getPackageName());
    }

    /**
     * Invokes a one-argument static method with no instance; getDeclaredMethod finds methods
     * declared on the manager class itself, private ones included, and setAccessible lets them be
     * called.
     */
    private Object call(String method, Class<?> type, Object arg) throws Exception {
        Method m = managerClass.getDeclaredMethod(method, type);
        m.setAccessible(true);
        return m.invoke(null, arg);
    }

    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        call("setCurrentPlaylist", Playlist.class, playlist);
    }

    private Playlist getCurrentPlaylist() throws Exception {
        Method m = managerClass.getDeclaredMethod("getCurrentPlaylist");
        m.setAccessible(true);
        return (Playlist) m.invoke(null);
    }

    private PlaylistStatus readStatus() throws Exception {
        // The application context is a ContextWrapper, so it fits the parameter type this method
        // is looked up by.
        Method m = managerClass.getDeclaredMethod("readStatus", android.content.ContextWrapper.class);
        m.setAccessible(true);
        return (PlaylistStatus) m.invoke(null, context);
    }

    private IntentService create() {
        // Runs the service's onCreate only; jobs reach it through handle rather than through
        // startService.
        return Robolectric.buildService(managerClass).create().get();
    }

    private void handle(IntentService service, Intent intent) throws Exception {
        // onHandleIntent is looked up on IntentService, and invoking that Method dispatches to the
        // manager's override.
        Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(service, intent);
        // Local broadcasts sent during the job wait on the main looper and reach the receiver only
        // once it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent load(long maxAge) {
        Intent intent = new Intent(prefix + "action.LOAD", null, context, managerClass);
        intent.putExtra(EXTRA + "FILENAME", filename);
        // The file is rejected as STALE when it is older than this; 0 accepts any age, as
        // fileOlderThanMaxAgeIsStale shows.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /** What the screen's expandPlaylist sends, after handing the manager a bare playlist. */
    private Intent expand() throws Exception {
        // A bare playlist with the screen's id and folder and no tracks added; the manager fills
        // it from the four arrays below.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("com.cyvodor.wizkidnewsongs.Audio" + screen, null);
        builder.path = "Audio" + screen + "/playlist_849189_702461_" + screen;
        // The manager expands whatever playlist is current, so it is set before the intent is
        // handled; tests that clear it afterwards get ERROR_EXPANDING.
        setCurrentPlaylist(builder.build());
        Intent intent = new Intent(prefix + "action.EXPAND", null, context, managerClass);
        intent.putExtra(EXTRA + "FILES_RES_ID", array("files"));
        intent.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
        intent.putExtra(EXTRA + "FILENAME", filename);
        // With this flag the expansion is followed by a save to filename, which adds
        // PLAYLIST_SAVED to the broadcasts.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private List<String> actions() {
        List<String> names = new ArrayList<String>();
        for (Intent intent : received) {
            // Strips prefix plus broadcast. so results read as PLAYLIST_LOADED and the like; every
            // recorded action has that prefix because the filter lists no other.
            names.add(intent.getAction().substring((prefix + "broadcast.").length()));
        }
        return names;
    }

    /**
     * Track i must come from entry i of the files, titles and types arrays; descriptions are not
     * compared, and the type is matched by its enum name.
     */
    private void assertTracksOfArrays(Playlist playlist) {
        Resources res = context.getResources();
        String[] files = res.getStringArray(array("files"));
        String[] titles = res.getStringArray(array("titles"));
        String[] types = res.getStringArray(array("types"));
        assertEquals(files.length, playlist.size());
        for (int i = 0; i < files.length; i++) {
            AudioItem item = playlist.getItem(i);
            assertEquals(files[i], item.uri);
            assertEquals(titles[i], item.title);
            assertEquals(types[i], item.type.name());
        }
        assertEquals("Audio" + screen + "/playlist_849189_702461_" + screen, playlist.folder);
        for (String file : files) {
            // Entries starting with http are web tracks; every other file must exist under
            // src/main/assets in the playlist's folder, a path relative to the working directory,
            // so the test must run from the module folder.
            if (!file.startsWith("http")) {
                assertTrue(file, new File("src/main/assets/" + playlist.folder + "/" + file).isFile());
            }
        }
    }

    @Test
    public void loadMissingThenExpandSavesThenLoadGivesTheSameTracks() throws Exception {
        // One instance handles the failed load and the expansion; the last load uses a new
        // instance to show the result comes from the file and the status.
        IntentService manager = create();
        handle(manager, load(86400000L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), actions());
        assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));

        received.clear();
        handle(manager, expand());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        Playlist expanded = getCurrentPlaylist();
        assertTracksOfArrays(expanded);
        assertTrue(new File(context.getFilesDir(), filename).isFile());
        assertEquals(PlaylistStatus.SAVED, readStatus());

        received.clear();
        // Without this the loaded playlist could not be told apart from the one the expansion left
        // behind.
        setCurrentPlaylist(null);
        handle(create(), load(86400000L));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), actions());
        assertEquals(filename, received.get(0).getStringExtra(EXTRA + "FILENAME"));
        Playlist loaded = getCurrentPlaylist();
        assertEquals(expanded.id, loaded.id);
        assertTrue(loaded.isSamePlaylist(expanded));
        assertTrue(loaded.hasSameOrder(expanded));
        assertTracksOfArrays(loaded);
        // Status moves from SAVED after the save to FRESH after a load within the max age.
        assertEquals(PlaylistStatus.FRESH, readStatus());
    }

    @Test
    public void fileOlderThanMaxAgeIsStale() throws Exception {
        // Expanding saves the file that the loads below read.
        handle(create(), expand());
        // Sleeping 20 ms makes the file at least 20 ms old, past the 5 ms max age used next, so
        // the load must call it STALE.
        Thread.sleep(20);
        received.clear();
        setCurrentPlaylist(null);
        handle(create(), load(5L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), actions());
        assertEquals("STALE", received.get(0).getStringExtra(EXTRA + "STATUS"));
        // A stale file is not loaded into the current playlist.
        assertNull(getCurrentPlaylist());

        // A max age of 0, as createLoadIntent sends, takes a file of any age.
        received.clear();
        handle(create(), load(0L));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), actions());
    }

    @Test
    public void fileThatIsNotAPlaylistIsALoadingError() throws Exception {
        // The single byte x is not a playlist; max age 0 keeps age out of the verdict, so only the
        // content can fail.
        Files.write(new File(context.getFilesDir(), filename).toPath(), "x".getBytes("UTF-8"));
        handle(create(), load(0L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), actions());
        assertEquals("ERROR_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus());
    }

    @Test
    public void audioServiceIsGivenTheExpandedPlaylist() throws Exception {
        // Created before the expansion and destroyed before asserting; assertSame shows it holds
        // the very object the manager made current.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        handle(create(), expand());
        Playlist held = audio.get().getPlaylist();
        audio.destroy();
        assertSame(getCurrentPlaylist(), held);
    }

    @Test
    public void cancelStopsLoadAndExpand() throws Exception {
        handle(create(), expand());
        received.clear();
        setCurrentPlaylist(null);

        IntentService manager = create();
        // CANCEL goes through onStartCommand, not onHandleIntent, and leaves this instance
        // cancelled for both the load and the expansion it handles next.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, context, managerClass), 0, 1);
        handle(manager, load(0L));
        // A cancelled load is reported with ERROR, not PLAYLIST_NOT_LOADED, and sets no current
        // playlist.
        assertEquals(Arrays.asList("ERROR"), actions());
        assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertNull(getCurrentPlaylist());

        // The cancelled expansion is reported and the bare playlist is not replaced.
        received.clear();
        Intent intent = expand();
        // expand() installs the bare playlist, so it is captured here to compare by identity after
        // the cancelled job.
        Playlist bare = getCurrentPlaylist();
        handle(manager, intent);
        assertFalse(actions().contains("PLAYLIST_EXPANDED"));
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertTrue(bare == getCurrentPlaylist());
    }

    @Test
    public void expandWithoutPlaylistAndSaveWithoutFilenameAreErrors() throws Exception {
        IntentService manager = create();
        Intent intent = expand();
        // The intent is kept, but the bare playlist it installed is removed, leaving the manager
        // nothing to expand.
        setCurrentPlaylist(null);
        handle(manager, intent);
        assertEquals("ERROR_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));

        received.clear();
        // SAVE without a FILENAME extra ends in ERROR_SAVING, and no file with the screen's name
        // appears.
        handle(manager, new Intent(prefix + "action.SAVE", null, context, managerClass));
        assertEquals(Arrays.asList("ERROR"), actions());
        assertEquals("ERROR_SAVING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertFalse(new File(context.getFilesDir(), filename).exists());
    }
}
