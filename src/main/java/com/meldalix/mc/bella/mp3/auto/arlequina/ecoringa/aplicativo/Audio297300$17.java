package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class Audio297300$17
	implements TrackInfoCallback
{

	/**
	 * Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		Audio297300.onTrackInfoRequestFinished(audio);
		audio.title = item.title;
		// Fields are cleared when no info arrives, so the dialog never shows a previous track's
		// values.
		if (trackinfo != null)
		{
			audio.artist = trackinfo.artist;
			audio.album = trackinfo.album;
			audio.genre = trackinfo.genre;
		} else
		{
			audio.artist = "";
			audio.album = "";
			audio.genre = "";
		}
		audio.notes = "";
		audio.url = item.url;
		Audio297300.updateTrackInfoViews(audio);
		// Set before showDialog so the shown dialog treats the info as loaded.
		audio.infoLoaded = true;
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
