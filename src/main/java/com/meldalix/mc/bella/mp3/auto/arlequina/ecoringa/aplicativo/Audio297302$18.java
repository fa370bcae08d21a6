/*
 * Runnable that shows the same track-info dialog as the TrackInfoCallback with null info: item
 * title and description, with artist, album, year and shoutcast blank.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class Audio297302$18 implements Runnable {
    final Audio297302 this$0;
    final AudioItem val$currentAudioItem;

    Audio297302$18(final Audio297302 this$0, final AudioItem val$currentAudioItem) {
        this.this$0 = this$0;
        this.val$currentAudioItem = val$currentAudioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopBlinking();
        // Unlike the callback, this saves playback state before showingTrackInfo is set and before
        // the fields change.
        this.this$0.savePlaybackState();
        this.this$0.trackInfoTitle = this.val$currentAudioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$currentAudioItem.description;
        this.this$0.setupAdapter();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
