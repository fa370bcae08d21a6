/*
 * Runnable tied to one Audio297300 and AudioItem; it runs the same close, fill and show steps as
 * the TrackInfo callback, but without any result to draw from.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class Audio297300$18
	implements Runnable
{

	/**
	 * Fallback that shows dialog 2 with only the item's title and description, other fields empty.
	 */
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio297300.onTrackInfoRequestFinished(audio);
		// The dialog is prepared here before the fields are assigned, which is the reverse of the
		// TrackInfo callback; updateTrackInfoViews runs after the fields are assigned.
		Audio297300.prepareTrackInfoDialog(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio297300.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio297300 audio;
	final AudioItem item;

	Audio297300$18(final Audio297300 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
}
