/*
 * Exercises the Audio410745 screen under Robolectric, reached from the home screen's fourth row as
 * a user would reach it, and checks the list, the player controls, the shared modes, sharing,
 * track info, sound setting and recreation. Context-menu entries are chosen by group id rather
 * than by title. giveLiveStream rebuilds the two asset tracks from resources and appends one live
 * stream, so that stream sits at position 2. Each action is followed by host.runHost() before
 * assertions. stop() destroys the screen, clears the manager's static list and stops the services,
 * so that no test sees another's state.
 */
package com.cyvodor.wizkidnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Audio410745Test {

	/**
	 * The application context, whose preferences, assets and app ops are the same ones the screen
	 * uses.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final AppStart host = new AppStart();
	/**
	 * The one controller for this screen; after recreate() it holds the new activity.
	 */
	private ActivityController<Audio410745> controller;
	private Audio410745 screen;

	@Before
	public void start() throws Exception {
		host.giveMediaInfo("Audio410745");
		host.registerServices();
		// From the home screen, as a user: its fourth row.
		MainActivity home = Robolectric.setupActivity(MainActivity.class);
		// The home layout's list is the first child of the content view.
		ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		// Position 3 is the fourth row. performItemClick runs the list's item listener, which
		// starts the next screen.
		list.performItemClick(null, 3, 3);
		// The screen is built from the intent that home started, so it receives whatever that row
		// passes along.
		controller = Robolectric.buildActivity(Audio410745.class, shadowOf(home).getNextStartedActivity()).setup();
		screen = controller.get();
		// The host runs once the screen is up, so its list and controls have settled before the
		// tests read them.
		host.runHost();
	}

	/** The screen's receivers and the manager's list are the process's: the next test starts without them. */
	@After
	public void stop() {
		// Destroying the screen releases its receivers, which are registered process-wide.
		controller.pause().stop().destroy();
		// The manager's list is static, so it is reset here.
		Audio410745_PlaylistManager.setCurrentPlaylist(null);
		host.stopServices();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private View row(int position) {
		// findViewByPosition maps an adapter position to its laid-out view and returns null for a
		// row that is not laid out.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
	}

	private void click(View view) throws Exception {
		view.performClick();
		// Each click is followed by a host run, so the screen shows its result.
		host.runHost();
	}

	private void menu(int id) throws Exception {
		// Goes through the options menu, then runs the host.
		shadowOf(screen).clickMenuItem(id);
		host.runHost();
	}

	/** Opens the row's context menu and picks its entry of the group (1 ringtone ... 4 share, 6 track info). */
	private void contextMenu(int position, int group) throws Exception {
		pick(position, group);
		host.runHost();
	}

	private void pick(int position, int group) {
		// The menu a long press on the row would build.
		ContextMenu menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Groups identify entries independently of their text. The first entry of the group is
			// taken, and a missing group fails the test at once.
			if (item.getGroupId() == group) {
				screen.onContextItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no context menu entry " + group);
	}

	private String dialogText(int id) {
		TextView view = ShadowDialog.getLatestDialog().findViewById(id);
		// Hidden fields read as an empty string, so an expected "" covers both a gone view and an
		// empty one.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	/** The list is not expandable: a live stream comes as a loaded list, through the manager. */
	private void giveLiveStream(String url) throws Exception {
		// Built from the screen's own context, because the resource arrays are read through it.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(screen);
		builder.path = "Audio410745/playlist_849189_702461_410745";
		// The resource arrays rebuild the two asset tracks under this path, and the stream is
		// appended after them, so it lands at position 2, the row the live-stream tests use.
		builder.loadFromResources(screen, R.array.Audio410745_track_files, R.array.Audio410745_track_titles,
				R.array.Audio410745_track_descriptions, R.array.Audio410745_track_types)
				.addTracks(new String[]{url}, new String[]{"Live radio"}, new String[]{"On air"}, new String[]{"LIVE_STREAM"});
		Audio410745_PlaylistManager.setCurrentPlaylist(builder.build());
		// LocalBroadcastManager.getInstance keys on the application context, so this reaches the
		// screen's receiver just as the manager's own broadcast would.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Audio410745_PlaylistManager.BROADCAST_PLAYLIST_LOADED));
		host.runHost();
	}

	@Test
	public void listShowsTheTracksAndATappedRowPlays() throws Exception {
		// Two rows: the asset tracks listed in the screen's resources.
		assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Tone 2", ((TextView) row(1).findViewById(R.id.title)).getText().toString());
		assertEquals("No track", text(R.id.track_title));
		assertEquals("Wizkid Live Radio", screen.getTitle().toString());

		click(row(0));
		// The tapped row's title moves into the controls once the host has run.
		assertEquals("Tone 1", text(R.id.track_title));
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

		// next and prev move between the two tracks and come back to Tone 1.
		click(screen.findViewById(R.id.next));
		assertEquals("Tone 2", text(R.id.track_title));
		click(screen.findViewById(R.id.prev));
		assertEquals("Tone 1", text(R.id.track_title));

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// Called as a user drag; 61000 ms is 61 s, which is shown as 1:01.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
		host.runHost();
		assertEquals("1:01", text(R.id.time_current));
	}

	@Test
	public void indicatorsAndMenuItemsChangeTheSharedModes() throws Exception {
		// The modes file is shared by every audio screen.
		SharedPreferences modes = app.getSharedPreferences("com.cyvodor.wizkidnewsongs.AudioActivity", 0);
		click(screen.findViewById(R.id.indicator_shuffle));
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
		click(screen.findViewById(R.id.indicator_repeat));
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		// The first repeat tap from the start stores ONE_TRACK.
		assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));

		// The menu items overwrite both modes, to SEQUENTIAL and ALL_TRACKS.
		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_all);
		assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));

		// Another screen shows the same modes.
		ActivityController<Audio410786> other = Robolectric.buildActivity(Audio410786.class).setup();
		// Another screen checks its menu from the same stored modes.
		Menu options = shadowOf(other.get()).getOptionsMenu();
		other.get().onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
		// Torn down here, because stop() only handles this test's own controller.
		other.pause().stop().destroy();
	}

	@Test
	public void shareFromTheMenuAndARowSendsTheListeningToText() throws Exception {
		click(row(1));
		menu(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Tone 2", sent.getStringExtra(Intent.EXTRA_TEXT));

		giveLiveStream("http://127.0.0.1:8000/live");
		// Group 4 on row 2, the live stream. Its share text carries the title followed by the
		// stream's address, unlike an asset's, which carries the title alone.
		contextMenu(2, 4);
		sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Live radio http://127.0.0.1:8000/live", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsAnAssetsTagsWithItsGenre() throws Exception {
		AssetFileDescriptor afd = app.getAssets().openFd("Audio410745/playlist_849189_702461_410745/track1.ogg");
		// The fake retriever keys tags by data source, so this must match what the screen opens.
		// The descriptor's values are captured before it is closed.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		afd.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Wizkid");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Afrobeats");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2014");
		contextMenu(0, 6);
		assertEquals("Tone 1", dialogText(R.id.title_text));
		assertEquals("Wizkid", dialogText(R.id.artist_text));
		assertEquals("Genre", dialogText(R.id.year_heading));
		// When a genre is tagged, it takes the year's place under a Genre heading, even though a
		// year was also given.
		assertEquals("Afrobeats", dialogText(R.id.year_text));
		assertEquals("Two seconds of a 860 Hz tone", dialogText(R.id.description_text));
	}

	@Test
	public void trackInfoShowsALiveStreamsListenersAndBitrate() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// As the assertions read it: 3 listeners, 7 as the "of" count, a bitrate of 128, and
		// Ojuelegba as the title's ending.
		byte[] page = "<html><body>3,1,9,100,7,128,Ojuelegba</body></html>".getBytes("UTF-8");
		// Served at /7.html on the stream's host and port; the stream itself is at /live.
		server.createContext("/7.html", exchange -> {
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		// The fetch runs inside contextMenu's host run, so stopping the server in finally leaves
		// the dialog intact.
		try {
			giveLiveStream("http://127.0.0.1:" + server.getAddress().getPort() + "/live");
			contextMenu(2, 6);
		} finally {
			server.stop(0);
		}
		String stream = dialogText(R.id.shoutcast_text);
		assertTrue(stream, stream.contains("Listeners: 3 of 7"));
		assertTrue(stream, stream.contains("Bitrate: 128 kbps"));
		assertTrue(dialogText(R.id.title_text).endsWith("Ojuelegba"));
		// A stream has no year, so that field reads empty.
		assertEquals("", dialogText(R.id.year_text));
	}

	@Test
	public void trackInfoOfAStreamWithoutAStatusPageShowsItsTitleAndOfAMissingAssetAToast() throws Exception {
		// No status page is served at this address, so the stream's status cannot be read.
		giveLiveStream("http://127.0.0.1:1/live");
		contextMenu(2, 6);
		// Without a status page, the dialog shows the item's own title and description and hides
		// the status.
		assertEquals("Live radio", dialogText(R.id.title_text));
		assertEquals("", dialogText(R.id.shoutcast_text));
		assertEquals("On air", dialogText(R.id.description_text));

		// The uri is changed on the manager's list, which is the list the screen shows, so row 0
		// now points at an asset that does not exist.
		Audio410745_PlaylistManager.getCurrentPlaylist().getItem(0).uri = "missing.ogg";
		contextMenu(0, 6);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void soundsAskForThePermissionsThenAreSetAndALiveStreamIsRefused() throws Exception {
		// Storage must read as mounted for the sound to be written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// As on a device: changing system settings is not yet allowed.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		// Group 1 is the ringtone entry.
		contextMenu(0, 1);
		// Settings first: the confirm dialog leads to the system's write-settings screen.
		click(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
		// The positive button starts the system write-settings screen for a result.
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// The allowed mode is set before the result arrives, so the screen goes on to request
		// storage.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		// Then storage.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant is reported by hand, since Robolectric does not answer permission requests.
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		host.runHost();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

		// Groups 2 and 3 set the notification and alarm sounds without further prompts now that
		// both grants hold.
		contextMenu(1, 2);
		contextMenu(1, 3);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

		giveLiveStream("http://127.0.0.1:8000/live");
		// Group 3 on the live stream row: the refusal toast names the alarm sound.
		contextMenu(2, 3);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
	}

	/** The screen is made again while its manager loads: with the list the manager holds, or with none yet. */
	@Test
	public void whileTheManagerLoadsARecreatedScreenShowsTrackInfoAndANewOneTheManagersList() throws Exception {
		// STATUS LOADING marks the manager as still busy with the list.
		app.getSharedPreferences("com.cyvodor.wizkidnewsongs.Audio410745.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
		// Rotated while an asset's track info is read: the progress dialog comes back before any list.
		Playlist list = ReflectionHelpers.getField(screen, "playlist");
		// pick, not contextMenu: the tag reading is still pending when the screen is recreated.
		pick(0, 6);
		controller.recreate();
		screen = controller.get();
		screen.showDialog(3); // the progress dialog restored, as the system does
		host.runHost();
		// With no list at hand, the restored progress dialog ends in this toast.
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

		Audio410745_PlaylistManager.setCurrentPlaylist(list);
		// Once the manager holds the list, a new screen shows its two tracks even while the status
		// still reads LOADING.
		ActivityController<Audio410745> other = Robolectric.buildActivity(Audio410745.class).setup();
		try {
			assertEquals(2, ((RecyclerView) other.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
		} finally {
			// Destroyed in finally, so that a failed assertion does not leave its receivers
			// registered.
			other.pause().stop().destroy();
		}
	}

	@Test
	public void upLeadsHome() throws Exception {
		// The up item must start MainActivity.
		menu(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
