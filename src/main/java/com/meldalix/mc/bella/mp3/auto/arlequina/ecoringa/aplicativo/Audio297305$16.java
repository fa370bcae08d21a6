/*
 * FetchListener bound to one AudioItem that forwards fetched stream metadata to the owning view's
 * showTrackInfo, and on error codes -3 or -1 only, keeps the error string in lastBadHtml.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class Audio297305$16
implements HtmlInfoTask.FetchListener
{
    final Audio297305 this$0;
    final AudioItem val$item;

    Audio297305$16(Audio297305 view, AudioItem item)
    {
        this.this$0 = view;
        this.val$item = item;
    }

    @Override
    public final void onMetadataFetched(StreamMetadata track)
    {
        this.this$0.showTrackInfo(this.val$item, track);
    }

    @Override
    public final void onError(String str, int error)
    {
        if (error == -3 || error == -1)
        {
            this.this$0.lastBadHtml = str;
        }
    }
}
