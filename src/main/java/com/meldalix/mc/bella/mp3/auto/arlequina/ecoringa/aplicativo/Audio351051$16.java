/*
 * Listener bound to one AudioItem that passes fetched stream metadata for that item to the owner's
 * showTrackInfo, and stores the error string in the owner's lastBadHtml for codes -3 and -1.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class Audio351051$16
  implements HtmlInfoTask.FetchListener
{
  final Audio351051 owner;
  final AudioItem item;

  Audio351051$16(Audio351051 owner, AudioItem paramAudioItem)
  {
    this.owner = owner;
    item = paramAudioItem;
  }
  
  @Override
  public final void onMetadataFetched(StreamMetadata paramStreamMetadata)
  {
    owner.showTrackInfo(item, paramStreamMetadata);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Every other code is dropped without changing lastBadHtml.
    if ((paramInt == -3) || (paramInt == -1))
    {
      owner.lastBadHtml = paramString;
      return;
    }
  }
}
