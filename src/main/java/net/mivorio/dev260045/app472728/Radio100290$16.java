package net.mivorio.dev260045.app472728;

final class Radio100290$16 implements TrackInfoCallback
{
    final Radio100290 radio;
    final AudioItem item;

    Radio100290$16(Radio100290 Radio100290, AudioItem audioItem)
    {
        radio = Radio100290;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before the info dialog is shown.
        radio.removeDialog(3);
        Radio100290.access$5300(radio);

        radio.trackInfoItemTitle = this.item.title;

        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoTitle = trackInfo.title;
            radio.trackInfoAlbum = trackInfo.album;
        }
        else
        {
            // A null result leaves artist, title and album as empty strings rather than null.
            radio.trackInfoArtist = "";
            radio.trackInfoTitle = "";
            radio.trackInfoAlbum = "";
        }

        radio.trackInfoNote = "";

        radio.trackInfoItemDescription = this.item.description;

        Radio100290.access$5000(radio);
        // Every info field is set before trackInfoReady and showDialog(2), so the dialog sees
        // complete values.
        radio.trackInfoReady = true;

        Radio100290.access$5500(radio);
        radio.showDialog(2);
    }
}
