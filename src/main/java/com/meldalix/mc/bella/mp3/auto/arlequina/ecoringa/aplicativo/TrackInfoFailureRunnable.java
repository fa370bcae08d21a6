/*
 * Closes Audio333230's dialog 3 and shows a long toast with the unable_to_get_track_info text.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.widget.Toast;

final class TrackInfoFailureRunnable
    implements Runnable {

    final Audio333230 activity;

    TrackInfoFailureRunnable(Audio333230 audio333230) {
        activity = audio333230;
    }

    @Override
    public final void run() {
        // removeDialog drops the managed dialog, so a later showDialog(3) builds it afresh.
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
