package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class Audio299884$18
        implements Runnable {
    

    Audio299884$18(Audio299884 audio299884, AudioItem audioItem)
    {
        activity = audio299884;
        item = audioItem;
    }

    /**
     * Fills the same fields as a null trackInfo would, but calls access$5500 before setting them.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio299884.access$5300(activity);
        Audio299884.access$5500(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackUrl = item.url;
        Audio299884.access$5100(activity);
        activity.trackInfoLoaded = true;
        activity.showDialog(2);
    }

    final Audio299884 activity;
    final AudioItem item;
}
