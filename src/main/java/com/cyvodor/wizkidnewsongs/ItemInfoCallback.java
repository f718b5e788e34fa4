/*
 * Callback that copies the item's title and description, plus the reported artist, album and
 * genre, into the owner activity's info fields, then removes dialog 3 and shows dialog 2.
 */
package com.cyvodor.wizkidnewsongs;

final
class ItemInfoCallback implements InfoCallback {

    final Audio410745 owner;
    final AudioItem item;

    ItemInfoCallback(Audio410745 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.stopTimeBlink();
        owner.infoTitle = item.title;
        // A null info still shows the dialog, with artist, album and genre set to empty strings
        // rather than keeping values from an earlier track.
        if (info != null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoGenre = info.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.updateTrackInfoView();
        owner.trackInfoShown = true;
        owner.resetTrackInfoView();
        owner.showDialog(2);
    }
}
