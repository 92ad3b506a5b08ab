/*
 * Handles a completed track info request for one item. It closes the waiting dialog and the
 * pending request, then copies the title and URL into the activity. Artist, album and genre come
 * from the info when it is non-null and are empty strings otherwise. It then shows the track info
 * dialog.
 */
package com.nordeto.innaalbumtop;

final class Audio472455$17 implements TrackInfoListener {
	final Audio472455 activity;
	final AudioItem item;

	Audio472455$17(Audio472455 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(AlbumActivity.DIALOG_GETTING_TRACK_INFO);
		activity.dismissTrackInfoRequest();
		activity.trackTitle = item.title;
		if (info != null) {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackGenre = info.genre;
		}
		else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}
		// TrackInfo supplies no comment here, so the comment is always cleared.
		activity.trackComment = "";
		activity.trackUrl = item.url;
		activity.showTrackInfo();
		// The flag is set before requestRenewAds runs, the reverse of the order in Audio472455$18.
		activity.trackInfoShown = true;
		activity.requestRenewAds();
		activity.showDialog(AlbumActivity.DIALOG_TRACK_INFO);
	}
}
