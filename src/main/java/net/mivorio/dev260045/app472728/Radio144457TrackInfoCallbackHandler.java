package net.mivorio.dev260045.app472728;

final class Radio144457TrackInfoCallbackHandler implements TrackInfoCallback
{
	final Radio144457 context;
	final AudioItem audioItem;
	
	Radio144457TrackInfoCallbackHandler(Radio144457 context, AudioItem audioItem)
	{
		this.context = context;
		this.audioItem = audioItem;
	}

	//show the fetched track data along with the supplied audioItem data and call showDialog() to display it
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed and the pending request cleared before the fields are filled.
		context.removeDialog(3);
		
		context.metadataTask = null;
		context.pendingItem = null;
		
		context.trackInfoTitle = audioItem.title;
		
		if (trackInfo != null)
		{
			context.trackInfoArtist = trackInfo.artist;
			context.trackInfoAlbum = trackInfo.album;
			context.trackInfoYear = trackInfo.year;
		}
		else
		{
			// With no track info, artist, album and year are blanked so values from an earlier
			// track are not shown.
			context.trackInfoArtist = "";
			context.trackInfoAlbum = "";
			context.trackInfoYear = "";
		}
		
		context.trackInfoShoutcast = "";
		context.trackInfoDescription = audioItem.description;
		
		context.trackInfoScrollY = 0;
		
		// showingTrackInfo is set before dialog 2 opens.
		context.showingTrackInfo = true;
		context.showDialog(2);
	}


}
