package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

/**
 * Fills the owner's info fields for one item once track info arrives, then replaces dialog 3 with
 * dialog 2.
 */
final class Audio351051$17
  implements TrackInfoCallback
{
  final Audio351051 owner;
  final AudioItem item;

  Audio351051$17(Audio351051 owner, AudioItem paramAudioItem)
  {
    this.owner = owner;
    item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    owner.removeDialog(3);
    Audio351051.access$5300(owner);
    owner.infoTitle = item.title;
    // A null result blanks artist, album and genre, so values from an earlier item are not shown.
    if (paramTrackInfo != null)
    {
      owner.infoArtist = paramTrackInfo.artist;
      owner.infoAlbum = paramTrackInfo.album;
      owner.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoGenre = "";
    }
    owner.infoComment = "";
    owner.infoDescription = item.description;
    Audio351051.access$5100(owner);
    // infoReady is set before showDialog(2), so the dialog sees the fields already filled.
    owner.infoReady = true;
    Audio351051.access$5500(owner);
    owner.showDialog(2);
  }
}
