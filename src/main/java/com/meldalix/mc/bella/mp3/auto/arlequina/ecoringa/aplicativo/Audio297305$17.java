/*
 * TrackInfoCallback that shows track details for one AudioItem: it removes dialog 3, copies the
 * item's title and description plus the track's artist, album and year into the view's trackInfo
 * fields, then shows dialog 2.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class Audio297305$17
implements TrackInfoCallback
{
    final Audio297305 this$0;
    final AudioItem val$item;

    Audio297305$17(Audio297305 view, AudioItem item)
    {
        this.this$0 = view;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track)
    {
        this.this$0.removeDialog(3);
        this.this$0.resetBlink();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null track leaves artist, album and year empty while title and description still come
        // from the item.
        if (track != null)
        {
            this.this$0.trackInfoArtist = track.artist;
            this.this$0.trackInfoAlbum = track.album;
            this.this$0.trackInfoYear = track.year;
        }
        else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";				
        this.this$0.trackInfoDescription = this.val$item.description;
        // Scrolling restarts at the top for each newly shown track.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);				
    }
}
