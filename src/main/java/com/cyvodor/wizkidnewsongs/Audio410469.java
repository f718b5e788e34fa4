/*
 * Shows one audio playlist in a RecyclerView and controls its playback through a bound
 * AudioService, with per-track actions for ringtones, sharing, track info and cached downloads.
 * The playlist is built directly from resource arrays or, when the tracks are expandable, loaded
 * or expanded by Audio410469_PlaylistManager. The manager runs as a started service and answers
 * with local broadcasts that PlaylistManagerReceiver turns into a new playlist, a refreshed
 * adapter and a synced service list. onStart binds the player and cache services and registers
 * three receivers, and onStop undoes all of it, so the service fields can be null and are checked
 * before most uses. Player broadcasts update the title, seek bar, play/pause buttons and a
 * blinking pause display, but only while the service plays this activity's playlist. Shuffle and
 * repeat modes are kept in shared preferences and copied to the local and service playlists
 * whenever they change.
 */
package com.cyvodor.wizkidnewsongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Lists the tracks of an audio playlist and controls their playback.
 */
public class Audio410469 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {

	private static boolean sCurrentlyPaused = true;
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable is its only
	 * user here.
	 */
	private static AndromoActivity.NavigationHelper sharedHelper = new AndromoActivity.NavigationHelper();

	//
	// The following properties are used to display track info information
	//
	boolean showingTrackInfo;
	/**
	 * View inflated for dialog 2 in onCreateDialog. onPrepareDialog fills its sections and
	 * onSaveInstanceState reads its scroll position, so it must stay the view of the live dialog.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo texts feed the info dialog; onPrepareDialog hides any section whose text is
	 * null or empty. They are written to the saved state so a recreated dialog shows the same data
	 * without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog, restored by a posted scrollTo after recreation and reset
	 * to 0 whenever fresh info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Uri of the last live stream whose metadata fetch returned null. isNewHtml compares against
	 * it, so that stream's info is then shown without a second fetch and without stream status.
	 */
	volatile String lastBadHtml;

	//
	// Getting track info is asynchronous, so we use a dialog box and
	// download the track info in the background.
	//
	AudioItem pendingItem;
	/**
	 * Task fetching info for pendingItem, kept so that cancelling the progress dialog or
	 * destroying the activity can cancel it. pendingItem itself is saved in the instance state, so
	 * onPrepareDialog for dialog 3 can start the fetch again after recreation.
	 */
	PlaylistLoaderTask pendingTask;

	//
	// Recycler view, layout manager and related values
	//
	protected RecyclerView recyclerView;
	/**
	 * The first fully visible row of this manager is stored as listIndex in onPause, and
	 * refreshAdapter scrolls back to it.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Asks for track 0 to start once both playlist and service exist; onServiceConnected and
	 * refreshAdapter consume it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the refresh spinner should show but no menu item existed yet; onCreateOptionsMenu
	 * applies it once the menu is built.
	 */
	private boolean showingPlaylistProgress;
	/**
	 * Whether the options menu keeps its refresh item. It is set together with playlistExpandable
	 * and saved across recreation.
	 */
	private boolean showingRefreshAction;
	/**
	 * True when the manager can expand the tracks. It gates saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	private boolean retainingConfig;
	/**
	 * Refresh item of the current options menu, or null when the menu has none. Its action view is
	 * swapped for a ProgressBar during expansion.
	 */
	private MenuItem refreshMenuItem;

	//
	// Controls and related properties
	//
	private ImageButton playButton;
	/**
	 * These views are looked up lazily with findViewById on first use. onStop clears
	 * trackTitleView and seekBar so the next access finds them again.
	 */
	private ImageButton pauseButton;
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle. Comparisons with the no_track string decide whether a
	 * title may be replaced, and the value survives recreation.
	 */
	private String statusText;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	//
	// Track the preferred player type
	//
	private PlayerType playerType = PlayerType.STREAM;

	//
	// Toast used to display short messages
	//
	private Toast toast = null;

	//
	// Music player connection
	//
	private AudioService audioService;
	/**
	 * serviceBound turns true in onServiceConnected. serviceBindRequested turns true as soon as
	 * bindService is called, so onStart does not bind twice and onStop also unbinds a bind still
	 * in flight.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Each receiver field is non-null only while registered with broadcastManager between onStart
	 * and onStop; the null checks in onStart keep it to one registration per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and cleared in onStop so a running sync stops with the activity.
	 */
	private CacheSyncTask cacheSyncTask;

	//
	// Cache service
	//
	private boolean cacheServiceBound;
	/**
	 * Set by cacheConnection once the cache service binds. While it is null, the cache actions
	 * fall back to sending intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private CacheApi cacheServiceHandle;

	//
	// Context menu options
	//
	private boolean ringtoneEnabled = true;
	/**
	 * Each flag adds its entry in onCreateContextMenu and is checked again when the entry is
	 * chosen. shareMenuShown decides whether the toolbar share item stays.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;

	//
	// Blinks the current time text while paused
	//
	private boolean currentTimeHidden = false;
	/**
	 * Created while the activity is constructed, so it is tied to the main thread; runnables
	 * posted from task callbacks run their UI work there.
	 */
	private final Handler handler = new Handler();

	//
	// Current playlist
	//
	private Playlist playlist;

