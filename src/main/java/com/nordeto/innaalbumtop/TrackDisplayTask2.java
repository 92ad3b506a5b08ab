/*
 * Runnable that shows the track-info dialog on an Audio472452 using only the AudioItem's title and
 * description, with artist, album, genre and comment left blank.
 */
package com.nordeto.innaalbumtop;

final class TrackDisplayTask2 implements Runnable
{
	final Audio472452 audio;
	final AudioItem item;
	
	TrackDisplayTask2 (Audio472452 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(AlbumActivity.DIALOG_GETTING_TRACK_INFO);
		audio.dismissTrackInfoRequest();
		audio.requestRenewAds();
		audio.infoTitle = item.title;
		// Blanked so values from an earlier track do not show.
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.showTrackInfo();
		audio.trackInfoReady = true;
		audio.showDialog(AlbumActivity.DIALOG_TRACK_INFO);
	}
}
