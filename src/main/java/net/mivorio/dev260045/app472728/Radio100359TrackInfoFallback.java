/*
 * Shows the track info dialog with only the item's title and description. It first closes the
 * fetching dialog, clears the pending lookup, blanks the artist, album, year and shoutcast fields,
 * and resets the scroll position.
 */
package net.mivorio.dev260045.app472728;

final class Radio100359TrackInfoFallback implements Runnable
{
	final Radio100359 radio;
	final AudioItem item;

	Radio100359TrackInfoFallback(Radio100359 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// 3: fetching dialog, 2: track info dialog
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
