/*
 * Picker callback tied to one activity and one AudioItem: each result is applied to that item
 * through the activity's applyPickerResult, and onStatus may keep the status message in the
 * activity's pickerMessage field.
 */
package com.nordeto.innaalbumtop;

final class Audio472461$16
  implements Picker.ResultListener
{
  final Audio472461 activity;
  final AudioItem item;

  Audio472461$16(Audio472461 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  final public void onResult(PickerResult result)
  {
    this.activity.applyPickerResult(this.item, result);
  }

  @Override
  final public void onStatus(String message, int code)
  {
    // only codes -3 and -1 keep the message
    switch (code) {
        default:
        return;
      case Picker.NO_TAG_DATA:
      case Picker.UNREADABLE:
        this.activity.pickerMessage = message;
      
    }
  }
}
