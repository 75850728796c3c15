/*
 * Finishes a track-info request on Radio100386 for the AudioItem held in val$ai. It removes dialog
 * 3, clears currentTask and gettingTrackInfoItem, fills the trackInfo fields and shows dialog 2.
 * Title and description come from the item. Artist, album and year come from the result, or are
 * empty strings when it is null. The stream text is set blank and the scroll resets to the top.
 */
package net.mivorio.dev260045.app472728;

final class Radio100386TrackInfoCallback implements TrackInfoCallback {
    final Radio100386 radio;
    final AudioItem val$ai;

    Radio100386TrackInfoCallback(Radio100386 radio100386, AudioItem audioItem) {
        radio = radio100386;
        val$ai = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.currentTask = null;
        radio.gettingTrackInfoItem = null;
        radio.trackInfoTitle = val$ai.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = val$ai.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
