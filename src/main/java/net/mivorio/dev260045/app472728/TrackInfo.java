package net.mivorio.dev260045.app472728;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of a file track. A tag the file does not have is null.
 */
final class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;

    /**
     * Reads the tags of source, an AssetFileDescriptor or a URL string, with
     * MediaMetadataRetriever. Returns null when the source cannot be read. A descriptor is left
     * open for the caller to close.
     */
    static TrackInfo read(Object source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source instanceof AssetFileDescriptor) {
                AssetFileDescriptor afd = (AssetFileDescriptor) source;
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                                        afd.getLength());
            } else {
                retriever.setDataSource((String) source, new HashMap<String,String>());
            }
            TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            return info;
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException (or another RuntimeException) for a
            // source it cannot open.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Releasing failed; nothing else to do.
            }
        }
    }
}
