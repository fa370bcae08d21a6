package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

final class Audio348443$17 implements TrackInfoCallback {
    
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		audio.removeDialog(3);
		Audio348443.access$5300(audio);

		// load metadata
		audio.infoTitle = item.title;
		// With no track info, artist, album and genre are cleared to "" so values from an earlier
		// track do not remain.
		if(trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoGenre = trackInfo.genre;
		}
		else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}		
		// The comment is always cleared; trackInfo does not supply it.
		audio.infoComment = "";
		audio.infoUrl = item.url;
		
		Audio348443.access$5100(audio);
	
		// display dialog
		audio.showingTrackInfo = true;
		Audio348443.access$5500(audio);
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
