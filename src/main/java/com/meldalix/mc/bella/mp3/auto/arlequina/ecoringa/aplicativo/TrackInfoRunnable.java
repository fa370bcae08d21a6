/*
 * Runnable that shows track info for one AudioItem using only its title and description, with
 * artist, album, genre and comment cleared, then swaps dialog 3 for dialog 2.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class TrackInfoRunnable
    implements Runnable {

    final Audio333230 activity;
    final AudioItem item;

    TrackInfoRunnable(Audio333230 audio333230, AudioItem row) {
        activity = audio333230;
        item = row;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.hideCancelButton();
        // Called here before the info fields are set, whereas TrackInfoReceiver calls it after
        // infoShown becomes true.
        activity.updateCurrentTrackState();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.updateTrackInfo();
        activity.infoShown = true;
        activity.showDialog(2);
    }
}
