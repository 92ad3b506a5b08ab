/*
 * Fills the activity's track-info fields for one audio item when track info arrives, then swaps
 * the progress dialog for the track-info dialog.
 */
package com.nordeto.innaalbumtop;

final class Audio472457$17
implements TrackInfoListener {
	
	final Audio472457 activity;
	final AudioItem item;
	
	Audio472457$17(Audio472457 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(AlbumActivity.DIALOG_GETTING_TRACK_INFO);
		activity.dismissTrackInfoRequest();
		activity.infoTitle = item.title;
		// A null info sets artist, album and genre to empty strings, while title and file name
		// still come from the item.
		if (info != null) {
			activity.infoArtist = info.artist;
			activity.infoAlbum = info.album;
			activity.infoGenre = info.genre;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoNotes = "";
		activity.infoFileName = item.fileName;
		activity.showTrackInfo();
		activity.showingTrackInfo = true;
		activity.requestRenewAds();
		
		activity.showDialog(AlbumActivity.DIALOG_TRACK_INFO);
	}
	
}
