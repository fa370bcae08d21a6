/*
 * Runnable for when track info can't be had: it removes dialog 3 and shows the
 * unable_to_get_track_info message as a toast.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.widget.Toast;

final class Audio297299$19
  implements Runnable
{
  final Audio297299 activity;

  Audio297299$19(Audio297299 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
