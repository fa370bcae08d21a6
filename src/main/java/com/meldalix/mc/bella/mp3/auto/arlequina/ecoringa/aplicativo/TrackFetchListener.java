package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class TrackFetchListener implements HtmlInfoTask.FetchListener {
    final Audio297303 owner;
    final AudioItem item;

    TrackFetchListener(Audio297303 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }  // end constructor

    @Override
    public final void onMetadataFetched(StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }  // end onMetadataFetched

    @Override
    public final void onError(String html, int index) {
        // Only indices -3 and -1 keep the stream uri on the owner; results for any other index are
        // dropped.
        switch (index) {
            case -3:
            case -1:
                owner.lastHtml = html;
                break;
        }  // end switch
    }  // end onFetchResult
}  // end class
