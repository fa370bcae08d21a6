/*
 * A metadata fetch listener for one AudioItem. On success it asks the owning Audio297298 to show
 * the item's track info, and on some failures it keeps the raw response.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class Audio297298$16 implements MetadataTask.FetchListener {
    final Audio297298 owner;
    final AudioItem item;

    Audio297298$16(Audio297298 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    //track info has been read successfully
    @Override
    public final void onMetadataRead(StreamMetadata trackinfo) {
        owner.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onFetchFailed(String rawdata, int reason) {
        // Only reason codes -3 and -1 store rawdata in lastBadHtml. Every other code returns
        // without doing anything.
        switch (reason) {
            default:
                return;
            case -3:
            case -1:
                owner.lastBadHtml = rawdata;
        }
    }
}
