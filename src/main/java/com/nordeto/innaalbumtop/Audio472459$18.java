package com.nordeto.innaalbumtop;

final class Audio472459$18
  implements Runnable
{

  Audio472459$18(Audio472459 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Matches the no-track-info path of the TrackInfoListener. The difference is that requestRenewAds runs
   * before the fields are set, not after.
   */
  @Override
  public final void run()
  {
    activity.removeDialog(AlbumActivity.DIALOG_GETTING_TRACK_INFO);
    activity.dismissTrackInfoRequest();
    activity.requestRenewAds();
    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoGenre = "";
    activity.infoComment = "";
    activity.infoDescription = item.description;
    activity.showTrackInfo();
    activity.trackInfoShown = true;
    activity.showDialog(AlbumActivity.DIALOG_TRACK_INFO);
  }

  final Audio472459 activity;
  final AudioItem item;
}
