/*
 * Ties a background stream-metadata fetch back to the activity for a single item. A successful
 * result is passed with that item to the activity's showTrackInfo. A failure only records the
 * failing address in lastBadHtml, and only for the two codes checked below; any other failure
 * changes nothing.
 */
package com.cyvodor.wizkidnewsongs;

/**
 * Metadata callback bound to one item. On success it shows that item's track info.
 */
final class Audio410732_ItemMetadataListener implements MetadataFetchTask.FetchListener {
    final Audio410732 outer;
    final AudioItem item;
    Audio410732_ItemMetadataListener(Audio410732 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(ShoutcastInfo info) {
        Audio410732.showTrackInfo(this.outer, this.item, info);
    }

    @Override
    public final void onError(String url, int statusCode) {
        // Only these two error codes keep the stream's address, so its unreadable page is not
        // fetched again.
        if ((statusCode == -3) || (statusCode == -1))
            this.outer.lastBadHtml = url;
    }
}
