/*
 * Listener for one item's HTML metadata fetch: fetched metadata goes to the activity's
 * showTrackInfo for that item, and on error the message text is stored in lastBadHtml only for
 * error numbers -1 and -3.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class Audio348443$16 implements HtmlInfoTask.FetchListener {
    @Override
    public final void onMetadataFetched(StreamMetadata meta)
    {
        audio.showTrackInfo(item, meta);
    }
    
    @Override
    public final void onError(String errStr, final int errNo)
    {
            // Only error numbers -1 and -3 are stored in lastBadHtml; all others are ignored.
            switch(errNo)
            {
                case -1:
                case -3:
                    audio.lastBadHtml = errStr;
                    break;
                    
                default:
                    break;
            }
        
    }

    Audio348443$16(Audio348443 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    final Audio348443 audio;
    final AudioItem item;
    
    
}
