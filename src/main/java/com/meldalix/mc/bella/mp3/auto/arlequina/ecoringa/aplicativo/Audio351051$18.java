package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

/**
 * Used when no track info is available. It shows dialog 2 with only the item's title and
 * description, and the other fields are blank.
 */
final class Audio351051$18
  implements Runnable
{
  final Audio351051 owner;
  final AudioItem item;

  Audio351051$18(Audio351051 owner, AudioItem paramAudioItem)
  {
    this.owner = owner;
    item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Audio351051.access$5300(owner);
    Audio351051.access$5500(owner);
    owner.infoTitle = item.title;
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoGenre = "";
    owner.infoComment = "";
    owner.infoDescription = item.description;
    Audio351051.access$5100(owner);
    owner.infoReady = true;
    owner.showDialog(2);
  }
}