	//
	// Track to play
	//
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is played and reset
	 * to -1 once the service and playlist are both ready.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binds to the player. onServiceConnected reconciles the service's playlist with the local one
	 * before any autoplay, so the autoplay request plays on the right list.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is taken to be this app's ServiceBinder. audioService may still come back
			// null, which is why each later step checks it again.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty list, the local list is replaced by the
				// service's list, but only when both are the same playlist, so its current index
				// and state carry over. With no list or an empty list, the local playlist is
				// handed to the service instead.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// startIndex 0 and autoStart off are set each time a playlist is handed to
						// the service in this class, so the handover alone does not start
						// playback.
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// A specific requested track wins over the generic autoplay. Both requests are
				// cleared here so a later reconnect does not play again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here. The bind-requested flag and the service field are
			// reset in onStop.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			// Right after binding, the service is given the shared cache file name through
			// changeFile and this playlist's own cache file name through prefetch.
			audioCacheService.changeFile("audio_cache.dat");
			audioCacheService.prefetch("Audio410469_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheServiceHandle = null;
		}
	};

	/**
	 * Each tick flips the current time view between visible and invisible, with the interval set
	 * by BlinkTimer. stopBlinking sets it visible again because the timer may stop while the text
	 * is hidden.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (currentTimeHidden) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				currentTimeHidden = !currentTimeHidden;
			}
		}
	});

	//
	// Used to update progress at 1 second intervals
	//
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// getCurrentPosition gives -1 when there is no position. The bar then receives
					// -1, which ProgressBar clamps to its minimum, and the text shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Reposts itself after 1000 ms while playing, so the loop ends by itself on
					// pause or stop; refreshPlaybackUi starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Gets the text of the given track.
	 *
	 * @param item an AudioItem whose title, artist, album, year and url are all contained in a single string
	 * @return a localized string indicating the track
	 */
	private String buildTrackText(AudioItem item) {
		// Example: title "Song", artist "A", no album, year "2020" gives "Song (A, 2020)". A
		// shareable uri adds a space and the uri. With no title only the uri is used, and with
		// neither the empty string is returned.
		String track = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				if (haveArtist || haveAlbum || haveYear) {
					track = title + " (";

					if (haveArtist) {
						track += artist;
						if (haveAlbum) {
							track += ", " + album;
						}
						if (haveYear) {
							track += ", " + year;
						}
					} else if (haveAlbum) {
						track += album;
						if (haveYear) {
							track += ", " + year;
						}
					} else if (haveYear) {
						track += year;
					}

					track += ")";
				} else {
					track = title;
				}

				if (item.hasShareableUri()) {
					if (track.length() > 0) {
						track += " ";
					}
					track += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					track = item.uri;
				}
			}
		}

		// Only non-empty text is wrapped in the listening_to string, so callers can test for
		// length 0 and use the app name instead.
		return track.length() == 0 ? track : this.getString(R.string.listening_to, track);
	}

	/**
	 * Ringtone request that is pending while the permission and settings flows run asynchronously;
	 * -1 means none. The flows reset both fields to -1 once a request is carried out, declined or
	 * cancelled.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	/**
	 * Called to request permissions to write to external storage
	 *
	 * @param requestCode 1 for a ringtone, 2 for a notification sound or 3 for an alarm sound
	 * @param trackIndex  index of the track
	 */
	private void requestWriteAccess(int requestCode, final int trackIndex) {
		// Stored before any branch because onRequestPermissionsResult and onActivityResult receive
		// only a request code and need the track index from here.
		this.permissionRequestCode = requestCode;
		this.permissionTrackIndex = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog's OK button sends the same permission request; its cancel
			// button or dismissing it drops the stored request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request permission
										ActivityCompat.requestPermissions(Audio410469.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode
										);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission already held: the sound is set at once. Codes 1, 2 and 3 map to ringtone,
			// notification and alarm; any other code only clears the request.
			switch (requestCode) {
				case 1:
					setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	private void startPlaylistLoad(long maxAge) {
        // Asks the playlist manager to load the saved JSON playlist, passing maxAge as
        // MAX_AGE_MILLISECS. Callers pass 24 * 3600 * 1000 = 86,400,000 ms or 0. The result
        // arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent;

		intent = new Intent("com.cyvodor.wizkidnewsongs.Audio410469.PlaylistManager.action.LOAD", null, this, Audio410469_PlaylistManager.class);
		intent.putExtra("com.cyvodor.wizkidnewsongs.PlaylistManager.extra.FILENAME", "Audio410469_playlist.json");
		intent.putExtra("com.cyvodor.wizkidnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);

    }

	/**
	 * This method creates a dialog that displays the track meta data.
	 *
	 * @param item   an AudioItem
	 * @param result a ShoutcastInfo object that contains additional information to display in the dialog
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {

		// The fetch has finished, so the pending state is cleared first. The dialog work is posted
		// so it runs on the handler's thread whatever thread delivers the result, and after any
		// onPrepareDialog that is running has returned.
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {

					// Removes the progress dialog (id 3) before the info dialog (id 2) is shown.
					removeDialog(3);

					String streamStatus = "";
					String newLine = System.getProperty("line.separator");

					// ShoutcastInfo.empty() is compared by identity. Both it and null give a
					// title-only dialog, but only null, from a failed fetch, records the uri in
					// lastBadHtml further down.
					if (result != null && result != ShoutcastInfo.empty()) {
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Stream status lines, one per value: online or offline, current and
						// unique listeners, peak, maximum and bitrate, joined with the platform
						// line separator.
						streamStatus =
								getString(((result.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)) + newLine +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, result.bitrate)
						;
					} else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = streamStatus;
					// Stream info has no tag fields, so artist, album and year are cleared, which
					// hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					if (result == null) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * Sets the shuffle mode, saves it in shared preferences and updates the shuffle indicators.
	 *
	 * @param shuffleMode one of Playlist.ShuffleMode.SEQUENTIAL or Playlist.ShuffleMode.SHUFFLE
	 * @param toast       a message to display, or null
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {

		// Try to get shared preferences
		SharedPreferences prefs;

		// Set the shuffle mode on the local playlist object
		if (playlist != null) {
			// The local list takes the new mode, and switching to SHUFFLE reshuffles it at once.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Set the shuffle mode on the playlist object associated with the player
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is reshuffled only when there is no local list or when
				// hasSameOrder reports that its order differs from the local list.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update the indicator
		updateShuffleIndicator(shuffleMode);

		// commit writes the change before returning, so later getShuffleMode calls read the new
		// mode.
		prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {

				// Store the shuffle mode so we can retrieve it later
				prefsEditor.putString(prefsPlaylistMode, shuffleMode.name());

				// Save the changes
				prefsEditor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Updates the shuffle indicator based on the current shuffle mode.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {

			// Update the indicator drawable & color
			switch (mode) {
				// SEQUENTIAL resets the drawable and uses the indicator color. SHUFFLE keeps the
				// current drawable and tints it with the primary color to mark the active mode.
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the repeat mode, saves it in shared preferences and updates the repeat mode indicator.
	 *
	 * @param repeatMode one of Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK or Playlist.RepeatMode.ALL_TRACKS
	 * @param toast      a message to display, or null
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {

		// The service is updated first through its own setter, then the local playlist field, so
		// both stay in step.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// Set the local repeat mode
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Update the indicator
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {

				// Store the repeat mode so we can retrieve it later
				prefsEditor.putString(prefsRepeatMode, repeatMode.name());

				// Save the changes
				prefsEditor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Updates the repeat mode indicator based on the current repeat mode.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// Update the indicator
			switch (mode) {
				// OFF shows the plain icon in the indicator color. ONE_TRACK shows the repeat-one
				// icon and ALL_TRACKS the plain icon, both tinted with the primary color as the
				// active mark.
				case OFF:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeAttributes.resolveColorAttr(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Shows a confirm dialog.
	 *
	 * @param message            The text displayed by the dialog
	 * @param listener           The listener to be invoked when a button is clicked
	 * @param cancelListener     The listener to be invoked when the dialog is canceled
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by its which argument,
		// BUTTON_POSITIVE or BUTTON_NEGATIVE.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Updates the visibility of the play and pause buttons.
	 *
	 * @param isPlaying true if the track is playing, false otherwise
	 */
	private void updatePlayButtons(boolean isPlaying) {

		// A playing service counts only when it plays this activity's playlist; otherwise the play
		// button shows. The two branches set opposite visibilities, so one button is shown and the
		// other gone.
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = this.findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks whether the given address differs from the last one whose response was not recognized.
	 *
	 * @param html the address to check
	 * @return true if the address is not null and differs from the last bad one
	 */
	private boolean isNewHtml(String html) {
		// A null uri is not treated as new, so it is never fetched.
		return html != null && !html.equals(lastBadHtml);
	}

	private boolean cachedFileExists(String filePath) {
		// True only with a bound cache service, a non-empty key, and a file at the path the
		// service maps that key to.
		return audioCacheService != null && filePath != null && filePath.length() > 0 && new File(audioCacheService.getFilePath(filePath)).exists();
	}

	/**
	 * Displays a short toast message.
	 *
	 * @param message the toast message
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created and then reused, with its text replaced for each message.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Asks the user to grant the permission to modify system settings.
	 *
	 * @param requestCode 1 for a ringtone, 2 for a notification sound or 3 for an alarm sound
	 * @param trackIndex  index of the track
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {

		this.permissionRequestCode = requestCode;
		this.permissionTrackIndex = trackIndex;

		showConfirmDialog(this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system page where the user can allow this package to
								// write settings. The answer comes back in onActivityResult with
								// request code 50, which continues with requestWriteAccess.
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.cyvodor.wizkidnewsongs"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Makes the service use the given playlist, keeping the current track where possible.
	 *
	 * @param newPlaylist the playlist to hand to the service
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.checkState();
				// When the service's list is not equal to the local one and is a different
				// playlist, nothing changes. For the same playlist, the current track is carried
				// over to the new list.
				if (!currentPlaylist.equals(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					// The service list's current index is kept unless it does not match the
					// service's current item; then the item is searched in newPlaylist, first as
					// an item and then by uri. Example: index 3 in the old list, while the playing
					// item sits at 5 in newPlaylist, gives 5.
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves newPlaylist's own current index as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied so the new list reports what the service is doing.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// Also reached when the service had no list, so a first list is handed over as well.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Sets the total time text.
	 *
	 * @param totalTime a String containing the total time
	 */
	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Filled from AppInfo.getId in onCreate while still -1; the share fallback uses it to name the
	 * app.
	 */
	int appLabelId = -1;
	/**
	 * Both colors start at the same fixed default until applyThemeColors sets them.
	 */
	private int indicatorColor = -536870913;
	private int primaryColor = -536870913;
	/**
	 * Last swatch from onToolbarSwatchReady, used as the controls' background color.
	 */
	private int toolbarSwatch;

	/**
	 * Sets the primary and indicator colors of the playback controls. If the given color is -1,
	 * the primary color is taken from the toolbar theme, if there is one.
	 *
	 * @param toolbarSwatch color of major text items, or -1
	 */
	private void applyThemeColors(int toolbarSwatch) {

		// -1 means no swatch was given. The primary color then comes from the toolbar theme's text
		// color, and stays at its previous value when no toolbar theme is set.
		if (toolbarSwatch == -1) {
			int themeId = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				toolbarSwatch = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, themeId));
				this.primaryColor = toolbarSwatch;
			}
		} else {
			this.primaryColor = toolbarSwatch;
		}

		// Use primary color as the default indicator color
		this.indicatorColor = primaryColor;

		// If a toolbar theme is defined, override with accent color
		int themeId = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.indicatorColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getThemedContext(this, themeId), primaryColor);
		}

		// Play, pause, previous, next, the title and both time texts take the primary color; the
		// shuffle and repeat indicators take the indicator color.
		ImageView controlIcon = this.findViewById(R.id.play);
		if (controlIcon != null) {
			controlIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		controlIcon = this.findViewById(R.id.pause);
		if (controlIcon != null) {
			controlIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}

		textView = this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}

		controlIcon = this.findViewById(R.id.prev);
		if (controlIcon != null) {
			controlIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		controlIcon = this.findViewById(R.id.next);
		if (controlIcon != null) {
			controlIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		controlIcon = this.findViewById(R.id.indicator_shuffle);
		if (controlIcon != null) {
			controlIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		controlIcon = this.findViewById(R.id.indicator_repeat);
		if (controlIcon != null) {
			controlIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		textView = this.findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
	}

	/**
	 * Sets the track at the given index as a ringtone, notification sound or alarm sound.
	 *
	 * @param trackIndex  index of the track
	 * @param ringtoneType RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
	 */
	private void setAsRingtoneType(int trackIndex, int ringtoneType) {
		// Checks in order that external storage is mounted, a playlist exists, the index is valid,
		// the track is not a live stream, and, for ringtones, that the device has telephony. Each
		// failure shows a long toast. The work is done by SetRingtoneService, whose result
		// broadcasts SetRingtoneReceiver is registered for.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (playlist != null) {
				// An invalid index leaves item null, which leads to the could-not-get-item toast.
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {

						// A ringtone is refused on devices without telephony. Notification
						// and alarm sounds are still allowed there.
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.cyvodor.wizkidnewsongs.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.cyvodor.wizkidnewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.cyvodor.wizkidnewsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}

					} else {
						Toast.makeText(this,
								this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG
						).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG
			)
					.show();
		}
	}

	/**
	 * Sets the current time text.
	 *
	 * @param currentTime a String containing the current time
	 */
	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Called internally to handle audio track selection.
	 *
	 * @param position the index of the track
	 */
	private void playTrack(int position) {

		// The index is set on the local list before the list goes to the service, so the service
		// starts from it.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// The item comes from the adapter, so nothing plays while there is no adapter or no item
		// at that position. recyclerView must already exist.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if (item != null) {
			// Without a service only the local current index changes.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);

				// Playback is requested through startService with the track index, so the service
				// keeps running after this activity unbinds.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.cyvodor.wizkidnewsongs.extra.TRACK_INDEX", position);

				startService(intent);

				// The title view is dropped so the next setTrackTitle looks it up again.
				trackTitleView = null;
				// Binds with the play intent if no binding exists yet; otherwise the controls are
				// refreshed at once.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private static String buildAnalyticsEvent() {
		// Returns the fixed string audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Returns the display name of a ringtone type.
	 *
	 * @param ringtoneType RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
	 * @return the localized name of the type
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				// Any other value throws, so callers must pass one of the three RingtoneManager
				// types.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return this.getString(resId);
	}

	/**
	 * Sets the track title.
	 *
	 * @param title a String containing the track title
	 */
	private void setTrackTitle(String title) {
		// statusText is updated even without a view, since later title checks and the saved state
		// read it.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void expandPlaylist() {

		// Builds a playlist shell with the stored modes and the class name as id, makes it the
		// manager's current playlist, then starts EXPAND with the resource arrays for files,
		// titles, descriptions and types. SAVE_AFTER_EXPANDING asks for the result to be written
		// to the JSON file, and PLAYLIST_EXPANDED or ERROR later stops the spinner started below.
		Intent intent = new Intent("com.cyvodor.wizkidnewsongs.Audio410469.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio410469_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio410469/playlist_849189_702461_410469";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();

		Playlist expanded = expander.build();
		Audio410469_PlaylistManager.setCurrentPlaylist(expanded);

		intent.putExtra("com.cyvodor.wizkidnewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio410469_track_files);
		intent.putExtra("com.cyvodor.wizkidnewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio410469_track_titles);
		intent.putExtra("com.cyvodor.wizkidnewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio410469_track_descriptions);
		intent.putExtra("com.cyvodor.wizkidnewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio410469_track_types);

		intent.putExtra("com.cyvodor.wizkidnewsongs.PlaylistManager.extra.FILENAME", "Audio410469_playlist.json");
		intent.putExtra("com.cyvodor.wizkidnewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		updateRefreshMenu();
	}

	private void refreshAdapter() {

		if (recyclerView == null) {
			return;
		}

		// The adapter is created on first use; afterwards only its playlist is swapped, so it
		// keeps its state.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio410469));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences is the activity's own file, separate from getPrefs; it holds the
		// listIndex saved by savePlaylistState.
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist == null || audioService == null) {
			return;
		}

		// Autoplay starts a track only when the service is still preparing or is paused on a
		// different playlist. Once the null checks are passed, both requests are cleared here so
		// they run at most once.
		if (autoPlayTrack >= 0) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(autoPlayTrack);
			}

			autoPlayTrack = -1;
		} else if (autoPlayPending) {

			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(0);
			}
		}

		autoPlayPending = false;
	}

	/**
	 * Keys in the getPrefs file that hold the ShuffleMode and RepeatMode names.
	 */
	private final String prefsPlaylistMode = "PLAYLIST_MODE";
	private final String prefsRepeatMode = "REPEAT_MODE";

	private SharedPreferences getPrefs() {
		// Named file under a fixed key, separate from this activity's own preferences, holding the
		// shuffle and repeat modes.
		return this.getSharedPreferences("com.cyvodor.wizkidnewsongs.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			// Enum valueOf throws on an unknown stored name and never returns null, so the
			// fallbacks below run only when no preferences object is returned.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(prefsRepeatMode, Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			// Same scheme as getRepeatMode, with SEQUENTIAL as the stored default.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(prefsPlaylistMode, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, as with an empty list; 0 is stored instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						// The playlist's player state and current track index are saved along with
						// the scroll position.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// Central guard: updates from the service apply to this screen only while this is true.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 (API 23) writing system settings needs no user grant, so true is
		// returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony, so ringtones are refused only on a
		// device that reports PHONE_TYPE_NONE.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void updateRefreshMenu() {
		// With a menu item the spinner shows now; otherwise showingPlaylistProgress stores the
		// request and onCreateOptionsMenu shows it once the menu exists.
		boolean startProgressWhenReady = true;

		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			startProgressWhenReady = false;
		}

		showingPlaylistProgress = startProgressWhenReady;
	}

	private void stopRefreshAnimation() {

		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		showingPlaylistProgress = false;
	}

	private void refreshPlaybackUi() {

		// Looked up again each call because onStop clears the field.
		seekBar = this.findViewById(R.id.seekbar);
		if (seekBar != null) {
			// No service, or another playlist playing: the controls fall back to a no-track state,
			// blinking stops and the list is redrawn.
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(this.getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {
				seekBar.setEnabled(true);

				// Only a prepared player gives a duration. The max is set before the progress so
				// the progress is not clamped to an old max.
				if (audioService.isPrepared()) {

					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					// The service's now-playing text is used only while no real title is shown
					// yet.
					if (trackTitleView == null || statusText == null || statusText.equals(this.getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPos = audioService.getCurrentPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					duration = audioService.getDuration();
					setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

					// Starts the one-second progress loop while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}

				} else {

					seekBar.setProgress(0);
				}

				// Set again on every refresh. A user drag seeks only while this playlist plays,
				// but the time text follows the thumb in both cases.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(position);
							}
							setCurrentTimeText(TimeFormatter.format(position));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayButtons(audioService.isPlaying());
			}

		}
	}

	private void savePlaylist() {

		Intent intent = new Intent("com.cyvodor.wizkidnewsongs.Audio410469.PlaylistManager.action.SAVE", null, this, Audio410469_PlaylistManager.class);
		intent.putExtra("com.cyvodor.wizkidnewsongs.PlaylistManager.extra.FILENAME", "Audio410469_playlist.json");

		Audio410469_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	private void stopBlinking() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		// A tap restarts playback at that row through playTrack; negative positions are ignored
		// above.
		playTrack(position);

		buildAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {

		// The item id carries the track position and the group id the action: 6 info, 1 ringtone,
		// 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtone is offered only with telephony, the same check setAsRingtoneType makes.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio410469_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Opened settings activity for WRITE_SETTINGS request?
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
					this.requestWriteAccess(this.permissionRequestCode, this.permissionTrackIndex);
				}
			} else {
				this.permissionRequestCode = -1;
				this.permissionTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {

		if (view == null) {
			return;
		}

		switch (view.getId()) {

			// Play hands the local playlist to the service and plays its current index, or 0 with
			// no playlist, using the stream player type.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.cyvodor.wizkidnewsongs.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.cyvodor.wizkidnewsongs.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());

					startService(intent);

					buildAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// Previous and next drive the service only while it plays this playlist; otherwise
			// they move the local current index and redraw the list.
			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.indicator_shuffle:
				// Toggles between the two shuffle modes based on the stored mode and toasts the
				// new one.
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
			    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
			    // each step.
			    Playlist.RepeatMode repeatMode = this.getRepeatMode();
			    switch (repeatMode) {
				    case OFF:
					    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					    break;

				    case ONE_TRACK:
					    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					    break;
				    case ALL_TRACKS:
					    setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					    break;
			    }
			    break;

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id is the track position set in onCreateContextMenu; -1 marks items that are
		// not per-track and go to the superclass.
		int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {

			// Set as ringtone
			case 1:
				// Ringtone, notification and alarm share one flow: first the settings screen if
				// writing settings is not allowed, then the storage permission, then
				// setAsRingtoneType. Codes 1 to 3 travel through both steps.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestWriteAccess(1, position);
					} else {
						requestWriteSettings(1, position);
					}
					return true;
				}
				break;

			// Set as notification sound
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestWriteAccess(2, position);
					} else {
						requestWriteSettings(2, position);
					}
					return true;
				}
				break;

			// Set as alarm sound
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestWriteAccess(3, position);
					} else {
						requestWriteSettings(3, position);
					}
					return true;
				}
				break;

			// Track info
			case 6:
				// Stores the track and opens the progress dialog; onPrepareDialog for id 3 starts
				// the actual fetch.
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						trackItem.type.isLiveStream();

						this.pendingItem = trackItem;
						showDialog(3);
					}
				}
				break;

			// Share
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;

					int resourceId = 0;
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {

							// buildTrackText is empty for an item with neither title nor uri, so
							// the app name is shared instead.
							String shareText = buildTrackText(trackItem);
							if (shareText.length() == 0) {
								shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

						} else {
							resourceId = R.string.error_could_not_get_selected_item;
						}
					} else {
						resourceId = R.string.error_no_playlist;
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					} else {
						// resourceId is set on each path that leaves shareIntent null, so the
						// toast always has a message.
						Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
					}
				}
				break;

			default:

				// Groups 11 to 19 are cache and playback actions on the track at position.
				switch (groupId) {
					// Download and play
					case 11:

						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(position);
							if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {

								// Download and play: builds an AudioService play intent with the
								// track, playlist id, manager prefix, optional title and a pending
								// load intent for the saved playlist. It is wrapped in a
								// PendingIntent that is handed to the download as its autoplay
								// intent.
								int playRequestCode = RequestCodeGenerator.next();

								String title = trackItem.title;

								Intent intent = new Intent("com.cyvodor.wizkidnewsongs.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("com.cyvodor.wizkidnewsongs.extra.TRACK_INDEX", position);
								intent.putExtra("com.cyvodor.wizkidnewsongs.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
								if (playlist != null) {
									intent.putExtra("com.cyvodor.wizkidnewsongs.extra.PLAYLIST_ID", playlist.id);
								}
								intent.putExtra("com.cyvodor.wizkidnewsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio410469_PlaylistManager.getPrefix());
								if (title != null && !title.isEmpty()) {
									intent.putExtra("com.cyvodor.wizkidnewsongs.extra.TITLE", title);
								}
								Intent loadIntent = Audio410469_PlaylistManager.createLoadIntent(this, "Audio410469_playlist.json");
								intent.putExtra("com.cyvodor.wizkidnewsongs.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0)
								);
								PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, intent, 0);
								if (pendingIntent != null) {

									// A bound cache service is called directly; otherwise the same
									// request goes as a DOWNLOAD intent to AudioCacheService. Both
									// breaks lead to the analytics calls after the inner switch.
									if (audioCacheService != null) {
										audioCacheService.startDownload(trackItem.uri, false, true, pendingIntent);
										break;
									}
									Intent downloadIntent = new Intent("com.cyvodor.wizkidnewsongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.cyvodor.wizkidnewsongs.extra.FROM_URI", trackItem.uri);
									downloadIntent.putExtra("com.cyvodor.wizkidnewsongs.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.cyvodor.wizkidnewsongs.extra.AUTOPLAY_INTENT", pendingIntent);

									this.startService(downloadIntent);
									break;
								}
								// Reached only when PendingIntent.getService returned null.
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						return true;

					// Download
					case 12:

						// Download without autoplay, for downloadable tracks that are not live
						// streams, through the bound service or a DOWNLOAD intent.
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(position);
							if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.downloadFile(trackItem.uri);
									return true;
								}
								Intent intent = new Intent("com.cyvodor.wizkidnewsongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.cyvodor.wizkidnewsongs.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.cyvodor.wizkidnewsongs.extra.AUTOPLAY", false);

								this.startService(intent);
								return true;
							}
						}
						return true;

					// Cancel download
					case 13:

						// Cancelling needs the bound service; without it the entry is consumed
						// with no effect.
						if (playlist != null && audioCacheService != null) {
							AudioItem trackItem = playlist.getItem(position);

							if (trackItem != null) {
								audioCacheService.cancelDownload(trackItem.uri);
								return true;
							}
						}
						return true;

					// Both groups play the track through playTrack.
					case 14:
					case 15:
						playTrack(position);
						break;

					// Pause
					case 16:
						// Pause, stop and reset act on the player only when position is the
						// current track of the playlist the service is playing.
						if (audioService != null && playlist != null) {
							boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
							if (samePlaylist) {
								audioService.startIndex = 0;
								audioService.setAutoStart(false);

								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);

								return true;
							}
						}
						return true;

					// Stop
					case 17:
						if (audioService != null && playlist != null) {
							boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

							if (samePlaylist) {
								audioService.startIndex = 0;
								audioService.setAutoStart(false);

								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);

								return true;
							}
						}
						return true;

					// Reset the playback position
					case 18:
						// Reset seeks the player to 0 for the playing track and, with the cache
						// bound, stores progress 0 for that uri. The list is redrawn only if
						// something changed.
						if (audioService != null && playlist != null) {
							boolean updated = false;
							boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
							if (samePlaylist) {
								audioService.startIndex = 0;
								audioService.setAutoStart(false);
								audioService.seekTo(0);

								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUri(position), 0);
								}
								updated = true;

							} else if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
								updated = true;
							}

							if (updated) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						return true;

					// Delete the cached file
					case 19:
						// Deletes the cached file through the bound service, or through a DELETE
						// intent to AudioCacheService.
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(position);
							if (trackItem != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteCachedFile(trackItem.uri);
									return true;
								}
								Intent intent = new Intent("com.cyvodor.wizkidnewsongs.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.cyvodor.wizkidnewsongs.extra.FROM_URI", trackItem.uri);

								this.startService(intent);
								return true;
							}
						}
						return true;

					default:
						return super.onContextItemSelected(item);
				}

				buildAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio410469_activity_title);

		// The controls layout is inflated into the stub; with NO_ID the inflated view keeps its
		// own id, so lookups by the layout's ids keep working.
		ViewStub viewStub = this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);

			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton controlButton = this.findViewById(R.id.prev);
		if (controlButton != null) {
			controlButton.setOnClickListener(this);
		}

		controlButton = this.findViewById(R.id.next);
		if (controlButton != null) {
			controlButton.setOnClickListener(this);
		}

		controlButton = this.findViewById(R.id.indicator_shuffle);
		if (controlButton != null) {
			controlButton.setOnClickListener(this);
		}

		controlButton = this.findViewById(R.id.indicator_repeat);
		if (controlButton != null) {
			controlButton.setOnClickListener(this);
		}

		// audio_main must contain R.id.recycler: it is used here and in playTrack without a null
		// check.
		recyclerView = this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = AppInfo.getId(this);
		}

		boolean showProgressDialog = false;
		// Restores the dialog texts, title and menu flags. showProgressDialog records that an info
		// dialog or a fetch was in progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showProgressDialog = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showProgressDialog = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			showingPlaylistProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			showingRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		if (intent != null) {
			// -1 means no track was requested.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// While the manager is already loading, its broadcast will deliver the playlist, so no
		// second load is started here; the list it holds from an earlier load is shown meanwhile.
		if (!Audio410469_PlaylistManager.isLoading(this)) {

			// Expandable tracks are loaded by the manager with a one-day max age, 24 * 3600 * 1000
			// = 86,400,000 ms, or with 0 when a dialog or fetch was in progress.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio410469_track_types, R.array.Audio410469_track_files);
			if (playlistExpandable) {
				showingRefreshAction = true;
				startPlaylistLoad((!showingTrackInfo && !showProgressDialog) ? 24 * 3600 *
						1000 : 0);

			} else {
				// Otherwise the playlist is built synchronously from the resource arrays with the
				// stored modes and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio410469/playlist_849189_702461_410469";
				Playlist.PlaylistExpander listExpander = expander.loadFromResources(
						this,
						R.array.Audio410469_track_files,
						R.array.Audio410469_track_titles,
						R.array.Audio410469_track_descriptions,
						R.array.Audio410469_track_types
				);

				listExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				listExpander.shuffleMode = getShuffleMode();
				listExpander.repeatMode = getRepeatMode();
				listExpander.id = this.getClass().getName();

				this.playlist = listExpander.build();
				refreshAdapter();
			}
		} else {
			// The manager's current playlist, which may be null, is shown while its load is still
			// running.
			this.playlist = Audio410469_PlaylistManager.getCurrentPlaylist();
			refreshAdapter();

			// On recreation, playlistExpandable comes from the saved state. It is recomputed only on a first
			// start.
			if (savedInstanceState == null) {
				showingRefreshAction = playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio410469_track_types,
						R.array.Audio410469_track_files
				);
			}

			// A running expansion shows the refresh spinner.
			if (Audio410469_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adView = this.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adView);

		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
			// Dialog 2 shows track info. It is built once and refilled by onPrepareDialog each
			// time it is shown; OK and cancel both clear showingTrackInfo.
			case 2:
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
			// Dialog 3 is an indeterminate progress dialog shown during a fetch. Cancelling it
			// cancels the task and removes the dialog, so the next showDialog(3) builds a new one.
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(this.getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				return progress;
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the toolbar with its icon, or removed when shareMenuShown is
		// false.
		if (this.shareMenuShown) {

			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when the action is wanted, so updateRefreshMenu and
		// stopRefreshAnimation can swap its action view.
		if (this.showingRefreshAction) {

			this.refreshMenuItem = menu.findItem(R.id.refresh);

			if (this.showingPlaylistProgress) {
				updateRefreshMenu();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adView = this.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adView);
	}

	@Override
	protected void onDestroy() {

		// Cancels any running info fetch and drops the pending track and the service reference.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {
			// Refresh saves the list position and starts a new expansion.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();

				buildAnalyticsEvent();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.share:

				String shareText = "";
				Intent shareIntent = null;

				// Share uses the service's now-playing text and current item when a track is
				// prepared, otherwise the local current track, and finally the app name.
				if (audioService != null && audioService.isPrepared()) {

					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
						shareText = this.getString(R.string.listening_to, title);
					}

					AudioItem playlistItem = audioService.getCurrentItem();
					if (playlistItem != null && playlistItem.hasShareableUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += playlistItem.uri;
					}

				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem playlistItem = playlist.getCurrentItem();
					shareText = buildTrackText(playlistItem);
				}

				if (shareText.length() == 0) {
					shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
				}

				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				handled = true;
				break;

			// handled stays false for the shuffle entries, so the item also goes to the
			// superclass, whose result decides the return value.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_single:
				// The repeat entries act only with a playlist; without one they also fall through
				// to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				// This entry shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		if (handled == false) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Runs before onStop and before any recreation, so the position is saved in time.
		savePlaylistState();

		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		switch (id) {

			case 2:
				// Each section (artist, album, year, stream status, description) has a heading, a
				// rule and a text view, shown only when its text is non-empty.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}

				TextView titleView = trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// A missing or empty title shows track_has_no_title.
					titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : this.getString(R.string.track_has_no_title));
				}

				View labelView = trackInfoView.findViewById(R.id.artist_heading);
				View ruleView = trackInfoView.findViewById(R.id.artist_line);
				TextView descriptionView = trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoArtist);
						descriptionView.setVisibility(View.VISIBLE);
					}
				} else {

					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.album_heading);
				ruleView = trackInfoView.findViewById(R.id.album_line);
				descriptionView = trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoAlbum);
						descriptionView.setVisibility(View.VISIBLE);
					}
				} else {

					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.year_heading);
				ruleView = trackInfoView.findViewById(R.id.year_line);
				descriptionView = trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {

					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoYear);
						descriptionView.setVisibility(View.VISIBLE);
					}
				} else {

					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				ruleView = trackInfoView.findViewById(R.id.shoutcast_line);
				descriptionView = trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoShoutcast);
						descriptionView.setVisibility(View.VISIBLE);
					}
				} else {

					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.description_heading);
				ruleView = trackInfoView.findViewById(R.id.description_line);
				descriptionView = trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, when the description has
						// its height; it restores the saved offset after recreation.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {

					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}

				break;

			case 3:
				final AudioItem trackItem = this.pendingItem;
				// No pending track, as after recreation without one, or an asset track while the
				// playlist that names its folder is still loading after recreation: the track is
				// dropped and the progress dialog is removed by a posted call, after this prepare
				// has returned.
				if (trackItem == null || (trackItem.isAsset() && playlist == null)) {
					// Dropping pendingItem here keeps onSaveInstanceState from storing a track
					// that will not be fetched.
					pendingItem = null;
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
					break;
				}

				// Live streams: a uri not recorded as bad gets a MetadataFetchTask, while a bad
				// one shows basic info at once through ShoutcastInfo.empty().
				if (trackItem.type.isLiveStream()) {
					if (isNewHtml(trackItem.uri)) {

						this.pendingItem = trackItem;

						MetadataFetchTask.FetchListener metadataHandler = new MetadataFetchTask.FetchListener() {
							@Override
							public void onMetadataFetched(final ShoutcastInfo result) {
								showTrackInfo(trackItem, result);
							}
						};

						MetadataFetchTask metadataTask = new MetadataFetchTask(metadataHandler);
						pendingTask = metadataTask;

						metadataTask.execute(new String[]{trackItem.uri});
						// Returning leaves the progress dialog up until showTrackInfo removes it.
						return;
					}

					showTrackInfo(trackItem, ShoutcastInfo.empty());
					return;
				}

				this.pendingItem = trackItem;

				// Reads the tags of a local or downloaded track and shows them
				InfoCallback retrieverHandler = new InfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo result) {

						// Receives the tags, or null. With null, artist, album and year become
						// empty, which hides those sections.
						pendingTask = null;
						pendingItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);

									trackInfoTitle = trackItem.title;
									if (result != null) {
										trackInfoArtist = result.artist;
										trackInfoAlbum = result.album;
										trackInfoYear = result.year;
									} else {
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
									}
									trackInfoShoutcast = "";
									trackInfoDescription = trackItem.description;
									trackInfoScrollY = 0;

									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};

				// Asset tracks are opened from the app's assets, under the playlist folder when
				// one is set: folder "music" and uri "a.mp3" give "music/a.mp3". playlist is
				// non-null here, since the null case returned above.
				if (trackItem.isAsset()) {

					AssetDescriptorTask assetTask = new AssetDescriptorTask(retrieverHandler);
					pendingTask = assetTask;

					try {
						String asset = trackItem.uri;
						String folder = playlist.folder;
						String path = (folder != null && !"".equals(folder)) ? folder + "/" + asset : asset;

						assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						return;

					} catch (IOException e) {
						// The asset could not be opened: the fetch is abandoned and the progress
						// dialog removed by a posted call.
						e.printStackTrace();

						pendingTask = null;
						pendingItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
								}
							});
						}
						return;
					}
				}

				// Any other track is read from its uri by a DownloadTask with the same callback.
				DownloadTask downloadTask = new DownloadTask(retrieverHandler);
				pendingTask = downloadTask;

				downloadTask.execute(new String[]{trackItem.uri});
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Checks the submenu entries matching the stored shuffle and repeat modes, so the menu
		// follows the preferences.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
			    Playlist.RepeatMode repeatMode = getRepeatMode();
			    int id;
				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						id = R.id.repeat_mode_off;
						break;
				}

				MenuItem item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Codes 1 to 3 match those passed to requestPermissions. An empty result array, as on
		// cancellation, sets nothing, and the stored request is cleared in every case.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.permissionRequestCode = -1;
		this.permissionTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists reload. An EXPANDED status starts a new expansion and SAVED a
		// load with a one-day max age.
		if (!playlistExpandable) {
			return;
		}

		AdManager.refresh();

		PlaylistStatus playlistStatus = Audio410469_PlaylistManager.readStatus(this);
		if (playlistStatus == PlaylistStatus.EXPANDED) {
			this.expandPlaylist();
		} else {
			if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(24 * 3600 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// pendingItem is saved only while a fetch is pending, so onCreate can tell that one was
		// interrupted.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The offset is read from the live dialog. When the dialog is not showing, no offset is
		// saved and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", showingPlaylistProgress);
		outState.putBoolean("NeedRefreshAction", showingRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {

		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with a START intent using the stream player type. BIND_AUTO_CREATE creates the
		// service if it is not running.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent intent = new Intent("com.cyvodor.wizkidnewsongs.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.cyvodor.wizkidnewsongs.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());

			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound whenever no binding has connected yet.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Player broadcasts: state, now-playing text, position, track change and error.
		if (audioServiceReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.cyvodor.wizkidnewsongs.broadcast.STATE_CHANGED");
		    filter.addAction("com.cyvodor.wizkidnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.cyvodor.wizkidnewsongs.broadcast.POSITION_CHANGED");
		    filter.addAction("com.cyvodor.wizkidnewsongs.broadcast.TRACK_CHANGED");
		    filter.addAction("com.cyvodor.wizkidnewsongs.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.cyvodor.wizkidnewsongs.SetRingtoneService.RINGTONE_SET");
		    filter.addAction("com.cyvodor.wizkidnewsongs.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Playlist manager broadcasts: loaded, not loaded, saved, expanded and error.
		if (playlistManagerReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.cyvodor.wizkidnewsongs.Audio410469.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    filter.addAction("com.cyvodor.wizkidnewsongs.Audio410469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cyvodor.wizkidnewsongs.Audio410469.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cyvodor.wizkidnewsongs.Audio410469.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cyvodor.wizkidnewsongs.Audio410469.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Draws the controls from whatever service state is already known; onServiceConnected
		// refreshes again once bound.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {

		super.onStop();

		// Expandable playlists are saved through the manager unless a save is already running.
		if (playlistExpandable && !Audio410469_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// An established binding is unbound, and so is a bind still pending.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so the next use looks the views up again.
		trackTitleView = null;
		seekBar = null;

		this.stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int toolbarHighlight) {

		// A swatch of -1 leaves the controls' background as it is; toolbarHighlight, which may be
		// -1, sets the control colors.
		if (toolbarSwatch != -1) {
			this.toolbarSwatch = toolbarSwatch;

			LinearLayout controls = this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarSwatch);
			}
		}

		applyThemeColors(toolbarHighlight);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (!"com.cyvodor.wizkidnewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.cyvodor.wizkidnewsongs.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LocalBroadcastManager delivers on the main thread, so these handlers may touch views and
	 * fields directly.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			boolean samePlaylist;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;

			Playlist list;

			if ("com.cyvodor.wizkidnewsongs.Audio410469.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before playlist is replaced: true when the service has no list or holds
				// the same playlist as the old local list.
				samePlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// The stored modes are read before the swap and applied to the loaded list, so the
				// loaded file does not override the user's shuffle and repeat choice.
				repeatMode = Audio410469.this.getRepeatMode();
				shuffleMode = Audio410469.this.getShuffleMode();

				list = Audio410469_PlaylistManager.getCurrentPlaylist();

				if (list != null) {
					// Copy it to our member variable
					playlist = list;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateModeIndicators();
					// The loaded list, now carrying the current modes, is written back through the
					// manager.
					savePlaylist();

					// Copy playlist object to player
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}

			} else if ("com.cyvodor.wizkidnewsongs.Audio410469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing was saved to load, so the list is built by expansion instead.
				Audio410469.this.expandPlaylist();

			} else if ("com.cyvodor.wizkidnewsongs.Audio410469.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				samePlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				repeatMode = Audio410469.this.getRepeatMode();
				shuffleMode = Audio410469.this.getShuffleMode();

				list = Audio410469_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateModeIndicators();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops even when the manager returned no list.
				Audio410469.this.stopRefreshAnimation();

			} else if (!"com.cyvodor.wizkidnewsongs.Audio410469.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.cyvodor.wizkidnewsongs.Audio410469.PlaylistManager.broadcast.ERROR".equals(action)) {
				// ERROR carries the failed status name. Only ERROR_EXPANDING stops the spinner,
				// which expandPlaylist starts; load and save errors change nothing here.
				String statusName = intent.getStringExtra("com.cyvodor.wizkidnewsongs.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {

						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							Audio410469.this.stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Only process indications from the current player
			boolean isCurrent = Audio410469.this.isPlayingCurrentPlaylist();
			if (!isCurrent) {
				return;
			}

			if ("com.cyvodor.wizkidnewsongs.broadcast.STATE_CHANGED".equals(action)) {

				String newState = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.STATE");
				intent.getIntExtra("com.cyvodor.wizkidnewsongs.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());

				// valueOf throws when STATE is missing or unknown, so the service must send a
				// valid PlaybackState name.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(newState);
				switch (playerState) {
					// Preparing already shows the pause button and resets the progress to 0:00,
					// taking the title from the service.
					case Preparing:

						// Retrieve current title in case no update came in
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// Playing redraws everything through refreshPlaybackUi, which also restarts
					// the progress loop.
					case Playing:

						refreshPlaybackUi();

						updatePlayButtons(true);
						stopBlinking();
						break;

					// Paused keeps the position and blinks the time text.
					case Paused:

						updatePlayButtons(false);
						startBlinking();
						break;

					// Stopped resets the progress and blanks a real title, but leaves the no_track
					// text as it is.
					case Stopped:

						resetProgress();
						updatePlayButtons(false);
						stopBlinking();

						if (statusText != null && !statusText.equals(Audio410469.this.getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// Every state change redraws the list so the rows follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.cyvodor.wizkidnewsongs.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					// The position defaults to 0 when the extra is missing.
					int seekPos = intent.getIntExtra("com.cyvodor.wizkidnewsongs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}

			} else if ("com.cyvodor.wizkidnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				// Empty text becomes no_track. A non-empty text arriving while stopped, after a
				// real title was shown, is replaced by an empty title.
				String title = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					title = Audio410469.this.getString(R.string.no_track);
				} else {

					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(Audio410469.this.getString(R.string.no_track))) {
						title = "";
					}
				}

				setTrackTitle(title);

			} else if (!"com.cyvodor.wizkidnewsongs.broadcast.TRACK_CHANGED".equals(action)
					&& "com.cyvodor.wizkidnewsongs.broadcast.ERROR".equals(action)) {

				// The service's error message replaces the title; a missing message leaves the
				// title unchanged.
				String error = intent.getStringExtra("com.cyvodor.wizkidnewsongs.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist's tracks in line with the cached files and the player.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be set before execute; doInBackground reads the playlist and services through it on
		 * the background thread.
		 */
		Audio410469 activity;

		@Override
		protected final Object doInBackground(Object[] params) {

			boolean toUpdateUi = false;

			// Works only with a playlist and a bound cache service, and returns whether any cache
			// entry changed.
			if (activity.playlist != null && activity.audioCacheService != null) {

				boolean keepDownloadedCacheItems = CachePolicy.isCacheEnabled();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() ensures that no
					// item counts as selected.
					AudioItem selectedItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();

					// The loop also stops as soon as the task is cancelled.
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String cacheKey = item.uri;
						boolean isSelectedItem = item.isSameTrack(selectedItem);
						if (activity.audioCacheService.isAvailable(cacheKey)) {

							CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheKey);
							// A pinned entry is unpinned unless caching is on and its file exists.
							// A downloaded, unpinned entry is pinned in that case, or reset to
							// NONE otherwise.
							if (cacheItem.pinned) {
								if (!(keepDownloadedCacheItems && activity.cachedFileExists(cacheKey))) {
									activity.audioCacheService.setFlag(cacheKey, false);
									toUpdateUi = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (keepDownloadedCacheItems && activity.cachedFileExists(cacheKey)) {
									activity.audioCacheService.setFlag(cacheKey, true);
								} else {
									activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
								}
								toUpdateUi = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// With auto download on, queued tracks that are downloadable and not
							// live streams are downloaded. A PLAYING or STREAMING mark on any
							// track other than the service's current one becomes STOPPED.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isSelectedItem)) {
								activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
								toUpdateUi = true;
							}
						}

						// The selected track's state follows the player: STREAMING or PLAYING
						// while playing, PAUSED when paused, and unchanged in any other state.
						if (samePlaylist && isSelectedItem) {
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								} else {
									newState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								newState = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setStatus(cacheKey, newState);
							toUpdateUi = true;
						}
					}

				} else {

					// Without a player only the pinned and downloaded states are reconciled, by
					// the same rules as above.
					int count = activity.playlist.size();

					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String cacheKey = item.uri;
						if (activity.audioCacheService.isAvailable(cacheKey)) {

							CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheKey);
							if (cacheItem.pinned) {
								if (keepDownloadedCacheItems && activity.cachedFileExists(cacheKey)) {
									continue;
								}
								activity.audioCacheService.setFlag(cacheKey, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (keepDownloadedCacheItems && activity.cachedFileExists(cacheKey)) {
									activity.audioCacheService.setFlag(cacheKey, true);
								} else {
									activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
								}
							}
							toUpdateUi = true;
						}
					}
				}

			}

			return toUpdateUi;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {

			Boolean hasUpdate = (Boolean) result;

			// The list is redrawn on the UI thread only when something changed and the task was
			// not cancelled, for example by onStop.
			if (!isCancelled() && hasUpdate && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
