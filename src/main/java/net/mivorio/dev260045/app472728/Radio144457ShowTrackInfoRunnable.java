package net.mivorio.dev260045.app472728;

// Show the track info with only the item's title and description

final class Radio144457ShowTrackInfoRunnable implements Runnable
{
	final Radio144457 context;
	final AudioItem audioItem;
	
	Radio144457ShowTrackInfoRunnable(Radio144457 context, AudioItem audioItem)
	{
		this.context = context;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		context.removeDialog(3);
		
		context.metadataTask = null;
		context.pendingItem = null;
		
		// Artist, album, year and shoutcast are blanked so values from an earlier track are not
		// shown.
		context.trackInfoTitle = audioItem.title;
		context.trackInfoArtist = "";
		context.trackInfoAlbum = "";
		context.trackInfoYear = "";
		context.trackInfoShoutcast = "";
		context.trackInfoDescription = audioItem.description;
		
		context.trackInfoScrollY = 0;

		context.showingTrackInfo = true;
		context.showDialog(2);
	}
}
