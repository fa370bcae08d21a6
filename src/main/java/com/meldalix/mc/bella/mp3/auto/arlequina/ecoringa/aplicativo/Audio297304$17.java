/*
 * Callback for fetched track info: it fills the owner's track-info fields from the item and the
 * result, then refreshes the playlist view, saves preferences and shows the track-info dialog.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class Audio297304$17
	implements TrackInfoCallback
{

	final Audio297304 owner;
	final AudioItem item;

	Audio297304$17(Audio297304 audio297304, AudioItem audioitem)
	{
		owner = audio297304;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.startTitleBlink();
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with blank artist, album and year.
		if(trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshPlaylistAdapter();
		owner.showingTrackInfo = true;
		owner.savePreferences();
		owner.showDialog(2);
	}
}
