/*
 * Callback for a track-info lookup on one item: it removes dialog 3, fills the activity's
 * track-info fields from the result and the item, then shows dialog 2.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class Audio297299$17
  implements TrackInfoCallback
{
  final Audio297299 activity;
  final AudioItem item;

  Audio297299$17(Audio297299 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    Audio297299.access$5300(this.activity);
    this.activity.trackName = this.item.name;
    // A null result still leads to the dialog, with shoutcast, genre and bitrate set to empty
    // strings instead of keeping values from an earlier track.
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoShoutcast = paramTrackInfo.shoutcast;
      this.activity.trackInfoGenre = paramTrackInfo.genre;
      this.activity.trackInfoBitrate = paramTrackInfo.bitrate;
    }
    else
    {
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoGenre = "";
      this.activity.trackInfoBitrate = "";
    }
    // The stream field is cleared whether or not info arrived.
    this.activity.trackInfoStream = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio297299.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    Audio297299.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
