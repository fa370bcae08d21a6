/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a long toast,
 * duration 1.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.widget.Toast;

final class Audio297305$19
implements Runnable
{
    final Audio297305 this$0;

    Audio297305$19(Audio297305 view)
    {
        this.this$0 = view;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
