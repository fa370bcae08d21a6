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
    owner.stopBlinking();
    owner.trackInfoTitle = item.title;
    // A null result blanks artist, album and year, so values from an earlier item are not shown.
    if (paramTrackInfo != null)
    {
      owner.trackInfoArtist = paramTrackInfo.artist;
      owner.trackInfoAlbum = paramTrackInfo.album;
      owner.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshPlaylistAdapter();
    // showingTrackInfo is set before showDialog(2), so the dialog sees the fields already filled.
    owner.showingTrackInfo = true;
    owner.savePlayerState();
    owner.showDialog(2);
  }
}
