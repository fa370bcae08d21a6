/*
 * A Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.widget.Toast;

final class Audio299884$19
        implements Runnable {


    Audio299884$19(Audio299884 audio299884)
    {
        activity = audio299884;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio299884 activity;
}
