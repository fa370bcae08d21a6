/*
 * Shows dialog 2 with only the item's title and description, clearing artist, album, year and
 * shoutcast. Unlike TrackInfoLoadedCallback, it saves the playback position before filling the
 * fields and takes no fetched data.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class TrackInfoResetTask implements Runnable {

    final Audio297303 owner;
    final AudioItem item;

    TrackInfoResetTask(Audio297303 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }  // end constructor

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopTitleBlink();
        owner.savePlaybackPosition();

        // copy track info data strings to current values
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistView();

        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }  // end run
}  // end class
