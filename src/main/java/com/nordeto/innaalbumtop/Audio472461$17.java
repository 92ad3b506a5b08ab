/*
 * Track-info callback for one AudioItem. It closes the activity's waiting dialog and request,
 * fills the activity's info fields from the item's title and path and from the returned TrackInfo,
 * then shows the track-info dialog. A null TrackInfo leaves artist, album and genre as empty
 * strings, and the comment is always empty.
 */
package com.nordeto.innaalbumtop;

final class Audio472461$17
  implements TrackInfoListener
{
  final Audio472461 activity;
  final AudioItem item;

  Audio472461$17(Audio472461 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  final public void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(AlbumActivity.DIALOG_GETTING_TRACK_INFO);
    this.activity.dismissTrackInfoRequest();
    this.activity.infoTitle = this.item.title;
    if (info != null) {
      this.activity.infoArtist = info.artist;
      this.activity.infoAlbum = info.album;
      this.activity.infoGenre = info.genre;
    } else {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
    }
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    this.activity.showTrackInfo();
    // Set before showDialog(AlbumActivity.DIALOG_TRACK_INFO) is called.
    this.activity.infoLoaded = true;
    this.activity.requestRenewAds();
    this.activity.showDialog(AlbumActivity.DIALOG_TRACK_INFO);
  }
}
