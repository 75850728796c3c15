package net.mivorio.dev260045.app472728;

final class Radio223808StreamInfoListener implements StreamInfoTask2.DialogListener
{
  final Radio223808 radio;
  final AudioItem item;

  Radio223808StreamInfoListener(Radio223808 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -1 and -3 store the failed uri in lastFailedUrl. Every other code is ignored.
    switch (code)
    {
    case -1:
    case -3:
      this.radio.lastFailedUrl = message;
      break;
    default:
      return;
    }
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo info)
  {
    this.radio.showTrackInfo(this.item, info);
  }
}
