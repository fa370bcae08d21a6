/*
 * Listener for an HtmlInfoTask fetch for one item: fetched metadata is passed on with the activity
 * and item, and a failure only records its string.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class Audio297299$16
  implements HtmlInfoTask.FetchListener
{
  final Audio297299 activity;
  final AudioItem item;

  Audio297299$16(Audio297299 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataFetched(StreamMetadata paramStreamMetadata)
  {
    Audio297299.access$3300(this.activity, this.item, paramStreamMetadata);
  }

  @Override
  public final void onFetchFailed(String paramString, int paramInt)
  {
    // Only failure codes -3 and -1 store the string in lastBadHtml; any other code leaves it
    // unchanged.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
  }
}
