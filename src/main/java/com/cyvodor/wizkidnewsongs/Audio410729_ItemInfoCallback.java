/*
 * When track info arrives for an item, closes dialog 3, stops the blink, fills the activity's
 * track-info fields from the item and the info, refreshes the view and opens dialog 2.
 */
package com.cyvodor.wizkidnewsongs;

final class Audio410729_ItemInfoCallback implements InfoCallback
{
	final Audio410729 outer;
	final AudioItem item;

	Audio410729_ItemInfoCallback(Audio410729 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		outer.stopBlink();
		outer.trackInfoTitle = item.title;
		
		// A null info still opens the dialog, with blank artist, album and year.
		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoView();
		outer.showingTrackInfo = true;
		outer.resetTrackInfoView();
		outer.showDialog(2);
	}
}
