/*
 * Carries a track's title, artist, album, year and genre, read once from a MediaMetadataRetriever
 * whose data source the caller has already set.
 */
package com.cyvodor.wizkidnewsongs;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags as its file holds them; a tag the file lacks is null.
 */
final class TrackInfo {

	final String title;
	final String artist;
	final String album;
	final String year;
	/**
	 * Not final and not in the constructor, because read() sets it after the object is built.
	 */
	String genre;

	TrackInfo(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/** The tags of the retriever's data source. */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		// extractMetadata returns null for a tag the source lacks, and the field keeps that null
		// as it is.
		info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
		return info;
	}
}
