package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class Audio297304$16 implements HtmlInfoTask.FetchListener
{
	final Audio297304 owner;
	final AudioItem item;

	Audio297304$16(Audio297304 audio297304, AudioItem audioitem)
	{
		owner = audio297304;
		item = audioitem;
	}

	@Override
	public final void onMetadataFetched(StreamMetadata streammetadata)
	{
		owner.showTrackInfo(item, streammetadata);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 record the stream uri. Any other error code is ignored.
		if(i != -3 && i != -1)
			return;
		owner.lastBadHtml = s;
	}
}
