package com.cyvodor.wizkidnewsongs;

final class Audio410786$18 implements Runnable {

	final Audio410786 owner;
	final AudioItem item;

	Audio410786$18(Audio410786 audio, AudioItem audioItem) {
		this.owner = audio; this.item = audioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		 
		Audio410786.access$5300(this.owner);
		 
		Audio410786.access$5500(this.owner);

		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		 
		Audio410786.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
