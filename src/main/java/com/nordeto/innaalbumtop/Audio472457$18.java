package com.nordeto.innaalbumtop;

final class Audio472457$18
implements Runnable {
	
	final Audio472457 activity;
	final AudioItem item;
	
	Audio472457$18(Audio472457 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same steps as the track-info listener, with no track info: artist, album and genre
		// are always empty.
		activity.removeDialog(AlbumActivity.DIALOG_GETTING_TRACK_INFO);
		activity.dismissTrackInfoRequest();
		activity.requestRenewAds();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoNotes = "";
		activity.infoFileName = item.fileName;
		activity.showTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(AlbumActivity.DIALOG_TRACK_INFO);
	}
	
}
