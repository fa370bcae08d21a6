package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class Audio348443$18 implements Runnable {

    /**
     * Same as the null-trackInfo path in Audio348443$17, except that access$5500 runs before the
     * info fields are filled rather than after.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio348443.access$5300(audio);
        Audio348443.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoUrl = item.url;
        Audio348443.access$5100(audio);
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
