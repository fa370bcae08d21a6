package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class Audio348443$18 implements Runnable {

    /**
     * Same as the null-trackInfo path in Audio348443$17, except that savePosition runs before the
     * info fields are filled rather than after.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.startTitleBlink();
        audio.savePosition();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshList();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
    
    Audio348443$18(Audio348443 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }


    final Audio348443 audio;
    final AudioItem item;
}
