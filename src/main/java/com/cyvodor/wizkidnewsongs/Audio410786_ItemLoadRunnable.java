/*
 * Shows one item's track info on the owner Audio410786. It removes dialog 3 and stops the time
 * blink, then refills the owner's track fields from the item's title and description only, with
 * the other fields blanked, and then shows dialog 2.
 */
package com.cyvodor.wizkidnewsongs;

final class Audio410786_ItemLoadRunnable implements Runnable {

	final Audio410786 owner;
	final AudioItem item;

	Audio410786_ItemLoadRunnable(Audio410786 activity, AudioItem audioItem) {
		this.owner = activity; this.item = audioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		 
		this.owner.stopTimeBlink();
		 
		this.owner.resetTrackInfoView();

		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		 
		this.owner.updateTrackInfoView();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
