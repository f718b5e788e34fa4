/*
 * Runs the download service against an in-process HTTP server on a free local port and checks the
 * file it writes and the local broadcasts it sends. The server has three paths: one sends a 5 MiB
 * patterned body in one go, one sends the same body in 64 KiB chunks and stalls at 3 MiB until the
 * release latch opens, and one sends a small HTML page whose type each request marks as refused.
 * Most tests call onHandleIntent directly on the test thread. The cancel tests use a worker thread
 * or onStartCommand so that a CANCEL arrives while a download is running, or before one is queued.
 * A broadcast's name is the last dot-separated part of its action, read after the main looper is
 * drained.
 */
package com.cyvodor.wizkidnewsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String P = "com.cyvodor.wizkidnewsongs.";
    /**
     * 5 MiB, filled in setUp with a repeating byte pattern so the byte-for-byte comparison catches
     * lost or misplaced chunks.
     */
    private static final byte[] BIG = new byte[5 * 1024 * 1024];

    private final List<Intent> received = new ArrayList<>();
    /**
     * Holds the slow handler at 3 MiB until the cancel test has sent its cancel; tearDown also
     * opens it so a waiting handler is not left blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on the server's thread and polled on the test thread, hence volatile.
     */
    private volatile long sent;
    private HttpServer server;
    private String base;
    private FileDownloader downloader;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < BIG.length; i++) {
            // The cast to byte wraps, so the content cycles through 256 values.
            BIG[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Declares the exact length, which the test expects to come back as TOTAL_BYTES in the
            // progress broadcasts.
            exchange.sendResponseHeaders(200, BIG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BIG);
            }
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, BIG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // 5 MiB is exactly 80 chunks of 65536 bytes, so no write runs past the end of the
                // buffer.
                for (int off = 0; off < BIG.length; off += 65536) {
                    out.write(BIG, off, 65536);
                    out.flush();
                    sent = off + 65536;
                    // sent reaches 3 MiB after 48 chunks (48 × 65536 = 3145728), and the handler
                    // waits there for up to 10 seconds.
                    if (sent == 3 * 1024 * 1024) {
                        release.await(10, TimeUnit.SECONDS);
                    }
                }
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
        });
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // 6 is the length of "<html>", the only thing written.
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Listens for all five downloader broadcasts so the order of names can be checked.
        for (String name : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
    }

    @After
    public void tearDown() {
        // Opens the latch before stopping the server so the slow handler cannot sit waiting out
        // its timeout.
        release.countDown();
        server.stop(0);
    }

    private Intent request(String path, File to) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", base + path);
        intent.putExtra(P + "extra.TO_PATH", to.getPath());
        // text/html is the one refused type; the page path serves exactly that.
        ArrayList<String> refused = new ArrayList<>();
        refused.add("text/html");
        intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", refused);
        return intent;
    }

    /**
     * Drains the main looper first so broadcasts posted by the downloader are delivered before
     * they are read.
     */
    private List<String> names() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    private Intent last(String name) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent found = null;
        for (Intent intent : received) {
            if (intent.getAction().endsWith("." + name)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void downloadWritesTheFileAndReportsProgress() throws Exception {
        File to = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.mp3");
        // Runs on the test thread and returns only once the download has finished, so the file is
        // complete when it is read.
        downloader.onHandleIntent(request("/song.mp3", to));

        assertArrayEquals(BIG, Files.readAllBytes(to.toPath()));
        List<String> names = names();
        assertEquals("DOWNLOADING", names.get(0));
        assertEquals("DOWNLOADED", names.get(names.size() - 1));
        assertTrue(names.contains("PROGRESS"));
        assertEquals(BIG.length, last("PROGRESS").getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals(to.getAbsolutePath(), last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void missingPageAndRefusedTypeAreErrors() {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        downloader.onHandleIntent(request("/missing.mp3", new File(dir, "missing.mp3")));
        // The server has no handler for this path and answers 404; the error message is expected
        // to carry that code.
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        received.clear();

        downloader.onHandleIntent(request("/page.html", new File(dir, "page.html")));
        assertEquals("ERROR", names().get(names().size() - 1));
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        // A refused type is expected to leave no file at the target path.
        assertFalse(new File(dir, "page.html").exists());
    }

    @Test
    public void cancelOfTheRunningAddressStopsIt() throws Exception {
        File to = new File(RuntimeEnvironment.getApplication().getCacheDir(), "slow.mp3");
        // A separate thread, because onHandleIntent blocks while the server stalls at 3 MiB.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request("/slow.mp3", to)));
        worker.start();
        long deadline = System.currentTimeMillis() + 10000;
        // Waits up to 10 seconds for the server to reach the stall point, so the cancel lands in
        // the middle of the download.
        while (sent < 3 * 1024 * 1024 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL");
        cancel.putExtra(P + "extra.FROM_URI", base + "/slow.mp3");
        // A CANCEL with the same FROM_URI as the running download, sent through onStartCommand.
        downloader.onStartCommand(cancel, 0, 2);
        // Unblocks the stalled server so the worker can return before the join times out.
        release.countDown();
        worker.join(10000);

        List<String> names = names();
        assertNotNull(last("CANCELLED"));
        assertFalse(names.contains("DOWNLOADED"));
        // A cancelled download is expected to leave no partial file behind.
        assertFalse(to.exists());
    }

    @Test
    public void cancelOfAnotherAddressLeavesTheQueueAlone() throws Exception {
        File to = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.mp3");
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", base + "/other.mp3");
        // This cancel names an address that is neither queued nor running.
        downloader.onStartCommand(cancel, 0, 1);
        downloader.onStartCommand(request("/song.mp3", to), 0, 2); // runs after the cancel on the service's thread
        long deadline = System.currentTimeMillis() + 10000;
        // Each names() call drains the main looper, so broadcasts posted from the service's thread
        // show up while polling.
        while (!names().contains("DOWNLOADED") && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals("DOWNLOADING", names().get(0));
        assertEquals("DOWNLOADED", names().get(names().size() - 1));
        assertFalse(names().contains("ERROR") || names().contains("CANCELLED"));
    }
}
