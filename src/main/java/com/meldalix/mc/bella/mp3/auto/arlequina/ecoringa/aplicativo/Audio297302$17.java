/*
 * Callback that closes dialog 3 and stops blinking, then fills the activity's track-info fields
 * and shows dialog 2. The title and description always come from the captured item. Artist, album
 * and year come from the track info, and are blank when it is null.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class Audio297302$17 implements TrackInfoCallback {
    final Audio297302 this$0;
    final AudioItem val$currentAudioItem;

    Audio297302$17(final Audio297302 this$0, final AudioItem val$currentAudioItem) {
        this.this$0 = this$0;
        this.val$currentAudioItem = val$currentAudioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.stopBlinking();
        this.this$0.trackInfoTitle = this.val$currentAudioItem.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both paths, so old stream info never shows for this
        // item.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$currentAudioItem.description;
        // Every field is assigned before setupAdapter and showDialog(2) run.
        this.this$0.setupAdapter();
        this.this$0.showingTrackInfo = true;
        this.this$0.savePlaybackState();
        this.this$0.showDialog(2);
    }
}
