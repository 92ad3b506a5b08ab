package com.nordeto.innaalbumtop;

final class Audio472459$17 implements TrackInfoListener
{

  Audio472459$17(Audio472459 audioactivity, AudioItem audioitem)
  {
    this$0 = audioactivity;
    item = audioitem;
  }

  /**
   * A null trackinfo blanks artist, album and genre. The comment is always cleared. Dialog 3 is
   * removed before dialog 2 is shown.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    this$0.removeDialog(3);
    com.nordeto.innaalbumtop.Audio472459.access$5300(this$0);
    this$0.infoTitle = item.title;
    if (trackinfo != null)
    {
      this$0.infoArtist = trackinfo.artist;
      this$0.infoAlbum = trackinfo.album;
      this$0.infoGenre = trackinfo.genre;
    } else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoGenre = "";
    }
    this$0.infoComment = "";
    this$0.infoDescription = item.description;
    com.nordeto.innaalbumtop.Audio472459.access$5100(this$0);
    this$0.trackInfoShown = true;
    com.nordeto.innaalbumtop.Audio472459.access$5500(this$0);
    this$0.showDialog(2);
  }

  final Audio472459 this$0;
  final AudioItem item;
}
