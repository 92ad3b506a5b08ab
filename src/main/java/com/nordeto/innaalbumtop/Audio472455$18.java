package com.nordeto.innaalbumtop;

final class Audio472455$18 implements Runnable {
	final Audio472455 this$0;
	final AudioItem item;

	Audio472455$18(Audio472455 audio472455, AudioItem audioItem) {
		this$0 = audio472455;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Fallback without track info. It clears the metadata like Audio472455$17 with null info,
		// but runs access$5500 before setting playNowRequested.
		this$0.removeDialog(3);
		Audio472455.access$5300(this$0);
		Audio472455.access$5500(this$0);
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackUrl = item.url;
		Audio472455.access$5100(this$0);
		this$0.playNowRequested = true;
		this$0.showDialog(2);
	}
}
