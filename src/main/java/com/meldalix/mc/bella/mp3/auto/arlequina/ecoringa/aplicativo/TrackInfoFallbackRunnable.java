/*
 * Fills the owner's track-info fields from the AudioItem alone, using its title and description
 * and blanking artist, album, year and shoutcast. It then refreshes the playlist adapter, marks
 * the info as showing and replaces dialog 3 with dialog 2.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio297307 owner;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio297307 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopBlinkingLabel();
		owner.savePlaybackState();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshPlaylistAdapter();
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
