/*
 * Removes dialog 3 on the owner and shows a long toast from R.string.unable_to_get_track_info.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio297307 owner;

	TrackInfoErrorRunnable(Audio297307 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
