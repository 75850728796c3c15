package net.mivorio.dev260045.app472728;

/**
 * Receives the tags read by AssetInfoTask or StreamInfoTask, on the UI thread.
 */
interface TrackInfoCallback {

    /** info is null when the tags could not be read. */
    void onTrackInfo(TrackInfo info);
}
