/*
 * Fetch listener tied to one Audio297300 and AudioItem: fetched metadata is passed to
 * Audio297300.postTrackInfo, while an error only records its string in lastBadHtml.
 */
package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class Audio297300$16
	implements HtmlInfoTask.FetchListener
{

	@Override
	public final void onMetadataFetched(StreamMetadata streammetadata)
	{
		Audio297300.postTrackInfo(audio, item, streammetadata);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 store the string; -4, -2 and any other code return without changing
		// anything.
		switch (i)
		{
		case -3: 
		case -1: 
			audio.lastBadHtml = s;
			// fall through

		case -4: 
		case -2: 
		default:
			return;
		}
	}

	final Audio297300 audio;
	final AudioItem item;

	Audio297300$16(final Audio297300 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
}
