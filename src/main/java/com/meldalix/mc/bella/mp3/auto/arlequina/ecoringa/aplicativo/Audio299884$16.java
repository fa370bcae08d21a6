/*
 * Relays an HTML info fetch for one audio item back to its activity: fetched metadata is handed to
 * setTrackInfoFromItem, and only some errors are recorded.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class Audio299884$16 implements HtmlInfoTask.FetchListener {
    
    Audio299884$16(Audio299884 audio299884, AudioItem audioItem)
    {
        activity = audio299884;
        item = audioItem;
    }
    
    @Override
    public final void onError(String errMsg, int responseCode)
    {
        // Only codes -3 and -1 store the message in lastBad7Html; every other code is ignored.
        if (responseCode != -3 && responseCode != -1)
            return;
        else
            activity.lastBad7Html = errMsg;
        return;
    }

    @Override
    public final void onMetadataFetched(StreamMetadata metadata)
    {
        activity.setTrackInfoFromItem(item, metadata);
    }

    final Audio299884 activity;
    final AudioItem item;
}
