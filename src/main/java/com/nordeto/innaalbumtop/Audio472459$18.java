package com.nordeto.innaalbumtop;

final class Audio472459$18
  implements Runnable
{

  Audio472459$18(Audio472459 audioactivity, AudioItem audioitem)
  {
    this$0 = audioactivity;
    item = audioitem;
  }

  /**
   * Matches the no-track-info path of the TrackInfoListener. The difference is that access$5500 runs
   * before the fields are set, not after.
   */
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    com.nordeto.innaalbumtop.Audio472459.access$5300(this$0);
    com.nordeto.innaalbumtop.Audio472459.access$5500(this$0);
    this$0.infoTitle = item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoComment = "";
    this$0.infoDescription = item.description;
    com.nordeto.innaalbumtop.Audio472459.access$5100(this$0);
    this$0.trackInfoShown = true;
    this$0.showDialog(2);
  }

  final Audio472459 this$0;
  final AudioItem item;
}
