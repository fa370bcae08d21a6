/*
 * A Runnable that removes dialog 3 and shows a long Toast saying the track info could not be
 * fetched.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.widget.Toast;

final class Audio297298$19 implements Runnable {
    final Audio297298 owner;

    Audio297298$19(Audio297298 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
