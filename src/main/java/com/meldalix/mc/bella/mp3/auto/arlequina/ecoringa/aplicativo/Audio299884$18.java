/*
 * A Runnable that opens the track info dialog for one item without any fetched details: title and
 * description come from the item, and artist, album, year and stream text are left empty.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class Audio299884$18
        implements Runnable {
    

    Audio299884$18(Audio299884 audio299884, AudioItem audioItem)
    {
        activity = audio299884;
        item = audioItem;
    }

    /**
     * Fills the same fields as a null trackInfo would.
     */
    @Override
    public final void run()
    {
        // Dialog 3 is removed and blinking stopped before the fields are set and dialog 2 is
        // shown.
        activity.removeDialog(3);
        activity.stopBlinking();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio299884 activity;
    final AudioItem item;
}
