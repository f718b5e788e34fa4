/*
 * Runs the Audio410732 screen under Robolectric as a user would and checks the playback controls,
 * the shared shuffle and repeat modes, sharing, the track-info dialog, sound setting and
 * recreation. start() mounts storage, prepares the AppStart host and opens one screen; every later
 * action is followed by host.runHost() before anything is asserted. giveTrack replaces the
 * manager's static list and broadcasts that it has loaded, which is how the live-stream and
 * missing-asset cases reach the screen. Beyond the checks shared with the other screens, it covers
 * the fallbacks of track info when tags, the asset or a stream's status page cannot be read.
 */
package com.cyvodor.wizkidnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of the 410732 screen, run from its start as the host (AppStart) runs them. */
@RunWith(RobolectricTestRunner.class)
public class Audio410732Test {

	/**
	 * Asset folder of this screen's tracks. Opening the same files lets a test attach fake tags,
	 * or a fake failure, to the exact data source the screen reads.
	 */
	private static final String FOLDER = "Audio410732/playlist_849189_702461_410732/";

	private final AppStart host = new AppStart();
	/**
	 * The latest screen opened; the helpers all read views from it.
	 */
	private Audio410732 screen;
	/**
	 * Every controller built by open(). Even after a recreate, the first controller still holds
	 * the live activity and is torn down in leave().
	 */
	private final List<ActivityController<Audio410732>> opened = new ArrayList<>();

	@Before
	public void start() throws Exception {
		// External storage reads as mounted from the start, as the ringtone flow needs it later.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host.giveMediaInfo("Audio410732");
		host.registerServices();
		// Opened before the host runs, so the rows exist when a test starts.
		screen = open();
		host.runHost();
	}

	private Audio410732 open() {
		// setup() carries the screen through to resume and visible, so its list has laid-out rows
		// at once.
		opened.add(Robolectric.buildActivity(Audio410732.class).setup());
		return opened.get(opened.size() - 1).get();
	}

