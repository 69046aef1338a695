/*
 * Forwards loader callbacks for one AudioItem to Audio305911: a finished load goes to
 * handleLoadResult with that item, and only status codes -3 and -1 store their message as the
 * activity's loadErrorMessage.
 */
package com.norridor.kumpulanlagureligiramadhan;

final class AudioLoadListener
  implements AudioLoader.LoadListener
{
  private final Audio305911 activity;
  private final AudioItem item;

  AudioLoadListener(Audio305911 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(LoadResult result)
  {
    this.activity.handleLoadResult(this.item, result);
  }
  
  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 keep their message.
    if ((code == -3) || (code == -1)) {
      this.activity.loadErrorMessage = message;
    }
  }
}
