/*
 * Takes the result of a track-info lookup for one AudioItem, copies it into the owning activity's
 * track-info fields, then refreshes the track-info view and opens dialog 2.
 */
package com.cyvodor.wizkidnewsongs;

final class Audio410786_ItemInfoCallback implements InfoCallback {

	final Audio410786 owner;
	final AudioItem item;

	Audio410786_ItemInfoCallback(Audio410786 activity, AudioItem audioItem) {
		this.owner = activity; this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		 
		this.owner.stopTimeBlink();
		this.owner.trackInfoTitle = this.item.title;
		// A null result sets artist, album and year to empty strings, overwriting earlier values;
		// title and description still come from the item.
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
		 
		this.owner.updateTrackInfoView();
		this.owner.showingTrackInfo = true;
		 
		this.owner.resetTrackInfoView();
		this.owner.showDialog(2);
	}
}
