/*
 * Relays one MetadataTask fetch for a single AudioItem to Audio333230, pairing the received
 * TrackInfo2 with that item.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class StreamInfoFetchListener
    implements MetadataTask.FetchListener {

    final Audio333230 activity;
    final AudioItem item;

    StreamInfoFetchListener(Audio333230 audio333230, AudioItem row) {
        activity = audio333230;
        item = row;
    }

    @Override
    public final void onStreamInfo(TrackInfo2 trackinfo2) {
        activity.onStreamInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the message in errorMessage; any other code is dropped.
        if (i == -3 || i == -1) {
            activity.errorMessage = s;
        }
    }
}
