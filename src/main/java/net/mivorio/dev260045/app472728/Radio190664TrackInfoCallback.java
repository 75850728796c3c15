/*
 * Callback that finishes a track info lookup: it removes dialog 3, clears the owner's running task
 * and pending item, copies the item's title and description plus the lookup's fields onto the
 * owner, then opens dialog 2.
 */
package net.mivorio.dev260045.app472728;

final class Radio190664TrackInfoCallback
    implements TrackInfoCallback
{

    Radio190664TrackInfoCallback(Radio190664 radio190664, AudioItem audioitem)
    {
        owner = radio190664;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if(trackinfo != null)
        {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Radio190664 owner;
    final AudioItem item;
}
