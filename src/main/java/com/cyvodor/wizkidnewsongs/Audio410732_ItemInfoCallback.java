/*
 * Turns the tag lookup result for one list item into the activity's track-info dialog. The item
 * supplies the title and description, the result supplies artist, album and year, and the
 * stream-status field is always blanked. All fields are written before refreshTrackInfoViews and
 * resetTrackInfoState are called, and dialog 2 is shown last, so it opens with the new values.
 */
package com.cyvodor.wizkidnewsongs;

final class Audio410732_ItemInfoCallback implements InfoCallback {
    final Audio410732 outer;
    final AudioItem item;
    Audio410732_ItemInfoCallback(Audio410732 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. With no info, artist, album and year become
     * empty strings rather than keeping earlier values.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        Audio410732.clearTrackInfo(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio410732.refreshTrackInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        Audio410732.resetTrackInfoState(this.outer);
        this.outer.showDialog(2);
    }
}
