package net.mivorio.dev260045.app472728;

final class Radio223808$15 implements ShoutcastInfoFetcher.DialogListener
{
  final Radio223808 this$0;
  final AudioItem val$item;

  Radio223808$15(Radio223808 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -1 and -3 store the message in shoutcastStatus. Every other code is ignored.
    switch (code)
    {
    case -1:
    case -3:
      this.this$0.shoutcastStatus = message;
      break;
    default:
      return;
    }
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo info)
  {
    Radio223808.access$3100(this.this$0, this.val$item, info);
  }
}
