package net.mivorio.dev260045.app472728;

/**
 * One entry of the download cache, keyed elsewhere by the URI of the track. The fields are read
 * directly by the screens; AudioCacheMap hands out copies, so changing a returned item does not
 * change the map.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * True when the file at path holds the complete download.
     */
    public boolean downloaded;
    /**
     * The downloaded file: an absolute path, or a bare name inside the cache directory. Null or
     * empty when none is known yet.
     */
    public String path;
    public CacheState state = CacheState.NONE;
    /**
     * Progress in percent.
     */
    public int progress;

    /**
     * A new item that is not downloaded, has no path and is in state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.path = path;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
