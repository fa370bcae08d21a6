/*
 * Runnable that removes the owner's dialog and shows a toast saying track info could not be
 * retrieved.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.widget.Toast;

final class Audio297304$19
	implements Runnable
{

	final Audio297304 owner;

	Audio297304$19(Audio297304 audio297304)
	{
		owner = audio297304;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
