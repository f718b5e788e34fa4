package com.cyvodor.wizkidnewsongs;

final class Audio410729$18
	implements Runnable {

	final Audio410729 outer;
	final AudioItem item;

	Audio410729$18(Audio410729 audio, AudioItem audioitem) {
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.stopBlink();
		outer.resetTrackInfoView();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoView();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
