/*
 * Listener that shows fetched stream metadata for the audio item captured when it was created. On
 * error, it keeps the returned HTML on the activity only for codes -3 and -1.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class Audio297302$16 implements HtmlInfoTask.FetchListener {
    final Audio297302 this$0;
    final AudioItem val$currentAudioItem;

    Audio297302$16(final Audio297302 this$0, final AudioItem val$currentAudioItem) {
        this.this$0 = this$0;
        this.val$currentAudioItem = val$currentAudioItem;
    }

    @Override
    public final void onMetadataFetched(final StreamMetadata streamMetadata) {
        this.this$0.showTrackInfo(this.val$currentAudioItem, streamMetadata);
    }

    @Override
    public final void onError(final String lastBadHtml, final int code) {
        // Any other error code is ignored and leaves lastBadHtml as it was.
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
