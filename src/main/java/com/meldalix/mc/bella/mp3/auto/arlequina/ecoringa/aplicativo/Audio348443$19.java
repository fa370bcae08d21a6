/*
 * Runnable that removes dialog 3 on the activity and shows a long toast saying track info could
 * not be obtained.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.widget.Toast;

final class Audio348443$19 implements Runnable {

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio348443$19(Audio348443 audio)
    {
        this.audio = audio;
    }

    final Audio348443 audio;
}
