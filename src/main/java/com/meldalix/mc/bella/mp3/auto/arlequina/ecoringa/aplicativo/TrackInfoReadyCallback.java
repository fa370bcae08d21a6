/*
 * Fills the owner's track-info fields when a TrackInfo arrives for one AudioItem, then refreshes
 * the playlist adapter, saves playback state and replaces dialog 3 with dialog 2.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio297307 owner;
	final AudioItem item;

	TrackInfoReadyCallback(Audio297307 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.stopBlinkingLabel();
		owner.trackInfoTitle = item.title;
		// A null TrackInfo blanks artist, album and year instead of failing, so the dialog still
		// opens with the item's title and description.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshPlaylistAdapter();
		owner.trackInfoShowing = true;
		owner.savePlaybackState();
		owner.showDialog(2);
	}
}
