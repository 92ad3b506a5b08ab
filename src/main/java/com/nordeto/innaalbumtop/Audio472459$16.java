package com.nordeto.innaalbumtop;

final class Audio472459$16 implements Picker.ResultListener
{
  final Audio472459 this$0;

  Audio472459$16(Audio472459 audioactivity, AudioItem audioitem)
  {
    this$0 = audioactivity;
    item = audioitem;
  }

  @Override
  public final void onResult(PickerResult loadresult)
  {
    com.nordeto.innaalbumtop.Audio472459.access$3300(this$0, item, loadresult);
  }

  @Override
  public final void onStatus(String s, int i)
  {
    // Only status codes -3 and -1 store the message; every other code is ignored.
    switch (i)
    {
    default:
      return;

    case -3:
    case -1:
      break;
    }
    this$0.statusMessage = s;
  }

  final AudioItem item;
}
