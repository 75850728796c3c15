package net.mivorio.dev260045.app472728;

/**
 * What a cache session offers its clients. AudioCacheService implements it; for now it only
 * defines the listener for status changes.
 */
public interface CacheSession {

    /**
     * Told of every status change of a cache entry. status is never null.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
