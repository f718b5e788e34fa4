/*
 * Fetch listener that passes a successful metadata result, with its item, to the owner's
 * showTrackInfo.
 */
package com.cyvodor.wizkidnewsongs;

final
class ItemMetadataListener implements MetadataFetchTask.FetchListener {

    final Audio410745 owner;
    final AudioItem item;

    ItemMetadataListener(Audio410745 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadataFetched(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String metaDataUrl, int status) {
        // Only statuses -1 and -3 store the failing URL on the owner; any other status is ignored.
        switch(status) {
            case -1:
            case -3:
                owner.metadataUrl = metaDataUrl;
        }

    }
}
