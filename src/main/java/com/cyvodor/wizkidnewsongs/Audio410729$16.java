package com.cyvodor.wizkidnewsongs;

final class Audio410729$16 implements MetadataFetchTask.FetchListener
{
	final Audio410729 outer;
	final AudioItem item;

	Audio410729$16(Audio410729 audio, AudioItem audioitem)
	{
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void onMetadataFetched(ShoutcastInfo shoutcastinfo)
	{
		outer.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
	    // Only codes -3 and -1 keep the message in lastBadHtml. Any other code is ignored.
	    if (i == -3 || i == -1)
		{
			outer.lastBadHtml = s;
			return;
		}
	}
}
