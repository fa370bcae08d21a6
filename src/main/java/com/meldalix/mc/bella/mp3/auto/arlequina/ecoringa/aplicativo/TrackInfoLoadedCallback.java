/*
 * Handles fetched track info: closes dialog 3, stops the title blink, fills the owner's track-info
 * fields, refreshes the playlist view, saves the playback position and opens dialog 2. Title and
 * description always come from the AudioItem; artist, album and year come from trackInfo, or are
 * empty strings when it is null.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio297303 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio297303 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }  // end constructor

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopTitleBlink();

        // copy track info data strings to current values
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // No shoutcast data comes from this path, so the field is always cleared.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistView();
        owner.trackInfoShowing = true;
        owner.savePlaybackPosition();
        owner.showDialog(2);
    }  // end onTrackInfo
}  // end class
