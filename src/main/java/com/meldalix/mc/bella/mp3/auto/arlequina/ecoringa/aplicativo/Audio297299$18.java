/*
 * Runnable that removes dialog 3, takes the track name and description from the item, blanks the
 * other track-info fields and shows dialog 2 with no fetched details.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class Audio297299$18
  implements Runnable
{
  final Audio297299 activity;
  final AudioItem item;

  Audio297299$18(Audio297299 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio297299.access$5300(this.activity);
    Audio297299.access$5500(this.activity);
    this.activity.trackName = this.item.name;
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoGenre = "";
    this.activity.trackInfoBitrate = "";
    this.activity.trackInfoStream = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio297299.access$5100(this.activity);
    // showingTrackInfo is set only after every field is filled, just before the dialog is shown.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