	/** The screens stop as the user leaves them: their receivers leave the (process-wide) broadcast manager. */
	@After
	public void leave() {
		for (ActivityController<Audio410732> screen : opened) {
			// Pause, stop and destroy in that order, the lifecycle of a screen being left.
			screen.pause().stop().destroy();
		}
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private View row(int position) {
		// getChildAt counts attached child views, which match adapter positions here because the
		// list is never scrolled.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		// Each click is followed by a host run, so its effects are visible to the next assertion.
		host.runHost();
	}

	private AudioService player() {
		// Fetches the AudioService the host registered, by class name.
		return (AudioService) host.service(AudioService.class.getName());
	}

	/** Picks the entry of a row's context menu, as a long press and a tap on it do. */
	private void contextItem(int position, int titleId) throws Exception {
		pick(position, titleId);
		host.runHost();
	}

	/**
	 * Selects the entry whose title matches the string. The host is not run, which lets the
	 * recreate test rotate the screen while the work is still pending.
	 */
	private void pick(int position, int titleId) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		MenuItem found = null;
		// The full menu is scanned, and the last matching entry is the one used.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId))) {
				found = menu.getItem(i);
			}
		}
		screen.onContextItemSelected(found);
	}

	/** Gives the screen a list of one track, the way its playlist manager hands one over. */
	private void giveTrack(String url, String type) throws Exception {
		// Parallel arrays of uri, title, description and type: one track of the given type, titled
		// Radio and described as Live radio.
		Audio410732_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(Audio410732.class.getName(), "Live")
				.addTracks(new String[] {url}, new String[] {"Radio"}, new String[] {"Live radio"}, new String[] {type}).build());
		// The PLAYLIST_LOADED broadcast is how the screen is told to take the manager's new list.
		LocalBroadcastManager.getInstance(screen).sendBroadcast(
				new Intent("com.cyvodor.wizkidnewsongs.Audio410732.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		host.runHost();
	}

	/** The user's grant (or not) of the system settings screen. */
	private void canWriteSettings(boolean allowed) {
		// The mode of the WRITE_SETTINGS app op for this uid and package stands in for the system
		// settings switch the user turns on or leaves off.
		shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				screen.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void listShowsItsTracksAndTheControlsNoTrack() {
		assertEquals("Tone 1", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
		assertEquals("Two seconds of a 800 Hz tone", ((TextView) row(1).findViewById(R.id.description)).getText().toString());
		assertEquals("No track", text(R.id.track_title));
		// With nothing played, the controls show No track, a 0:00 total and the play button.
		assertEquals("0:00", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void tappedRowPlays() throws Exception {
		row(1).performClick();
		// Playback starts only once the host has run after the row tap.
		host.runHost();
		assertTrue(player().isPlaying());
		assertEquals("Tone 2", text(R.id.track_title));
		// The total is the player's duration in m:ss, not the length named in the description.
		assertEquals("3:00", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void pauseAndPlayResume() throws Exception {
		row(0).performClick();
		host.runHost();
		// Moves to 30000 ms before the pause, so the resume position can be checked.
		player().seekTo(30000);
		click(R.id.pause);
		assertTrue(player().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(player().isPlaying());
		// Resume continues from the paused spot, allowing less than a second of further play.
		assertTrue(player().getCurrentPosition() >= 30000 && player().getCurrentPosition() < 31000);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void nextAndPreviousMove() throws Exception {
		row(0).performClick();
		host.runHost();
		click(R.id.next);
		assertEquals("Tone 2", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Tone 1", text(R.id.track_title));
		assertTrue(player().isPlaying());
	}

	@Test
	public void seekBarSeeks() throws Exception {
		row(0).performClick();
		host.runHost();
		SeekBar bar = screen.findViewById(R.id.seekbar);
		// Called as a user drag with fromUser true; 90000 ms is shown as 1:30.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 90000, true);
		host.runHost();
		assertEquals(90000, player().getCurrentPosition());
		assertEquals("1:30", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatChangeTheModeSharedWithTheOtherScreens() throws Exception {
		// Both modes are stored in the AudioActivity preferences file, which every audio screen
		// reads.
		SharedPreferences shared = screen.getSharedPreferences("com.cyvodor.wizkidnewsongs.AudioActivity", Activity.MODE_PRIVATE);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", latestToast());
		assertEquals("SHUFFLE", shared.getString("PLAYLIST_MODE", null));
		// The repeat indicator cycles: its first tap repeats the current song and its second
		// repeats all songs.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", latestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", latestToast());
		assertEquals("ALL_TRACKS", shared.getString("REPEAT_MODE", null));
		// The menu items set the modes outright, to OFF and SEQUENTIAL.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals("OFF", shared.getString("REPEAT_MODE", null));
		assertEquals("SEQUENTIAL", shared.getString("PLAYLIST_MODE", null));

		// A mode set on another screen holds here.
		shared.edit().putString("REPEAT_MODE", "ONE_TRACK").commit();
		// A new screen checks its repeat item from the stored ONE_TRACK value when it prepares its
		// options menu.
		Audio410732 next = open();
		Menu menu = shadowOf(next).getOptionsMenu();
		next.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void shareFromMenuAndRowSendsListeningTo() throws Exception {
		row(1).performClick();
		host.runHost();
		// Shares the track that is playing.
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Tone 2", sent.getStringExtra(Intent.EXTRA_TEXT));

		// Sharing from a row uses that row's track, Tone 1, not the one that is playing.
		contextItem(0, R.string.audio_context_menu_share);
		sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Tone 1", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	private View infoDialogView() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
		// The info fields are read through the dialog's scroll view.
		return dialog.findViewById(R.id.scrollview);
	}

	@Test
	public void trackInfoShowsTheAssetsTags() throws Exception {
		android.content.res.AssetFileDescriptor afd = screen.getAssets().openFd(FOLDER + "track2.ogg");
		// Tags are attached by data source, so the descriptor, offset and length must be the same
		// ones the screen opens.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Wizkid");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2014");
		afd.close();
		contextItem(1, R.string.audio_context_menu_track_info);
		View info = infoDialogView();
		assertEquals("Tone 2", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Wizkid", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("2014", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
		// Fields with no value are hidden: the album was not tagged, and an asset has no stream
		// status.
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void trackInfoShowsALiveStreamsListenersAndBitrate() throws Exception {
		// Port 0 makes the system pick a free port for the status server.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The page is served at /7.html on the stream's host and port, not at the stream path, so
		// the screen must derive that address itself.
		server.createContext("/7.html", exchange -> {
			// Read through the assertions: the first field, 12, is the listeners, the fifth, 9,
			// the "of" count, the sixth, 128, the bitrate, and Essence is what the title ends
			// with.
			byte[] body = "<html><body>12,1,40,100,9,128,Essence</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The stream address carries the chosen port, so it reaches this server.
		String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		// The fetch happens while the host runs inside contextItem, so stopping the server in
		// finally does not affect the dialog.
		try {
			giveTrack(stream, "LIVE_STREAM");
			contextItem(0, R.string.audio_context_menu_track_info);
		} finally {
			server.stop(0);
		}
		View info = infoDialogView();
		String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(status, status.contains("Listeners: 12 of 9") && status.contains("Bitrate: 128 kbps"));
		assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith("Essence"));
	}

	@Test
	public void trackInfoFallsBackWhenNothingCanBeRead() throws Exception {
		// Tags that cannot be read: the item's title and description, no stale artist.
		screen.trackInfoArtist = "Earlier";
		// The artist is set beforehand so that its later absence proves the failed read cleared it
		// rather than keeping the earlier value.
		android.content.res.AssetFileDescriptor afd = screen.getAssets().openFd(FOLDER + "track1.ogg");
		// The fake retriever throws for this asset's data source, as it would for a file that is
		// not audio.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
				new IllegalArgumentException("not audio"));
		afd.close();
		contextItem(0, R.string.audio_context_menu_track_info);
		View info = infoDialogView();
		assertEquals("Tone 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		// With no tags, the artist view is hidden, and the title and description fall back to the
		// list item's own text.
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals("Two seconds of a 740 Hz tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
		// Dismissed so that infoDialogView below can only find the dialog shown for the stream.
		ShadowDialog.getLatestDialog().dismiss();

		// A missing asset: a toast in place of the dialog.
		giveTrack("missing.ogg", "ASSET");
		// The asset does not exist, so no dialog appears, only a toast.
		contextItem(0, R.string.audio_context_menu_track_info);
		assertEquals("Unable to get track info.", latestToast());
		// The failed reading leaves no pending item behind.
		assertNull(screen.pendingTrackItem);

		// A status page that is not one: the title alone, and the stream's address kept, so that
		// its page is not fetched again.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// A page without the comma-separated fields, used to reach the case where the status
			// cannot be parsed.
			byte[] body = "<html><body>down</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Port 0 was chosen above, so the address carries the port the system assigned.
		String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		try {
			giveTrack(stream, "LIVE_STREAM");
			contextItem(0, R.string.audio_context_menu_track_info);
		} finally {
			server.stop(0);
		}
		info = infoDialogView();
		// The title falls back to the item's title, Radio, because the page gave no song.
		assertEquals("Radio", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		// The stream's address is recorded as a bad page, so that a later info request for it is
		// not fetched again.
		assertEquals(stream, screen.lastBadHtml);
	}

	@Test
	public void soundsAskForThePermissionsThenSetTheSound() throws Exception {
		// Settings start switched off, so the confirm dialog and the system settings screen come
		// first.
		canWriteSettings(false);
		contextItem(0, R.string.audio_context_menu_ringtone);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so that the button's work is done before the started intent is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
		assertEquals("package:com.cyvodor.wizkidnewsongs", asked.getDataString());

		canWriteSettings(true);
		// The grant is already set when RESULT_OK arrives, so the screen moves on to the storage
		// request.
		shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// 0 is PERMISSION_GRANTED. The result is passed in by hand because Robolectric does not
		// answer permission requests.
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
		host.runHost();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

		// Granted once, notification and alarm sounds are set at once.
		contextItem(1, R.string.audio_context_menu_notification_sound);
		// Both grants now hold, so these entries set their sounds without any prompt.
		contextItem(1, R.string.audio_context_menu_alarm_sound);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void aLiveStreamIsRefusedAsASound() throws Exception {
		canWriteSettings(true);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Both grants hold, so the refusal comes from the LIVE_STREAM type alone.
		giveTrack("http://127.0.0.1:1/stream", "LIVE_STREAM");
		contextItem(0, R.string.audio_context_menu_ringtone);
		assertEquals("A live stream can't be set as ringtone.", latestToast());
		// Nothing was written, so the default ringtone stays null.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
	}

	/** The screen is made again while its manager loads: with the list the manager holds, or with none yet. */
	@Test
	public void whileTheManagerLoadsARecreatedScreenShowsTrackInfoAndANewOneTheManagersList() throws Exception {
		// STATUS LOADING in the manager's preferences marks the manager as still busy with the
		// list.
		screen.getSharedPreferences("com.cyvodor.wizkidnewsongs.Audio410732.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
		// Rotated while an asset's track info is read: the progress dialog comes back before any list.
		Playlist list = ReflectionHelpers.getField(screen, "playlist");
		// The field's list is kept for later, and the manager is emptied, so the recreated screen
		// has no list to resolve the item against.
		Audio410732_PlaylistManager.setCurrentPlaylist(null);
		// The host is not run, so the tag reading for row 0 is still pending at the rotation.
		pick(0, R.string.audio_context_menu_track_info);
		// recreate() swaps in a new activity within the first controller, which leave() later
		// destroys.
		screen = opened.get(0).recreate().get();
		screen.showDialog(3); // the progress dialog restored, as the system does
		host.runHost();
		// The restored progress dialog ends in this toast, because the item cannot be found
		// without a list.
		assertEquals(screen.getString(R.string.unable_to_get_track_info), latestToast());

		// Once the manager holds the kept list again, a newly opened screen shows both of its
		// tracks even while the status still reads LOADING.
		Audio410732_PlaylistManager.setCurrentPlaylist(list);
		assertEquals(2, ((RecyclerView) open().findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void upLeadsHome() {
		// The up item must lead to MainActivity.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		Intent home = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
	}
}
