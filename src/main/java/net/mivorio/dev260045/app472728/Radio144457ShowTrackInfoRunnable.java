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
		
		context.clearTrackInfoRequest();
		
		// Dialogs close before the fields are filled. Artist, album, year and shoutcast are
		// blanked so values from an earlier track are not shown.
		context.closeDialogs();
		
		context.trackInfoTitle = audioItem.title;
		context.trackInfoArtist = "";
		context.trackInfoAlbum = "";
		context.trackInfoYear = "";
		context.trackInfoShoutcast = "";
		context.trackInfoDescription = audioItem.description;
		
		context.showTrackInfoButton();

		context.showingTrackInfo = true;
		context.showDialog(2);
	}
}
