package com.nordeto.innaalbumtop;

final class Audio472455$18 implements Runnable {
	final Audio472455 activity;
	final AudioItem item;

	Audio472455$18(Audio472455 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback without track info. It clears the metadata like Audio472455$17 with null info,
		// but runs requestRenewAds before setting trackInfoShown.
		activity.removeDialog(AlbumActivity.DIALOG_GETTING_TRACK_INFO);
		activity.dismissTrackInfoRequest();
		activity.requestRenewAds();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackUrl = item.url;
		activity.showTrackInfo();
		activity.trackInfoShown = true;
		activity.showDialog(AlbumActivity.DIALOG_TRACK_INFO);
	}
}
