/*
 * A track-info callback for one AudioItem. It fills the owner's track fields from the item and the
 * lookup result, then removes dialog 3 and shows dialog 2.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class Audio297298$17 implements TrackInfoCallback {
    final Audio297298 owner;
    final AudioItem item;

    Audio297298$17(Audio297298 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the old info cleared before any field is set. A null trackInfo
        // gives empty artist, album and year strings, and the title and description always come
        // from the item.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackTitle = item.title;
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The views are updated only after every field is set. refreshTrackInfo runs once
        // showingTrackInfo is true, and dialog 2 opens last.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfo();
        owner.showDialog(2);
    }
}
