/*
 * Robolectric tests check AudioCacheService as it downloads from a local HTTP server, caches and
 * pins files, records its map in per-list files and deletes entries. Local broadcasts from the
 * cache and from FileDownloader are collected into received. run() plays the system's part: it
 * hands each started intent to the one cache instance, runs the named IntentService workers inline
 * on the test thread, and keeps any other intent in others. Work that the code shown leaves to
 * other threads is awaited by polling the main looper against a deadline.
 */
package com.cyvodor.wizkidnewsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.cyvodor.wizkidnewsongs.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.cyvodor.wizkidnewsongs.";
    private static final String LIST = "audio_cache.dat";
    private static final String OTHER = "other_cache.dat";
    private static final String OLD = "Audio410729_cache.dat";
    /**
     * Short class names of the IntentService workers that run() builds and runs; started intents
     * for any other class go to others.
     */
    private static final List<String> WORKERS =
            Arrays.asList(".FileDownloader", ".AudioCacheLoader", ".AudioCacheSaver", ".AudioCacheUpdater");
    /**
     * Five megabytes, so a download is large enough for the slow handler to stop partway through.
     */
    private static final byte[] SONG = new byte[5 * 1024 * 1024];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final List<Intent> others = new ArrayList<>();
    /**
     * holding is counted down once /slow.mp3 has sent 1 MB, and release lets it send the rest.
     * Teardown also counts release down, so a handler is never left waiting for its 10 second
     * limit.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final CountDownLatch holding = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // The static array is filled again in each setUp with the byte pattern of i*7, so a saved
        // file can be compared byte for byte with what the server sent.
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) (i * 7);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        // Sends 1 MB, holds until released, then the rest.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, 1024 * 1024);
                out.flush();
                holding.countDown();
                release.await(10, TimeUnit.SECONDS);
                out.write(SONG, 1024 * 1024, SONG.length - 1024 * 1024);
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
        });
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            // Exactly six bytes of HTML with a text/html type, which the download tests expect to
            // end in ERROR.
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // An intent filter matches only if every category of the broadcast is in the filter;
        // adding DEFAULT lets broadcasts that carry that category reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only create() is called; start commands reach the service through run() or direct
        // onStartCommand calls.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (String name : new String[] {LIST, OTHER, OLD}) {
            // Clears each list file's registration so that the next test's service does not start
            // with this test's map in memory.
            AudioCacheService.registerCache(name, null);
        }
        release.countDown();
        server.stop(0);
    }

    /** The host's part: hands each started intent to its service until none is left. */
    private void run() throws Exception {
        while (true) {
            // Idling first delivers posted work, which may start more services, before the queue
            // is read again.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getShortClassName();
            if (name.equals(".AudioCacheService")) {
                // Every cache command goes to the same instance with start id 1.
                cache.onStartCommand(intent, 0, 1);
            } else if (WORKERS.contains(name)) {
                Class<? extends IntentService> type = Class.forName(P + name.substring(1)).asSubclass(IntentService.class);
                ServiceController<? extends IntentService> worker = Robolectric.buildService(type, intent).create();
                // onHandleIntent is protected, so it is called by reflection. That runs the worker
                // to its end on the test thread instead of on the IntentService's own thread.
                Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(worker.get(), intent);
                worker.destroy();
            } else {
                others.add(intent);
            }
        }
    }

    /**
     * An explicit intent to AudioCacheService for one of its actions, carrying the full URL on the
     * local server.
     */
    private Intent request(String action, String path) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", base + path);
    }

    private int count(String action) {
        // LocalBroadcastManager delivers through the main looper, so the looper is idled before
        // counting, or recent broadcasts would be missed.
        shadowOf(Looper.getMainLooper()).idle();
        int n = 0;
        for (Intent intent : received) {
            n += intent.getAction().equals(action) ? 1 : 0;
        }
        return n;
    }

    /** Waits for work done on other threads (AsyncTask, FileDownloader's own). */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up silently after 10 seconds; the caller's assertion reports the failure.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void await(String action, int n) throws InterruptedException {
        waitFor(() -> count(action) >= n);
        // Checks for an exact count, so an extra broadcast of the same action fails the test too.
        assertEquals(n, count(action));
    }

    @Test
    public void downloadIsCachedSavedAndReadBackByANewService() throws Exception {
        cache.changeFile(LIST); // as a screen does once bound
        app.startService(request("DOWNLOAD", "/song.mp3"));
        run();

        CacheItem item = cache.getCacheItem(base + "/song.mp3");
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        File file = new File(item.fileName);
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals(1, count(P + "AudioCache.broadcast.DOWNLOADED"));
        assertEquals(1, count(P + "AudioCache.broadcast.SAVED"));
        // The service must have left the foreground once the download and the save were done.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A new process: nothing in memory, the map is read back from the list file.
        controller.destroy();
        shadowOf(app).clearStartedServices();
        // Clearing the registration as well as destroying the service leaves nothing in memory, so
        // the new service can only get its map from the list file.
        AudioCacheService.registerCache(LIST, null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", LIST));
        run();
        // The map was loaded by LOAD_CACHE, so changing to the same file must start no further
        // service.
        cache.changeFile(LIST);
        assertNull(shadowOf(app).getNextStartedService());
        item = cache.getCacheItem(base + "/song.mp3");
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertEquals(file.getPath(), item.fileName);

        // An entry reset to NONE (cache not kept) loses its file.
        cache.setStatus(base + "/song.mp3", CacheState.NONE);
        assertFalse(file.exists());
        assertEquals(1, count(P + "AudioCache.broadcast.DELETED"));
    }

    @Test
    public void autoplayThenAlreadyInCacheThenDelete() throws Exception {
        // FLAG_IMMUTABLE PendingIntent aimed at AudioService. When it is sent it reaches run() as
        // an ordinary started service and lands in others.
        PendingIntent play = PendingIntent.getService(app, 1,
                new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(request("DOWNLOAD", "/song.mp3")
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play));
        run();
        assertEquals(1, others.size());
        assertEquals(P + "audio.action.PLAY", others.get(0).getAction());
        File file = new File(cache.getFilePath(base + "/song.mp3"));
        assertTrue(file.exists());

        // A second DOWNLOAD downloads nothing and leaves the service out of the foreground.
        app.startService(request("DOWNLOAD", "/song.mp3"));
        run();
        assertEquals(1, count(P + "AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertEquals(1, count(P + "AudioCache.broadcast.DOWNLOADED"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        app.startService(request("DELETE", "/song.mp3"));
        run();
        // The deletion finishes off the calling thread, so the test waits for its broadcast before
        // checking the file.
        await(P + "AudioCache.broadcast.DELETED", 1);
        assertFalse(file.exists());
        assertFalse(cache.getCacheItem(base + "/song.mp3").pinned);
        // After deletion the entry stays in the map, unpinned and READY, instead of being removed.
        assertEquals(CacheState.READY, cache.getCacheItem(base + "/song.mp3").state);
    }

    @Test
    public void downloadFinishedForAnotherListIsRecordedInItsFile() throws Exception {
        String url = base + "/song.mp3";
        cache.changeFile(LIST);
        // Called directly, not through run(), so that the services it starts stay queued and can
        // be taken one at a time.
        cache.onStartCommand(request("DOWNLOAD", "/song.mp3"), 0, 1);
        shadowOf(app).getNextStartedService(); // LIST's loader: nothing to load
        Intent download = shadowOf(app).getNextStartedService();
        // The list is switched while the download is still only queued, so the download ends while
        // another list is current.
        cache.changeFile(OTHER); // saves LIST, loads OTHER
        app.startService(download);
        run();

        // The finished download must be written to LIST's file, while the current map, now
        // OTHER's, has no entry for it.
        CacheItem item = AudioCacheMap.load(app, LIST).getItem(url);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertTrue(new File(item.fileName).exists());
        assertFalse(cache.isInCache(url));
        assertEquals(1, count(P + "AudioCache.broadcast.DOWNLOADED"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadFailedForAnotherListLeavesTheForeground() throws Exception {
        String url = base + "/page.html";
        cache.changeFile(LIST);
        // Cleared before the command so that the next started service taken is the download
        // itself.
        shadowOf(app).clearStartedServices(); // LIST's loader, if any: nothing to load
        cache.onStartCommand(request("DOWNLOAD", "/page.html"), 0, 1);
        Intent download = shadowOf(app).getNextStartedService();
        cache.changeFile(OTHER);
        app.startService(download);
        run();

        // The failure must clear the pending mark even though its list is no longer current.
        assertFalse(cache.isPending(url));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void prefetchMergesAScreensOwnListIntoTheCurrentOneAndDeletesIt() throws Exception {
        // An old per-screen list file with one downloaded entry.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setState("http://host/old.mp3", CacheState.DOWNLOADED);
        old.save(app, OLD);
        cache.changeFile(LIST); // as 410729 does once bound
        cache.prefetch(OLD);
        run();

        assertEquals(CacheState.DOWNLOADED, cache.getCacheItem("http://host/old.mp3").state);
        // The old file is deleted away from the test thread, so its removal is awaited.
        waitFor(() -> !app.getFileStreamPath(OLD).exists());
        assertFalse(app.getFileStreamPath(OLD).exists());
        cache.prefetch(OLD);
        // The old file is gone, so a second prefetch has nothing to merge and starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelOfARunningDownloadEndsCancelled() throws Exception {
        String url = base + "/slow.mp3";
        cache.onStartCommand(request("DOWNLOAD", "/slow.mp3"), 0, 1);
        // Here FileDownloader works on its own thread, as on a device, so that the cancel meets it running.
        Intent download = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        // onStartCommand of the IntentService hands the intent to its own worker thread, so the
        // download really is running when the cancel arrives.
        downloader.get().onStartCommand(download, 0, 1);
        assertTrue(holding.await(10, TimeUnit.SECONDS));
        // Delivers the posted state change that marks the entry as DOWNLOADING.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheState.DOWNLOADING, cache.getCacheItem(url).state);

        cache.cancelDownload(url);
        // The cancel arrives as a new start command, with start id 2, to the downloader that is
        // already running.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy(); // the host ends a service that stopped itself
        release.countDown();
        // Two CANCELLED broadcasts are expected: one answering the cancel, and one from the worker
        // once the released transfer stops.
        await(P + "FileDownloader.broadcast.CANCELLED", 2); // the cancel's answer, then the worker's

        assertEquals(CacheState.CANCELLED, cache.getCacheItem(url).state);
        assertEquals(0, count(P + "AudioCache.broadcast.ERROR"));
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlAnswerEndsInError() throws Exception {
        app.startService(request("DOWNLOAD", "/page.html"));
        run();
        assertEquals(CacheState.ERROR, cache.getCacheItem(base + "/page.html").state);
        assertEquals(1, count(P + "AudioCache.broadcast.ERROR"));
        // No file may be left behind for a failed download.
        assertFalse(new File(cache.getFilePath(base + "/page.html")).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
