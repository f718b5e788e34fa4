/*
 * Runs SetRingtoneService on a web track served by a local HttpServer and checks the result
 * through MediaStore and RingtoneManager. For each sound type, the service must copy the
 * downloaded bytes into that type's standard folder, flag the row for the type, make it the type's
 * default and broadcast BROADCAST_RINGTONE_SET. A path the server does not serve must end in
 * BROADCAST_ERROR and leave the default unset.
 */
package com.cyvodor.wizkidnewsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * The whole served body; the copy in MediaStore must hold exactly these bytes.
	 */
	private static final byte[] TRACK = {1, 2, 3, 4, 5};

	private HttpServer server;
	private final List<String> broadcasts = new ArrayList<>();
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which setSound reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only this path is served; HttpServer answers any other path with 404.
		server.createContext("/music/joro.mp3", exchange -> {
			// The length header equals the body size, so the response is complete when the
			// exchange closes.
			exchange.sendResponseHeaders(200, TRACK.length);
			exchange.getResponseBody().write(TRACK);
			exchange.close();
		});
		server.start();
		IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
		filter.addAction(SetRingtoneService.BROADCAST_ERROR);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Delay 0 stops the server at once.
		server.stop(0);
	}

	/** Sends the intent a screen sends for the track at the path and runs the service on it. */
	private void setSound(String path, int type) {
		// The item's address points at this run's port on the loopback server.
		AudioItem item = new AudioItem("Joro", "", "http://127.0.0.1:" + server.getAddress().getPort() + path, AudioItem.Type.WEB_FILE);
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra("com.cyvodor.wizkidnewsongs.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.cyvodor.wizkidnewsongs.SetRingtoneService.AUDIO_FOLDER", "music");
		intent.putExtra("com.cyvodor.wizkidnewsongs.SetRingtoneService.RINGTONE_TYPE", type);
		// onHandleIntent is called directly on the test thread instead of through startService;
		// the main looper is then idled to deliver the local broadcast.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachTypeDefaultPointsAtTheCopiedTrack() throws Exception {
		// Entry i of the three arrays is one case: the sound type, the folder its copy must land
		// in and the column that must read 1.
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
		for (int i = 0; i < types.length; i++) {
			setSound("/music/joro.mp3", types[i]);
			// broadcasts keeps growing across the loop, so entry i is the result of the i-th call.
			assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(i));

			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
			try (Cursor row = context.getContentResolver().query(sound,
					new String[]{MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME, flags[i]}, null, null, null)) {
				assertTrue(row.moveToFirst());
				// The copy's file name is the last segment of the served path.
				assertEquals(folders[i], row.getString(0));
				assertEquals("joro.mp3", row.getString(1));
				assertEquals(1, row.getInt(2));
			}
			try (InputStream copy = context.getContentResolver().openInputStream(sound)) {
				assertArrayEquals(TRACK, copy.readAllBytes());
			}
		}
	}

	@Test
	public void trackThatCannotBeCopiedBroadcastsError() {
		setSound("/music/missing.mp3", RingtoneManager.TYPE_ALARM);
		assertEquals(List.of(SetRingtoneService.BROADCAST_ERROR), broadcasts);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
	}
}
