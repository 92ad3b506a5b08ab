package com.nordeto.innaalbumtop;

final class Audio472457$17
implements TrackInfoListener {
	
	final Audio472457 activity;
	final AudioItem item;
	
	Audio472457$17(Audio472457 paramAudio472457, AudioItem paramAudioItem) {
		activity = paramAudio472457;
		item = paramAudioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		// Dialog 3 is closed first. Missing track info gives empty strings, so fields from a
		// previous item are never shown with this one.
		activity.removeDialog(3);
		Audio472457.access$5300(activity);
		activity.infoTitle = item.title;
		if (paramTrackInfo != null) {
			activity.infoArtist = paramTrackInfo.artist;
			activity.infoAlbum = paramTrackInfo.album;
			activity.infoDescription = paramTrackInfo.genre;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoDescription = "";
		}
		activity.infoNotes = "";
		activity.infoFileName = item.fileName;
		Audio472457.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio472457.access$5500(activity);
		
		// Opened only after every info field has been set.
		activity.showDialog(2);
	}
	
}
