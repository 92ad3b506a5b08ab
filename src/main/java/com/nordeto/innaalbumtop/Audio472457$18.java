package com.nordeto.innaalbumtop;

final class Audio472457$18
implements Runnable {
	
	final Audio472457 activity;
	final AudioItem item;
	
	Audio472457$18(Audio472457 paramAudio472457, AudioItem paramAudioItem) {
		activity = paramAudio472457;
		item = paramAudioItem;
	}
	
	@Override
	public final void run() {
		// Same steps as the track-info listener, with no track info: artist, album and description
		// are always empty.
		activity.removeDialog(3);
		Audio472457.access$5300(activity);
		Audio472457.access$5500(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoDescription = "";
		activity.infoNotes = "";
		activity.infoFileName = item.fileName;
		Audio472457.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	
}
