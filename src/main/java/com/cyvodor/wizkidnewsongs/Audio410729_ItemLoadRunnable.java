/*
 * Shows an item's title and description without fetching track info: closes dialog 3, stops the
 * blink, resets the view before filling it, blanks the artist, album and year, and opens dialog 2.
 */
package com.cyvodor.wizkidnewsongs;

final class Audio410729_ItemLoadRunnable
	implements Runnable {

	final Audio410729 outer;
	final AudioItem item;

	Audio410729_ItemLoadRunnable(Audio410729 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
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
