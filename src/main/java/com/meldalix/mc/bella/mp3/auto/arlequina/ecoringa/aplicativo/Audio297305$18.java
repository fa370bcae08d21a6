/*
 * Runnable bound to one AudioItem that removes dialog 3 and shows dialog 2 with only the item's
 * title and description filled in, clearing the artist, album, year and Shoutcast fields and
 * resetting the scroll position.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

/**
 * Same outcome as a null track in the callback path.
 */
final class Audio297305$18
implements Runnable
{
    final Audio297305 this$0;
    final AudioItem val$item;

    Audio297305$18(Audio297305 view, AudioItem item)
    {
        this.this$0 = view;
        this.val$item = item;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        this.this$0.resetBlink();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";				
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);	
    }
}
