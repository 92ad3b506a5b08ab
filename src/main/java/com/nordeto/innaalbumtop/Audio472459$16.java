/*
 * Forwards a picker result for one audio item to the activity, and stores the status message only
 * for NO_TAG_DATA or UNREADABLE codes.
 */
package com.nordeto.innaalbumtop;

final class Audio472459$16 implements Picker.ResultListener
{
  final Audio472459 activity;

  Audio472459$16(Audio472459 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(PickerResult result)
  {
    activity.applyPickerResult(item, result);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    switch (code)
    {
    default:
      return;

    case Picker.NO_TAG_DATA:
    case Picker.UNREADABLE:
      break;
    }
    activity.statusMessage = message;
  }

  final AudioItem item;
}
