/*
 * IntentService handles each intent on its worker thread, one at a time: it builds the media-store
 * row, streams the track into the new entry, and sets the default only after a complete copy.
 * Results go out as local broadcasts, which only receivers in this app hear.
 */
package com.cyvodor.wizkidnewsongs;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound (RingtoneManager.TYPE_RINGTONE,
 * TYPE_NOTIFICATION or TYPE_ALARM): copies it to external storage in the folder for its type, adds
 * it to the media store, sets it as the default and broadcasts RINGTONE_SET, or ERROR when the
 * track cannot be copied.
 */
public class SetRingtoneService extends IntentService {

	static final String EXTRA_AUDIO_ITEM = "com.cyvodor.wizkidnewsongs.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.cyvodor.wizkidnewsongs.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.cyvodor.wizkidnewsongs.SetRingtoneService.RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = "com.cyvodor.wizkidnewsongs.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "com.cyvodor.wizkidnewsongs.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing extra counts as TYPE_RINGTONE.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		// Any type other than notification or alarm goes to the Ringtones folder.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// The display name is the last path segment of the uri, so an address ending in
		// /songs/a.mp3 gives a.mp3.
		String name = new File(item.uri).getName();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		// For each of the three known types exactly one of these flags is true.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		Uri uri;

		// An asset is read from the playlist's folder, as the screens open it; a web file from its address.
		String asset = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
		// The source is opened first, so a missing asset or an unreachable address fails before
		// any media-store row or file is created.
		try (InputStream in = item.isAsset() ? getAssets().open(asset) : new URL(item.uri).openStream()) {
			OutputStream out;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Since Android 10 the media store places the file in the folder itself.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				// The row is created first, and the bytes are then written through its content
				// uri.
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = resolver.openOutputStream(uri);
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, name);
				// Before Android 10 the row points at the file by its absolute path, and the bytes
				// go straight to that file.
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				out = new FileOutputStream(file);
			}
			try {
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, count);
				}
			} finally {
				// Closed in finally, so a failed copy still releases the output before the
				// IOException reaches the catch below.
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// On any IOException the default sound stays as it was, and only ERROR is broadcast.
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_ERROR));
			return;
		}

		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
	}
}
