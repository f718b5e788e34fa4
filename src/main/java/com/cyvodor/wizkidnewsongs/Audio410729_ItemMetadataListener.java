package com.cyvodor.wizkidnewsongs;

final class Audio410729_ItemMetadataListener implements MetadataFetchTask.FetchListener
{
	final Audio410729 outer;
	final AudioItem item;

	Audio410729_ItemMetadataListener(Audio410729 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onMetadataFetched(ShoutcastInfo info)
	{
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int statusCode)
	{
	    // Only codes -3 and -1 keep the stream address in lastBadHtml. Any other code is ignored.
	    if (statusCode == -3 || statusCode == -1)
		{
			outer.lastBadHtml = url;
			return;
		}
	}
}
