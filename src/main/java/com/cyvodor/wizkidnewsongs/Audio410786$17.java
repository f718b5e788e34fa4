package com.cyvodor.wizkidnewsongs;

final class Audio410786$17 implements InfoCallback {

	final Audio410786 owner;
	final AudioItem item;

	Audio410786$17(Audio410786 audio, AudioItem audioItem) {
		this.owner = audio; this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		 
		Audio410786.access$5300(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		 
		Audio410786.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		 
		Audio410786.access$5500(this.owner);
		this.owner.showDialog(2);
	}
}
