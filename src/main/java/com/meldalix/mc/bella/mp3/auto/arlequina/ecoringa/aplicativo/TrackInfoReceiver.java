/*
 * Callback that fills the activity's track-info fields from a TrackInfo for one AudioItem, then
 * swaps dialog 3 for dialog 2. The title and description always come from the item.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class TrackInfoReceiver
    implements TrackInfoListener {

    final Audio333230 activity;
    final AudioItem item;

    TrackInfoReceiver(Audio333230 audio333230, AudioItem row) {
        activity = audio333230;
        item = row;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.hideCancelButton();
        activity.infoTitle = item.title;
        // A null TrackInfo leaves artist, album and genre as empty strings instead of null.
        if (trackinfo != null) {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoGenre = trackinfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        // The comment field is cleared in both cases.
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.updateTrackInfo();
        activity.infoShown = true;
        activity.updateCurrentTrackState();
        activity.showDialog(2);
    }
}
