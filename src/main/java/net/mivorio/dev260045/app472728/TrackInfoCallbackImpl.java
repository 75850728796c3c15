/*
 * Receives the result of a track info lookup and shows it in the track info dialog after closing
 * the fetching dialog. Artist, album and year come from the result, or are blanked when it is
 * null.
 */
package net.mivorio.dev260045.app472728;

final class TrackInfoCallbackImpl implements TrackInfoCallback
{
	final Radio100359 radio;
	final AudioItem item;

	TrackInfoCallbackImpl(Radio100359 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// 3: fetching dialog, 2: track info dialog
		radio.removeDialog(3);
		// Clears the task and pending item so the activity no longer refers to this finished
		// lookup.
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The shoutcast text is always blank on this path; the lookup result does not fill it.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
