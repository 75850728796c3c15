package net.mivorio.dev260045.app472728;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService.putCache and then replies LOADED. Other replies are FILE_NOT_FOUND, ERROR
 * and CANCELLED. Every reply carries FILENAME and MERGE_AND_DELETE as received.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by onDestroy, read by the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.setContext(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.FILENAME");
        final boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev260045.app472728.extra.MERGE_AND_DELETE", false);
        if (filename == null || filename.length() == 0) {
            broadcast("net.mivorio.dev260045.app472728.AudioCacheLoader.broadcast.ERROR", filename, mergeAndDelete);
            return;
        }
        final AudioCacheMap cache;
        try {
            cache = AudioCacheMap.read(getFileStreamPath(filename));
        } catch (FileNotFoundException e) {
            broadcast("net.mivorio.dev260045.app472728.AudioCacheLoader.broadcast.FILE_NOT_FOUND", filename, mergeAndDelete);
            return;
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            broadcast("net.mivorio.dev260045.app472728.AudioCacheLoader.broadcast.ERROR", filename, mergeAndDelete);
            return;
        }
        if (cancelled) {
            broadcast("net.mivorio.dev260045.app472728.AudioCacheLoader.broadcast.CANCELLED", filename, mergeAndDelete);
            return;
        }
        // The registry belongs to the main thread, where AudioCacheService uses it. The map is
        // registered there, and before LOADED is sent, because the receiver looks it up.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioCacheService.putCache(filename, cache);
                broadcast("net.mivorio.dev260045.app472728.AudioCacheLoader.broadcast.LOADED", filename, mergeAndDelete);
            }
        });
    }

    private void broadcast(String action, String filename, boolean mergeAndDelete) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app472728.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev260045.app472728.extra.MERGE_AND_DELETE", mergeAndDelete);
        broadcastManager.sendBroadcast(intent);
    }
}
