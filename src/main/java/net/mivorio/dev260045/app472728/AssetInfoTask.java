package net.mivorio.dev260045.app472728;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of an asset on a worker thread and closes its descriptor. The callback gets the
 * TrackInfo, or null when the tags could not be read, on the UI thread.
 */
class AssetInfoTask extends MetadataTask<AssetFileDescriptor,TrackInfo> {
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    TrackInfo fetch(AssetFileDescriptor afd) {
        if (afd == null) {
            return null;
        }
        try {
            return TrackInfo.read(afd);
        } finally {
            try {
                afd.close();
            } catch (IOException e) {
                // The descriptor cannot be closed; nothing else to do.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
