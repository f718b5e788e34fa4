/*
 * Runs on a background thread through PlaylistLoaderTask, hands one address to
 * MediaMetadataRetriever, and passes the TrackInfo built from it to the callback on the main
 * thread.
 */
package com.cyvodor.wizkidnewsongs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track from its address and hands them to the callback.
 */
final class DownloadTask extends PlaylistLoaderTask<String, TrackInfo> {

	private final InfoCallback callback;

	DownloadTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The form with headers is the one that reads from a web address.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			// An address the retriever cannot read: the callback gets null.
			e.printStackTrace();
			return null;
		} finally {
			try {
				// The release sits in finally, so the retriever is released whether the read
				// worked or not.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
