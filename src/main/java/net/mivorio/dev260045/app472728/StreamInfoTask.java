package net.mivorio.dev260045.app472728;

/**
 * Reads the tags of a remote file, given by its URL, on a worker thread. The callback gets the
 * TrackInfo, or null when the tags could not be read, on the UI thread.
 */
class StreamInfoTask extends MetadataTask<String,TrackInfo> {
    private final TrackInfoCallback callback;

    StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    TrackInfo fetch(String url) {
        return url != null ? TrackInfo.read(url) : null;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
