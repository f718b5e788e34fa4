/*
 * Drives the Audio410469 playlist screen under Robolectric, with AppStart standing in for the
 * host. Each test starts from a set-up screen whose three rows are two asset tones and a live
 * radio item. It acts through clicks, option items and context menus, and after each action lets
 * runHost deliver started service intents. It then checks texts, dialogs, toasts, shared
 * preferences, ringtone settings and started activities. A local JDK HttpServer serves the live
 * stream's status page.
 */
package com.cyvodor.wizkidnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio410469Test {

	private final Application app = RuntimeEnvironment.getApplication();
	private final AppStart host = new AppStart();
	private ActivityController<Audio410469> controller;
	private Audio410469 screen;

	@Before
	public void start() throws Exception {
		host.giveMediaInfo("Audio410469");
		host.registerServices();
		controller = Robolectric.buildActivity(Audio410469.class).setup();
		screen = controller.get();
		host.runHost();
	}

	/** The app's statics (LocalBroadcastManager's receivers, the manager's playlist) outlive a test. */
	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		host.stopServices();
		// Clearing the static playlist makes the next test's screen load its list afresh.
		Audio410469_PlaylistManager.setCurrentPlaylist(null);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private View row(int position) {
		// Only rows the layout manager has laid out are found; a row off screen gives null.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
	}

	private void click(View view) throws Exception {
		view.performClick();
		host.runHost();
	}

	private void menu(int id) throws Exception {
		shadowOf(screen).clickMenuItem(id);
		host.runHost();
	}

	/** Opens the row's context menu and picks its entry of the group (1 ringtone ... 6 track info). */
	private void contextMenu(int position, int group) throws Exception {
		pick(position, group);
		host.runHost();
	}

	private void pick(int position, int group) {
		// Builds the context menu the row would show and calls the screen's handler with the first
		// item in the wanted group, as a long press and tap would. It fails when the group is
		// absent, as group 1 is without telephony.
		ContextMenu menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				screen.onContextItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no context menu entry " + group);
	}

	private String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsTheTracksAndATappedRowPlays() throws Exception {
		// Three rows: the two asset tracks, and the live item at position 2.
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Live radio", ((TextView) row(2).findViewById(R.id.title)).getText().toString());
		assertEquals("No track", text(R.id.track_title));

		click(row(0));
		assertEquals("Tone 1", text(R.id.track_title));
		// giveMediaInfo gave every track 180000 ms, which shows as "3:00".
		assertEquals("3:00", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void pausePlayNextPreviousAndSeekBar() throws Exception {
		click(row(0));
		click(screen.findViewById(R.id.pause));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(screen.findViewById(R.id.play));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("Tone 1", text(R.id.track_title));

		click(screen.findViewById(R.id.next));
		assertEquals("Tone 2", text(R.id.track_title));
		click(screen.findViewById(R.id.prev));
		assertEquals("Tone 1", text(R.id.track_title));

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// Calls the listener as a user's drag would, with fromUser true; 61000 ms should show as
		// "1:01" and move the bar there.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
		host.runHost();
		assertEquals("1:01", text(R.id.time_current));
		assertEquals(61000, seekBar.getProgress());
	}

	@Test
	public void indicatorsAndMenuItemsChangeTheSharedModes() throws Exception {
		// The modes live in a preferences file named for AudioActivity, not for this screen, so
		// every playlist screen shares them; the Audio410786 check below relies on that.
		SharedPreferences modes = app.getSharedPreferences("com.cyvodor.wizkidnewsongs.AudioActivity", 0);
		click(screen.findViewById(R.id.indicator_shuffle));
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
		click(screen.findViewById(R.id.indicator_repeat));
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));

		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_all);
		assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));

		// A second playlist screen opened afterwards must show repeat-all checked, read from the
		// shared preference.
		ActivityController<Audio410786> other = Robolectric.buildActivity(Audio410786.class).setup();
		try {
			host.runHost();
			assertTrue(shadowOf(other.get()).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
		} finally {
			other.pause().stop().destroy();
		}
	}

	@Test
	public void shareFromTheMenuAndARowSendsTheListeningToText() throws Exception {
		click(row(1));
		menu(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Tone 2", sent.getStringExtra(Intent.EXTRA_TEXT));

		// Group 4 on the live row shares it; the text carries the stream's URI as well as its
		// title.
		contextMenu(2, 4);
		sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Live radio http://127.0.0.1:8000/live", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsAnAssetsTags() throws Exception {
		// The asset lies under the screen's folder, as findAsset searches it. Keying by
		// descriptor, offset and length matches giveMediaInfo's second form, so artist and year
		// join the title already given.
		AssetFileDescriptor afd = app.getAssets().openFd("Audio410469/playlist_849189_702461_410469/track1.ogg");
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		afd.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Wizkid");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2014");
		contextMenu(0, 6);
		assertEquals("Tone 1", dialogText(R.id.title_text));
		assertEquals("Wizkid", dialogText(R.id.artist_text));
		assertEquals("2014", dialogText(R.id.year_text));
	}

	/** The status page is served on the stream's own host and port (the item points at the test's server). */
	@Test
	public void trackInfoShowsALiveStreamsListenersAndBitrate() throws Exception {
		// Port 0 lets the system choose a free port, which is read back below to point the live
		// item at this server.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The checks below expect this one comma-separated line to yield 3 of 7 listeners, 128
		// kbps and the title Ojuelegba.
		byte[] page = "<html><body>3,1,9,100,7,128,Ojuelegba</body></html>".getBytes("UTF-8");
		server.createContext("/7.html", exchange -> {
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			// The playlist item's uri is changed in place, so the screen's next status request
			// goes to the test server.
			Audio410469_PlaylistManager.getCurrentPlaylist().getItem(2).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
			contextMenu(2, 6);
			// The first request through java.net under Robolectric takes a while.
			for (int i = 0; i < 20 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
				host.runHost();
			}
		} finally {
			// Stopped in finally so a failing wait does not leave the port bound.
			server.stop(0);
		}
		// The title gains the stream's current song after a blank line.
		assertEquals("Live radio\n\nOjuelegba", dialogText(R.id.title_text));
		String stream = dialogText(R.id.shoutcast_text);
		assertTrue(stream, stream.contains("Listeners: 3 of 7"));
		assertTrue(stream, stream.contains("Bitrate: 128 kbps"));
	}

	/** Rotated while an asset's tags are read: the list is loaded anew and the asset's folder is not known yet. */
	@Test
	public void rotatedWhileAnAssetsInfoIsReadDropsTheReadingAndLoadsTheList() throws Exception {
		// Uses pick rather than contextMenu, holding back runHost so the tag reading is still
		// pending when the activity is recreated.
		pick(0, 6);
		screen = controller.recreate().get();
		// The platform shows the restored progress dialog again, which prepares it.
		screen.showDialog(3);
		host.runHost();
		assertNull(screen.pendingItem);
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	/** Opened while the manager is busy loading: the list it loaded before is shown. */
	@Test
	public void openedWhileTheManagerLoadsShowsTheListItHolds() throws Exception {
		// Marks the manager's status as LOADING in its own preferences file before a second screen
		// opens, so that screen cannot wait for a load to finish.
		app.getSharedPreferences("com.cyvodor.wizkidnewsongs.Audio410469.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
		ActivityController<Audio410469> other = Robolectric.buildActivity(Audio410469.class).setup();
		try {
			assertEquals(3, ((RecyclerView) other.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
		} finally {
			other.pause().stop().destroy();
		}
	}

	/** The user's grant of "modify system settings" for the app. */
	private void writeSettings(int mode) {
		// Sets the app-op directly, because the platform records this grant as an app-op rather
		// than as a runtime permission.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	@Test
	public void soundsAskForThePermissionsThenAreSetAndALiveStreamIsRefused() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// MODE_ERRORED means the app may not write settings, so the first sound request must ask
		// for that grant.
		writeSettings(AppOpsManager.MODE_ERRORED);
		contextMenu(0, 1);
		// Settings first: the confirm dialog leads to the system's write-settings screen.
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		// The grant is switched on before the result comes back, as it would be after the user
		// allowed it on the system screen.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		// Then storage.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Robolectric only records the permission request, so the result is handed to the screen
		// with the request code it used.
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		host.runHost();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

		// Groups 2 and 3 on the second asset set the notification and alarm sounds once both
		// grants are in place.
		contextMenu(1, 2);
		contextMenu(1, 3);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

		// The live item cannot become a sound, and the screen refuses it with a toast.
		contextMenu(2, 3);
		assertEquals("A live stream can't be set as alarm sound.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aStatusPageThatCannotBeHadLeavesTheTitleAndDescription() throws Exception {
		// Points the live item at a local address from which the test expects no status page.
		Audio410469_PlaylistManager.getCurrentPlaylist().getItem(2).uri = "http://127.0.0.1:9/live";
		contextMenu(2, 6);
		for (int i = 0; i < 20 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
			host.runHost();
		}
		assertEquals("Live radio", dialogText(R.id.title_text));
		// Without a status, the stream section is hidden and the item's description stays.
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("A live stream on this machine", dialogText(R.id.description_text));
	}

	@Test
	public void withoutTelephonyNoRingtoneIsOfferedAndARefusedPermissionSetsNothing() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// PHONE_TYPE_NONE means a device without telephony; under it, the menu must offer no
		// ringtone group (1).
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		ContextMenu menu = new ContextMenuBuilder(screen);
		row(0).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			assertTrue(menu.getItem(i).getGroupId() != 1);
		}

		contextMenu(0, 2);
		// Denying storage must leave the notification sound unset.
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
		host.runHost();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void refreshExpandsAndSavesAndStopThenRestartLoads() throws Exception {
		Playlist first = Audio410469_PlaylistManager.getCurrentPlaylist();
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		// Clicked without runHost, so the refresh item can be seen showing its progress bar while
		// the work is pending.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		host.runHost();
		assertNull(refresh.getActionView());
		Playlist expanded = Audio410469_PlaylistManager.getCurrentPlaylist();
		// Refresh replaces the playlist object, saves it as JSON in the app's files, and marks the
		// status SAVED.
		assertNotSame(first, expanded);
		assertEquals(PlaylistStatus.SAVED, Audio410469_PlaylistManager.readStatus(screen));
		assertTrue(app.getFileStreamPath("Audio410469_playlist.json").isFile());

		// Stopping and restarting must reload from that file into a new Playlist of three items,
		// which the adapter holds as the same objects.
		controller.pause().stop();
		host.runHost();
		controller.restart().resume();
		host.runHost();
		Playlist loaded = Audio410469_PlaylistManager.getCurrentPlaylist();
		assertNotSame(expanded, loaded);
		assertEquals(3, loaded.size());
		assertSame(loaded.getItem(0), ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0));
	}

	@Test
	public void upLeadsHome() throws Exception {
		menu(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
