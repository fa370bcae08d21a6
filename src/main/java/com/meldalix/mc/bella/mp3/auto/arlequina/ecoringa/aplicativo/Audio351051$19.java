/*
 * Runnable that closes dialog 3 and reports in a toast that track info could not be obtained.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.widget.Toast;

final class Audio351051$19
  implements Runnable
{
  final Audio351051 owner;

  Audio351051$19(Audio351051 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
