/*
 * Runnable bound to one AudioItem that closes dialog 3, stops blinking, saves player state and
 * opens dialog 2 with only the item's title and description.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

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
    owner.stopBlinking();
    owner.savePlayerState();
    owner.trackInfoTitle = item.title;
    // Artist, album, year and shoutcast are blanked so values from an earlier item are not shown.
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshPlaylistAdapter();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
