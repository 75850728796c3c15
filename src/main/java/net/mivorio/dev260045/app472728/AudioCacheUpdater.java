package net.mivorio.dev260045.app472728;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev260045.app472728.CacheItem.CacheState;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one. For action
 * SET_DOWNLOADED it marks KEY as downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the
 * registered map, else the file, else a new map), saves that file and replies SAVED. Failures
 * reply ERROR, a stop before the work CANCELLED. Every reply carries the request extras. It is
 * started with startForegroundService, so every start puts it in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by onDestroy, read by the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.setContext(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Required promptly after startForegroundService on API 26 and later.
        startForeground(R.id.audio_download_notification, AudioCacheSaver.buildForegroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"net.mivorio.dev260045.app472728.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.KEY");
        String path = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.PATH");
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0) {
            broadcast("net.mivorio.dev260045.app472728.AudioCacheUpdater.broadcast.ERROR", intent);
            return;
        }
        if (cancelled) {
            broadcast("net.mivorio.dev260045.app472728.AudioCacheUpdater.broadcast.CANCELLED", intent);
            return;
        }
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.read(file);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(null);
                }
            }
            cache.setPath(key, path);
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheState.DOWNLOADED);
            cache.write(file);
            broadcast("net.mivorio.dev260045.app472728.AudioCacheUpdater.broadcast.SAVED", intent);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            broadcast("net.mivorio.dev260045.app472728.AudioCacheUpdater.broadcast.ERROR", intent);
        }
    }

    /**
     * Sends action with all extras of the request, which include KEY, PATH, AUTOPLAY and
     * AUTOPLAY_INTENT.
     */
    private void broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = request.getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
