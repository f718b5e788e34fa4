/*
 * Receives the outcome of a metadata fetch for one item. On success it passes the item and the
 * fetched ShoutcastInfo to the owner's showTrackInfo. On error it records the url as lastBadHtml,
 * but only for codes -3 and -1.
 */
package com.cyvodor.wizkidnewsongs;

final class Audio410786_ItemMetadataListener implements MetadataFetchTask.FetchListener {

	final Audio410786 owner;
	final AudioItem item;

	Audio410786_ItemMetadataListener(Audio410786 activity, AudioItem audioItem) {
		this.owner = activity; this.item = audioItem;
	}

	@Override
	public final void onError(String url, int errorCode) {
		if ((errorCode != -3) && (errorCode != -1))
			return;
		this.owner.lastBadHtml = url;
	}

	@Override
	public final void onMetadataFetched(ShoutcastInfo shoutcastInfo) { this.owner.showTrackInfo(this.item, shoutcastInfo); }
}
