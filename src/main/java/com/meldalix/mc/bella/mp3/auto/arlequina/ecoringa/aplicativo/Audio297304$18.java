/*
 * Runnable that shows the track-info dialog using only the item's title and description, leaving
 * artist, album, year and the shoutcast field blank.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class Audio297304$18
	implements Runnable
{

	final Audio297304 owner;
	final AudioItem item;

	Audio297304$18(Audio297304 audio297304, AudioItem audioitem)
	{
		owner = audio297304;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.startTitleBlink();
		// Preferences are saved here before the track-info fields and flag are set.
		owner.savePreferences();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshPlaylistAdapter();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
