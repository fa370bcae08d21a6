package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class Audio299884$17 implements TrackInfoCallback {
    

    Audio299884$17(Audio299884 audio299884, AudioItem audioItem)
    {
        activity = audio299884;
        item = audioItem;
    }

    /**
     * Dialog 3 is removed before the track fields are filled. A null trackInfo leaves artist,
     * album and year empty, and the stream text is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.stopBlinking();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // The flag is set before dialog 2 is shown, which displays these fields.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio299884 activity;
    final AudioItem item;
}
