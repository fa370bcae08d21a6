package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

/**
 * Metadata listener tied to the audio item that was current when the fetch started.
 */
final class Audio297302$16 implements MetadataFetcher.FetchListener {
    final Audio297302 this$0;
    final AudioItem val$currentAudioItem;

    Audio297302$16(final Audio297302 this$0, final AudioItem val$currentAudioItem) {
        this.this$0 = this$0;
        this.val$currentAudioItem = val$currentAudioItem;
    }

    @Override
    public final void onMetadata(final StreamMetadata streamMetadata) {
        Audio297302.access$3300(this.this$0, this.val$currentAudioItem, streamMetadata);
    }

    @Override
    public final void onError(final String lastBadHtml, final int code) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml. Other error codes are
        // ignored.
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
