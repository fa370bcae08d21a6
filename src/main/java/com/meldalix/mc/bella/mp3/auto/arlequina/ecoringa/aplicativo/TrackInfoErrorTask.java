/*
 * Closes the owner's dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audio297303 owner;

    TrackInfoErrorTask(Audio297303 owner) {
        this.owner = owner;
    }  // end constructor

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }  // end run
}  // end class
