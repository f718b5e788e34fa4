/*
 * Robolectric tests drive the Audio410786 screen through its track list, its player controls, the
 * shuffle and repeat modes, sharing, track info, setting sounds and the up button. Before each
 * test, AppStart is given media info and registers services, and only then is the activity built.
 * Every user action is followed by host.runHost() before anything is checked. Helpers find views
 * by id, click them, pick context menu items by group, read the screen's audio service by
 * reflection and gather a dialog's visible text. Teardown ends the screen and the services and
 * clears the manager's current playlist, so no list carries over into the next test.
 */
package com.cyvodor.wizkidnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Audio410786Test {

	/**
	 * The asset folder that holds track1.ogg. The metadata test opens the asset from this path so
	 * that the descriptor, offset and length it registers are the ones the screen's retriever is
	 * given.
	 */
	private static final String FOLDER = "Audio410786/playlist_849189_702461_410786/";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shared by start and stop, and by every helper that performs an action.
	 */
	private final AppStart host = new AppStart();
	private ActivityController<Audio410786> controller;
	private Audio410786 screen;

	@Before
	public void start() throws Exception {
		// Media info and services are set up before setup() so that the activity's create and
		// resume steps already find them.
		host.giveMediaInfo("Audio410786");
		host.registerServices();
		// setup() takes the activity through create, start, postCreate, resume and visible, so
		// views and the options menu exist when the tests begin.
		controller = Robolectric.buildActivity(Audio410786.class).setup();
		screen = controller.get();
		host.runHost();
	}

	/** The screen and the services go, and the list the screen handed its manager with them. */
	@After
	public void stop() throws Exception {
		// The lifecycle is run backwards, and the host is run once more so that work started by
		// pause, stop and destroy finishes before the services are stopped.
		controller.pause().stop().destroy();
		host.runHost();
		host.stopServices();
		// liveStream and the recreate test put a list into this static; clearing it keeps later
		// screens from starting with that list.
		Audio410786_PlaylistManager.setCurrentPlaylist(null);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Returns null for a position the layout manager has not laid out; the tests only use rows 0
	 * and 1 of the two-track list.
	 */
	private View row(int position) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		host.runHost();
	}

	private void menu(int id) throws Exception {
		shadowOf(screen).clickMenuItem(id);
		host.runHost();
	}

	/** Long-presses the row and picks the context menu item of the group. */
	private void contextMenu(int position, int group) throws Exception {
		pick(position, group);
		host.runHost();
	}

	/**
	 * Unlike contextMenu, this does not run the host, so the work the selected item starts is
	 * still pending afterwards; the recreate test relies on that.
	 */
	private void pick(int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// The row fills the builder through its own context menu creation, so the items and their
		// group ids are the ones a long press would show.
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				screen.onContextItemSelected(item);
				return;
			}
		}
		// Reached when the row offers no item in that group, for example if the menu's groups
		// change.
		throw new AssertionError("no context menu item of group " + group);
	}

	private AudioService player() {
		// Reads the private field named audioService; renaming that field breaks every test that
		// checks playback state.
		return ReflectionHelpers.getField(screen, "audioService");
	}

	private String dialogText() {
		StringBuilder text = new StringBuilder();
		collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
		return text.toString();
	}

	/**
	 * Walks the view tree depth first and skips any view that is not VISIBLE, together with all of
	 * its children. Each TextView adds its text and a newline, so the test for "Tone 1\n" means
	 * the title fills a whole view of its own.
	 */
	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				collect(((android.view.ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	@Test
	public void listShowsTracksAndTappedRowPlays() throws Exception {
		// Two adapter items are the two asset tracks of the list.
		assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Tone 2", ((TextView) row(1).findViewById(R.id.title)).getText().toString());
		assertEquals("No track", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// A list of assets only is never expanded, so it has no refresh item.
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));

		row(0).performClick();
		host.runHost();
		assertEquals("Tone 1", text(R.id.track_title));
		assertEquals("3:00", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void pauseAndPlayResumeNextAndPreviousMoveSeekBarSeeks() throws Exception {
		row(0).performClick();
		host.runHost();
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, player().getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		click(R.id.next);
		assertEquals("Tone 2", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Tone 1", text(R.id.track_title));

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag would. 61000 is taken as
		// milliseconds: 61 s is shown as "1:01", and the player must have moved to at least that
		// position.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
		host.runHost();
		assertEquals("1:01", text(R.id.time_current));
		assertTrue(player().getCurrentPosition() >= 61000);
	}

	@Test
	public void indicatorsAndMenuChangeTheModesForEveryScreen() throws Exception {
		// The modes are stored under AudioActivity's preference name, not Audio410786's, which is
		// why the second screen built below shows them too.
		SharedPreferences prefs = app.getSharedPreferences("com.cyvodor.wizkidnewsongs.AudioActivity", 0);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		// Each tap of the repeat indicator moves one step on: the first tap repeats the current
		// song and the second repeats all songs, which is stored as ALL_TRACKS.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

		// The menu items set the same keys as the indicators and override them, and the player's
		// repeat mode follows the stored one.
		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_single);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());

		ActivityController<Audio410786> other = Robolectric.buildActivity(Audio410786.class).setup();
		Menu options = shadowOf(other.get()).getOptionsMenu();
		// Called explicitly so that the check marks are set from the stored modes on this fresh
		// screen's menu.
		other.get().onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
		// Only controller is ended in stop, so this second screen is ended here.
		other.pause().stop().destroy();
	}

	@Test
	public void shareFromMenuAndRowSendsTheListeningToText() throws Exception {
		row(1).performClick();
		host.runHost();
		menu(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Tone 2", sent.getStringExtra(Intent.EXTRA_TEXT));

		// Sharing from a row sends that row's title, Tone 1, even while Tone 2 is the current
		// track.
		contextMenu(0, 4);
		assertEquals("Listening to Tone 1", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsAnAssetsTags() throws Exception {
		AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "track1.ogg");
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Wizkid");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2014");
		// Closing the descriptor after registering does not matter, because the DataSource keeps
		// only the descriptor, offset and length as the key.
		afd.close();
		contextMenu(0, 6);
		String shown = dialogText();
		// The whole gathered text is passed as the message so that a failure shows what the dialog
		// held.
		assertTrue(shown, shown.contains("Tone 1\n") && shown.contains("Wizkid") && shown.contains("2014") && shown.contains("980 Hz"));
	}

	/** The screen takes a loaded list from its manager's broadcast: one with a live stream at a loopback server. */
	private HttpServer liveStream(String page) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		// Parallel arrays with one entry per track: the asset track1.ogg and the live stream.
		Playlist playlist = new Playlist.PlaylistExpander(Audio410786.class.getName(), "Wizkid Latest").addTracks(
				new String[] { "track1.ogg", url }, new String[] { "Tone 1", "Radio" },
				new String[] { "", "Live radio" }, new String[] { "ASSET", "LIVE_STREAM" }).build();
		Audio410786_PlaylistManager.setCurrentPlaylist(playlist);
		// The broadcast carries the default category, so the screen reloads from the current
		// playlist that was just set, as it does when its manager finishes loading.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
				"com.cyvodor.wizkidnewsongs.Audio410786.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		host.runHost();
		return server;
	}

	@Test
	public void trackInfoShowsALiveStreamsListenersAndBitrateAndOnlyItsTitleWhenThePageIsUnreadable() throws Exception {
		// With this page, the assertions show 12 as the listener count, 9 as the "of" figure, 128
		// as the bitrate and Ojuelegba as the song under the title.
		HttpServer server = liveStream("<html><body>12,1,40,100,9,128,Ojuelegba</body></html>");
		contextMenu(1, 6);
		server.stop(0);
		String shown = dialogText();
		assertTrue(shown, shown.contains("Radio\n\nOjuelegba") && shown.contains("Listeners: 12 of 9") && shown.contains("Bitrate: 128 kbps")
				&& shown.contains("Status: online") && shown.contains("Live radio"));

		// Robolectric's showDialog prepares a managed dialog only when it creates it.
		screen.removeDialog(2);
		// A page without the comma-separated fields still gives a dialog with the title and the
		// description, but no status lines.
		server = liveStream("<html><body>not a status</body></html>");
		contextMenu(1, 6);
		server.stop(0);
		shown = dialogText();
		assertTrue(shown, shown.startsWith("Radio\n") && shown.contains("Live radio"));
		assertFalse(shown, shown.contains("Listeners"));
	}

	@Test
	public void soundsAskForThePermissionsThenAreSetAndALiveStreamIsRefused() throws Exception {
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// Denying WRITE_SETTINGS through AppOps makes the first ringtone request ask for that
		// access in an AlertDialog.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		contextMenu(0, 1);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.runHost();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// The settings result arrives after access has been allowed, and the screen then moves on
		// to request storage permission.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Request code 1 and grant result 0 (PERMISSION_GRANTED) answer that request. Because
		// external storage is not mounted, the screen only shows the toast.
		screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
		assertEquals("No external storage to set the ringtone.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With storage mounted and both permissions in place, group 1 now sets the ringtone
		// directly.
		contextMenu(0, 1);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		// Groups 2 and 3 on row 1 set the notification and alarm sounds, while row 1 is still the
		// second asset track.
		contextMenu(1, 2);
		contextMenu(1, 3);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

		// The page is never read here, so the server is stopped at once. The reload makes row 1
		// the live stream.
		liveStream("").stop(0);
		contextMenu(1, 3);
		assertEquals("A live stream can't be set as alarm sound.", ShadowToast.getTextOfLatestToast());
	}

	/** The screen is made again while its manager loads: with the list the manager holds, or with none yet. */
	@Test
	public void whileTheManagerLoadsARecreatedScreenShowsTrackInfoAndANewOneTheManagersList() throws Exception {
		// Marks the manager as still loading before the screen is recreated.
		app.getSharedPreferences("com.cyvodor.wizkidnewsongs.Audio410786.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
		// Rotated while an asset's track info is read: the progress dialog comes back before any list.
		Playlist list = ReflectionHelpers.getField(screen, "playlist");
		pick(0, 6);
		controller.recreate();
		screen = controller.get();
		screen.showDialog(3); // the progress dialog restored, as the system does
		host.runHost();
		assertTrue(dialogText(), dialogText().startsWith("Tone 1\n"));

		// The new screen is built while the status is still LOADING, and it still shows both
		// tracks of the list the manager holds.
		Audio410786_PlaylistManager.setCurrentPlaylist(list);
		ActivityController<Audio410786> other = Robolectric.buildActivity(Audio410786.class).setup();
		try {
			assertEquals(2, ((RecyclerView) other.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
		} finally {
			// In a finally block so that this extra activity is ended even if the assertion fails.
			other.pause().stop().destroy();
		}
	}

	@Test
	public void upLeadsHome() throws Exception {
		// The home item is android.R.id.home, which the up arrow sends.
		menu(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
