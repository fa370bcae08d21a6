package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class Audio299884$17 implements TrackInfoCallback {
    

    Audio299884$17(Audio299884 audio299884, AudioItem audioItem)
    {
        activity = audio299884;
        item = audioItem;
    }

    /**
     * Dialog 3 is removed before the track fields are filled. A null trackInfo leaves artist,
     * album and genre empty, and the comment is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        Audio299884.access$5300(activity);
        activity.trackTitle = item.title;
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackGenre = trackInfo.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackUrl = item.url;
        Audio299884.access$5100(activity);
        // The flag is set before dialog 2 is shown, which displays these fields.
        activity.trackInfoLoaded = true;
        Audio299884.access$5500(activity);
        activity.showDialog(2);
    }

    final Audio299884 activity;
    final AudioItem item;
}
