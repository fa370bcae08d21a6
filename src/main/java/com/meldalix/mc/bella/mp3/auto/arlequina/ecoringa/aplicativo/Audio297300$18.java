package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class Audio297300$18
	implements Runnable
{

	/**
	 * Fallback that shows dialog 2 with only the item's title and url, other fields empty.
	 */
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio297300.onTrackInfoRequestFinished(audio);
		Audio297300.prepareTrackInfoDialog(audio);
		audio.title = item.title;
		audio.artist = "";
		audio.album = "";
		audio.genre = "";
		audio.notes = "";
		audio.url = item.url;
		Audio297300.updateTrackInfoViews(audio);
		audio.infoLoaded = true;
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
