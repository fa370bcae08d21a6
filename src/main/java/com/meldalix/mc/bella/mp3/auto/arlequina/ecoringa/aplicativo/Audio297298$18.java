/*
 * A Runnable that shows one AudioItem's title and description with empty artist, album and year.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class Audio297298$18 implements Runnable {
    final Audio297298 owner;
    final AudioItem item;

    Audio297298$18(Audio297298 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Unlike the callback version, refreshTrackInfo runs here before the fields are filled and
        // before showingTrackInfo is set.
        owner.refreshTrackInfo();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
