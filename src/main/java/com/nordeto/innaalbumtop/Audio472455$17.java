package com.nordeto.innaalbumtop;

final class Audio472455$17 implements TrackInfoListener {
	final Audio472455 this$0;
	final AudioItem item;

	Audio472455$17(Audio472455 audio472455, AudioItem audioItem) {
		this$0 = audio472455;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this$0.removeDialog(3);
		Audio472455.access$5300(this$0);
		this$0.trackTitle = item.title;
		// Null info clears the fields, so metadata from the previous track is not shown.
		if (info != null) {
			this$0.trackArtist = info.artist;
			this$0.trackAlbum = info.album;
			this$0.trackGenre = info.genre;
		}
		else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		this$0.trackComment = "";
		this$0.trackUrl = item.url;
		Audio472455.access$5100(this$0);
		// The flag is set before access$5500 runs, the reverse of the order in Audio472455$18.
		this$0.playNowRequested = true;
		Audio472455.access$5500(this$0);
		this$0.showDialog(2);
	}
}
