package com.cyvodor.wizkidnewsongs;

final class Audio410729$17 implements InfoCallback
{
	final Audio410729 outer;
	final AudioItem item;

	Audio410729$17(Audio410729 audio, AudioItem audioitem)
	{
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.stopBlink();
		outer.trackInfoTitle = item.title;
		
		// A null result still opens the info dialog, with artist, album and year blanked so no
		// values from an earlier track remain.
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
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
