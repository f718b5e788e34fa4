/*
 * Opens the activity's track-info dialog for one item when no metadata was fetched. Progress
 * dialog 3 is closed and the activity's track-info state is cleared and reset first. Only then are
 * the fields filled from the item, the refresh step called and dialog 2 shown, so every field is
 * overwritten and nothing from an earlier track remains.
 */
package com.cyvodor.wizkidnewsongs;

final class Audio410732_ItemLoadRunnable implements Runnable {
    final Audio410732 outer;
    final AudioItem item;
    Audio410732_ItemLoadRunnable(Audio410732 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    /**
     * Fallback with no fetched data: only the item's title and description are shown, and all
     * other fields are set to empty strings.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio410732.clearTrackInfo(this.outer);
        Audio410732.resetTrackInfoState(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio410732.refreshTrackInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
