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
		// Shows the item's own title and description with no lookup. All other track fields are
		// blank.
		owner.removeDialog(3);
		Audio297304.access$5300(owner);
		Audio297304.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio297304.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
