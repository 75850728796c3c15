package net.mivorio.dev260045.app472728;

 /**
  * Same display as the null-track-info case, but without any lookup result. Only the title and
  * description are filled in.
  */
 final class Radio100355ShowInfoRunnable implements Runnable {
	    final Radio100355 this$0;
	    final AudioItem val$item;

	    Radio100355ShowInfoRunnable(Radio100355 radio100355, AudioItem audioitem)
	    {
	        this.this$0 = radio100355;
	        this.val$item = audioitem;
	    }

	    @Override
	    public final void run()
	    {
	    	this$0.removeDialog(3);
			this$0.infoTask = null;
			this$0.pendingItem = null;
	        this$0.trackInfoTitle = val$item.title;
	        this$0.trackInfoArtist = "";
	        this$0.trackInfoAlbum = "";
	        this$0.trackInfoYear = "";
	        this$0.trackInfoShoutcast = "";
	        this$0.trackInfoDescription = val$item.description;
	        this$0.trackInfoScrollY = 0;
	        this$0.showingTrackInfo = true;
	        this$0.showDialog(2);
	    }
	}
