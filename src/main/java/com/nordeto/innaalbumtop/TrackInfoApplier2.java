/*
 * Takes a TrackInfo for one AudioItem, fills the Audio472452 info fields from both, and then shows
 * the track-info dialog.
 */
package com.nordeto.innaalbumtop;

final class TrackInfoApplier2 implements TrackInfoListener
{
	final Audio472452 audio;
	final AudioItem item;
	
	TrackInfoApplier2 (Audio472452 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo (TrackInfo info)
	{
		audio.removeDialog(AlbumActivity.DIALOG_GETTING_TRACK_INFO);
		audio.dismissTrackInfoRequest();
		audio.infoTitle = item.title;
		
		// A null info still opens the dialog, with artist, album and genre blank and only the
		// title and description set.
		if (info != null)
		{
			audio.infoArtist = info.artist;
			audio.infoAlbum = info.album;
			audio.infoGenre = info.genre;
		}
		else
		{
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		
		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.showTrackInfo();
		audio.trackInfoReady = true;
		audio.requestRenewAds();
		audio.showDialog(AlbumActivity.DIALOG_TRACK_INFO);
	}
}
