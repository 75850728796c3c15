package net.mivorio.dev260045.app472728;

final class Radio100290TrackInfoCallback implements TrackInfoCallback
{
    final Radio100290 radio;
    final AudioItem item;

    Radio100290TrackInfoCallback(Radio100290 activity, AudioItem audioItem)
    {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before the info dialog is shown.
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingItem = null;

        radio.trackInfoTitle = this.item.title;

        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoYear = trackInfo.year;
            radio.trackInfoAlbum = trackInfo.album;
        }
        else
        {
            // A null result leaves artist, year and album as empty strings rather than null.
            radio.trackInfoArtist = "";
            radio.trackInfoYear = "";
            radio.trackInfoAlbum = "";
        }

        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = this.item.description;

        radio.trackInfoScrollY = 0;
        // Every info field is set before showingTrackInfo and showDialog(2), so the dialog sees
        // complete values.
        radio.showingTrackInfo = true;

        radio.showDialog(2);
    }
}
