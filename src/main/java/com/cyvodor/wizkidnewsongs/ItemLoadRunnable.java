/*
 * Runnable that removes dialog 3, stops the time blink and shows dialog 2 with only the item's
 * title and description, clearing artist, album, genre and comment.
 */
package com.cyvodor.wizkidnewsongs;

final
class ItemLoadRunnable implements Runnable {

    final Audio410745 owner;
    final AudioItem item;

    ItemLoadRunnable(Audio410745 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopTimeBlink();
        // Unlike ItemInfoCallback, the view is reset before the fields are filled rather than
        // after.
        owner.resetTrackInfoView();
        owner.infoTitle = this.item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = this.item.description;
        owner.updateTrackInfoView();
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
