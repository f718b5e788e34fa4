/*
 * One-method callback through which the track-info tasks return their results.
 */
package com.cyvodor.wizkidnewsongs;

/**
 * Receives the tags read by AssetDescriptorTask or DownloadTask, on the main thread; null when the
 * track could not be read.
 */
interface InfoCallback {
	void onTrackInfo(TrackInfo info);
}
