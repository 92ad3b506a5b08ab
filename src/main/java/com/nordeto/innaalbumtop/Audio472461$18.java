/*
 * Runnable that shows the track-info dialog for one AudioItem without any looked-up data. It
 * closes the waiting dialog and request, keeps only the item's title and path, empties the artist,
 * album, genre and comment fields, and marks the info as loaded before showing the dialog.
 */
package com.nordeto.innaalbumtop;

final class Audio472461$18
  implements Runnable
{
  final Audio472461 activity;
  final AudioItem item;

  Audio472461$18(Audio472461 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  final public void run()
  {
    this.activity.removeDialog(AlbumActivity.DIALOG_GETTING_TRACK_INFO);
    this.activity.dismissTrackInfoRequest();
    this.activity.requestRenewAds();
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    this.activity.showTrackInfo();
    this.activity.infoLoaded = true;
    this.activity.showDialog(AlbumActivity.DIALOG_TRACK_INFO);
  }
}
