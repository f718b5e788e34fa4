package com.cyvodor.wizkidnewsongs;

final class Audio410786$16 implements MetadataFetchTask.FetchListener {

	final Audio410786 owner;
	final AudioItem item;

	Audio410786$16(Audio410786 audio, AudioItem audioItem) {
		this.owner = audio; this.item = audioItem;
	}

	@Override
	public final void onError(String response, int errorCode) {
		if ((errorCode != -3) && (errorCode != -1))
			return;
		this.owner.lastBadHtml = response;
	}

	@Override
	public final void onMetadataFetched(ShoutcastInfo shoutcastInfo) { this.owner.showTrackInfo(this.item, shoutcastInfo); }
}
