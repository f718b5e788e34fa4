package com.cyvodor.wizkidnewsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track from its asset's descriptor and hands them to the callback.
 */
final class AssetDescriptorTask extends PlaylistLoaderTask<AssetFileDescriptor, TrackInfo> {

	private final InfoCallback callback;

	AssetDescriptorTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(), descriptors[0].getLength());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			// A file the retriever cannot read: the callback gets null.
			e.printStackTrace();
			return null;
		} finally {
			try {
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
