/*
 * Callback tied to one Audio297300 and AudioItem: it closes dialog 3, ends the track-info request,
 * fills the track-info fields from the item and the returned TrackInfo, refreshes the views and
 * shows dialog 2.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class Audio297300$17
	implements TrackInfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		Audio297300.onTrackInfoRequestFinished(audio);
		audio.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			// A null result still shows the dialog, with empty artist, album and year rather than
			// values left over from an earlier request.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio297300.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		Audio297300.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}

	final Audio297300 audio;
	final AudioItem item;

	Audio297300$17(final Audio297300 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
}
