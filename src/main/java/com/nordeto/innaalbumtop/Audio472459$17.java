/*
 * Fills the activity's track-info fields for one item from a lookup result and shows the
 * track-info dialog, after removing the progress dialog and dismissing the pending request.
 */
package com.nordeto.innaalbumtop;

final class Audio472459$17 implements TrackInfoListener
{

  Audio472459$17(Audio472459 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * A null info blanks artist, album and genre. The comment is always cleared. Dialog 3 is
   * removed before dialog 2 is shown.
   */
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    activity.removeDialog(AlbumActivity.DIALOG_GETTING_TRACK_INFO);
    activity.dismissTrackInfoRequest();
    // Title and description come from the item, not the lookup result, so they are set even when
    // info is null.
    activity.infoTitle = item.title;
    if (info != null)
    {
      activity.infoArtist = info.artist;
      activity.infoAlbum = info.album;
      activity.infoGenre = info.genre;
    } else
    {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoGenre = "";
    }
    activity.infoComment = "";
    activity.infoDescription = item.description;
    activity.showTrackInfo();
    activity.trackInfoShown = true;
    activity.requestRenewAds();
    activity.showDialog(AlbumActivity.DIALOG_TRACK_INFO);
  }

  final Audio472459 activity;
  final AudioItem item;
}
