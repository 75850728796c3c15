/*
 * Fallback that opens Radio100355's track-info dialog (id 2) for an item using only its title and
 * description. It first removes dialog 3 and clears infoTask and pendingItem. Artist, album, year
 * and shoutcast text are emptied and the scroll offset returns to 0.
 */
package net.mivorio.dev260045.app472728;

 final class Radio100355ShowInfoRunnable implements Runnable {
	    final Radio100355 radio;
	    final AudioItem item;

	    Radio100355ShowInfoRunnable(Radio100355 radio100355, AudioItem audioitem)
	    {
	        this.radio = radio100355;
	        this.item = audioitem;
	    }

	    @Override
	    public final void run()
	    {
	    	radio.removeDialog(3);
			radio.infoTask = null;
			radio.pendingItem = null;
	        radio.trackInfoTitle = item.title;
	        radio.trackInfoArtist = "";
	        radio.trackInfoAlbum = "";
	        radio.trackInfoYear = "";
	        radio.trackInfoShoutcast = "";
	        radio.trackInfoDescription = item.description;
	        radio.trackInfoScrollY = 0;
	        radio.showingTrackInfo = true;
	        radio.showDialog(2);
	    }
	}
