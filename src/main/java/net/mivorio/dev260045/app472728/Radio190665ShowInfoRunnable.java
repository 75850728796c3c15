/*
 * When run, it closes dialog 3, clears the activity's loader and pending track references, and
 * loads the item's title and description into the track info fields. It then resets the scroll
 * position, sets the showing flag and opens dialog 2.
 */
package net.mivorio.dev260045.app472728;

/**
 * Runnable that shows dialog 2 with only the item's title and description; every other track field
 * is blanked.
 */
final class Radio190665ShowInfoRunnable implements Runnable
{
    final Radio190665 radio;
    final AudioItem item;
    
    Radio190665ShowInfoRunnable(final Radio190665 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoLoader = null;
        this.radio.pendingTrack = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The scroll offset is reset to 0 so the new item's text starts at its top.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
