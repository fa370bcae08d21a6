package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class Audio348443$17 implements TrackInfoCallback {
    
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		audio.removeDialog(3);
		audio.startTitleBlink();

		// load metadata
		audio.trackInfoTitle = item.title;
		// With no track info, artist, album and year are cleared to "" so values from an earlier
		// track do not remain.
		if(trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}		
		// The comment is always cleared; trackInfo does not supply it.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.refreshList();
	
		// display dialog
		audio.showingTrackInfo = true;
		audio.savePosition();
		audio.showDialog(2);
	}

	Audio348443$17(Audio348443 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	final Audio348443 audio;
	final AudioItem item;
}
