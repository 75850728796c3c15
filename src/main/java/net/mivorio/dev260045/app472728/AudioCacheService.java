/*
 * Keeps an in-memory map of audio cache entries, keyed by source URI, for the current cache file,
 * and drives the helper services that download, load, save and update those entries. Calls such as
 * startDownload, changeFile and loadAndMerge start the helpers with intents. Four receivers take
 * their local broadcasts, update the map, the pending set and the active count, and re-broadcast
 * AudioCache events to clients. The static filename-to-map table is shared by every instance, and
 * a save is started only once the last active download ends. The lastActivity and lastSave
 * timestamps decide whether a save is needed.
 */
package net.mivorio.dev260045.app472728;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import net.mivorio.dev260045.app472728.CacheItem.CacheState;
import net.mivorio.dev260045.app472728.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheSession {

    /**
     * Receives every status change after statusListener has broadcast it, but only when it is
     * non-null.
     */
    private CacheSession.StatusListener listener;
    /**
     * Names the file whose map is held in cache, and is empty until a file is selected. It is sent
     * as AUDIO_CACHE_FILENAME with downloads so the downloader's broadcasts can be matched back
     * through onCurrent.
     */
    private String currentFile = "";
    /**
     * Names the file whose save is in flight, so startSaver can refuse a second save of the same
     * file. Each saver result resets it to empty, and it stays null until onCreate sets it to
     * empty.
     */
    private String savingFile;
    /**
     * Names the file whose plain load is in flight, so startLoader won't start the same load
     * twice. Merge-and-delete loads never set it.
     */
    private String loadingFile;
    /**
     * Read after each saver result: when it is non-empty, that file is loaded and the field
     * cleared. Both startLoader and a matching LOADED also clear it.
     */
    private String pendingFile = "";
    /**
     * Holds the source URIs of downloads started or reported as downloading. It is created lazily
     * and set back to null whenever it empties, which is why isPending and every removal check it
     * for null first.
     */
    private Set<String> pendingUrls;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Counts downloads started by startDownload and not yet finished. Each result decrements it,
     * clamped at zero, and reaching zero saves if modified and leaves the foreground.
     */
    private int activeCount;
    /**
     * Holds the time in milliseconds of the last status change, load or merge. It is compared with
     * lastSave by isModified.
     */
    private long lastActivity;
    private long lastSave;
    /**
     * Holds the time the current save began. SAVED copies it into lastSave, not the arrival time.
     */
    private long saveStarted;
    /**
     * Process-wide table from cache filename to its map, shared across service instances. It is
     * created lazily as a ConcurrentHashMap on the first putCache, and it stays null until then.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Set in onCreate. All events go through the local broadcast manager, so they stay inside the
     * app process.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update changes the text and progress of the same
     * builder and re-posts it under one notification id.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Registers a map under a filename, or removes the entry when cache is null. A null or empty
     * filename does nothing, so for example putCache("", m) leaves the table untouched.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache); // This will keep an AudioCacheMap for each file that has been loaded.
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Asks AudioCacheUpdater to mark an entry downloaded in a cache file other than the current
     * one. It sends nothing if any of the filename, key or path is null or empty. Because the
     * updater is started with startForegroundService, on Android O and later that service must
     * promote itself to the foreground.
     */
    private static void mergeAndDeleteBroadcast(AudioCacheService service, String audioCacheFilename, String key, String path, Intent intent) {
        if (audioCacheFilename != null) {
            if (audioCacheFilename.isEmpty()) {
                return;
            }
            if (key != null) {
                if (key.isEmpty()) {
                    return;
                }
                if (path != null) {
                    if (path.isEmpty()) {
                        return;
                    }
                    Intent updaterIntent = new Intent("net.mivorio.dev260045.app472728.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, service.getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        // The extras of the downloader broadcast, such as autoplay, are copied
                        // first. The three explicit puts below therefore win over any keys of the
                        // same name.
                        updaterIntent.putExtras(intent.getExtras());
                    }
                    updaterIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                    updaterIntent.putExtra("net.mivorio.dev260045.app472728.extra.KEY", key);
                    updaterIntent.putExtra("net.mivorio.dev260045.app472728.extra.PATH", path);
                    ContextCompat.startForegroundService(service, updaterIntent);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when no map
     * exists under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cache = cacheMaps.get(filename);
        }
        return cache;
    }

    /**
     * Saves the current map under currentFile only when something changed since the last completed
     * save. startSaver still does nothing if currentFile is empty or a save of it is already
     * running.
     */
    private void saveIfModified() {
        if (isModified()) {
            long now = System.currentTimeMillis();
            startSaver(currentFile, cache);
        }
    }

    /**
     * Persists a flag named "notfound_" plus the filename in private preferences. loadAndMerge
     * reads the flag and then skips that file. apply writes it asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"+filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The saver intent carries only the filename, so the map is registered under that name first
     * and a lookup by getCache finds it. saveStarted is stamped here for the SAVED handler. For
     * example, if a save starts at 1000 and a status change comes at 1500, then after SAVED
     * lastSave is 1000 and isModified stays true.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && ! filename.equals(savingFile)) {
            Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            putCache(filename, cache);
            saverIntent.putExtra("net.mivorio.dev260045.app472728.extra.FILENAME", filename);
            savingFile = filename;
            saveStarted = System.currentTimeMillis();
            ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
        }
    }

    /**
     * With no registered map, an empty one is made current unless merge keeps the current map, and
     * a load is started. The LOADED
     * broadcast later calls back here with merge true, so entries added while loading are folded
     * into the loaded map.
     */
    private void selectFile(String filename, boolean merge) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            if (! merge || cache == null) {
                cache = new AudioCacheMap(deleteCallback);
            }
            // Rewiring the listener makes changes in this map stamp lastActivity and broadcast
            // status.
            cache.statusListener = statusListener;
            // The map is registered before the load starts. When LOADED for this file returns,
            // selectFile runs again with merge true. If the table then holds a different map under
            // this name, the entries gathered here are merged into it.
            putCache(filename, cache);
            startLoader(filename);
        } else {
            // The chosen map takes over this instance's delete callback and status listener, so
            // its events reach this service's broadcasts.
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = statusListener;
            if (merge) {
                // Merging happens only between two distinct map objects, so reselecting the same
                // map never merges it into itself.
                if (cache != null && newCache != cache) {
                    newCache.merge(cache); // Merge the old cache into the new one
                }
            }
            cache = newCache;
        }
        currentFile = filename;
    }

    /**
     * Modified means a status change, load or merge happened after the start of the last completed save. Both
     * stamps start at zero, so nothing counts as modified before the first activity.
     */
    private boolean isModified() {
        // For example, lastActivity 2000 and lastSave 1000 give true, while equal stamps,
        // including both at zero, give false.
        return lastActivity > lastSave;
    }

    /**
     * Handles a merge-and-delete LOADED for a file other than the current one. Its loaded map
     * takes in the current map's entries and becomes the map for currentFile. The other file's
     * private storage file is then deleted in the background, marked not found and dropped from
     * the table. It returns false, so no LOADED is broadcast, when the name is empty, is the
     * current file or has no registered map.
     */
    private static boolean mergeAndDelete(AudioCacheService context, String filename) {
        if (filename != null && filename.length() > 0 && ! filename.equals(context.currentFile)) {
            AudioCacheMap newCache = getCache(filename);
            if (newCache != null) {
                if (newCache != null) {
                    newCache.deleteCallback = context.deleteCallback;
                    newCache.statusListener = context.statusListener;
                    if (newCache != context.cache) {
                        if (context.cache != null) {
                            newCache.merge(context.cache); // Merge the old cache into the new one
                        }
                    }
                    context.cache = newCache;
                    putCache(context.currentFile, context.cache); // Store the newly selected cache for the current file.
                }
                File fileStreamPath = context.getFileStreamPath(filename); // Get the private cache file.
                String path = fileStreamPath.getAbsolutePath();
                if (fileStreamPath.exists()) {
                    // The delete result is ignored. The not-found flag set below is what keeps
                    // loadAndMerge from loading this file again.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteCallback() {
                        @Override
                        public void onDeleted(boolean filesDeleted) {

                        }
                    });
                    task.execute(path);
                }
                markNotFound(context, filename);
                if (filename != null && filename.length() > 0) {
                    if (cacheMaps != null) {
                        cacheMaps.remove(filename);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The channel id "audio_cache" must match the channel that onCreate creates on Android O and
     * later. The notification is ongoing, alerts only once and hides its time, so repeated
     * progress updates don't re-alert the user.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            Context context = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Returns the part after the last '/', or after the last '\\' when there is no '/'. For
     * example "a/b/song.mp3" gives "song.mp3", "C:\\x\\y.ogg" gives "y.ogg", "song" stays "song",
     * and null gives "".
     */
    private static String fileNameOf(String uri) {
        String fileName;
        if (uri != null) {
            int slashIx = uri.lastIndexOf('/');
            if (slashIx < 0) slashIx = uri.lastIndexOf('\\');
            if (slashIx >= 0) {
                fileName = uri.substring(slashIx+1);
            } else {
                fileName = uri;
            }
        } else {
            fileName = "";
        }
        return fileName;
    }

    /**
     * Saves the current map under the given name, which may differ from currentFile when
     * SAVE_CACHE names another file. startSaver also registers the map under that name.
     */
    private void saveToCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * The set is created on the first add, and adding a URI that is already pending leaves it
     * unchanged.
     */
    private void addPending(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * Sends a generic error with an empty FILE extra, used when no specific message is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app472728.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app472728.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A load of the file already loading is ignored. Unlike the saver, the loader is started with
     * plain startService. A load that was queued as pendingFile counts as started here.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && ! filename.equals(loadingFile)) {
            Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loaderIntent.putExtra("net.mivorio.dev260045.app472728.extra.FILENAME", filename);
            loadingFile = filename;
            startService(loaderIntent);
            if (filename.equals(pendingFile)) pendingFile = ""; // No longer pending.
        }
    }

    /**
     * Handles results from AudioCacheLoader. Plain loads are applied only if their file is still
     * current, and merge-and-delete loads go through mergeAndDelete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472728.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge-and-delete results come from loadAndMerge, which never sets
                    // loadingFile, so this branch leaves loadingFile alone.
                    boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev260045.app472728.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeAndDelete(AudioCacheService.this, filename)) {
                            lastActivity = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load for a file the user has since switched away from is dropped,
                        // apart from clearing loadingFile. For example, if changeFile("a") is
                        // followed by changeFile("b"), the LOADED for "a" changes nothing.
                        if (filename.equals(currentFile)) {
                            selectFile(filename, true);
                            if (filename.equals(pendingFile)) pendingFile = "";
                            lastActivity = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        if (filename.equals(loadingFile)) loadingFile = "";
                    }
                }
            } else if ("net.mivorio.dev260045.app472728.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.FILENAME");
                // Only the load this service is tracking reports a cancel to clients.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("net.mivorio.dev260045.app472728.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev260045.app472728.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only flagged, so later loadAndMerge calls skip it, and
                // clients see no error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("net.mivorio.dev260045.app472728.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors of merge-and-delete loads are dropped silently. Only the tracked plain
                // load broadcasts an error.
                Boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev260045.app472728.extra.MERGE_AND_DELETE", false);
                String filename = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.FILENAME");
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver. Results whose filename differs from savingFile, such
     * as a stale save, are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472728.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Stamping lastSave with the save's start time keeps changes made during the
                    // save counted as modified.
                    lastSave = saveStarted;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("net.mivorio.dev260045.app472728.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("net.mivorio.dev260045.app472728.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    // A deferred load starts only after the save result arrives.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("net.mivorio.dev260045.app472728.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSave unchanged, so the data still counts as modified
                // for the next save.
                String filename = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("net.mivorio.dev260045.app472728.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save leaves lastSave unchanged, so isModified stays true and the next
                // idle point or onDestroy tries again.
                String filename = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater jobs, which mergeAndDeleteBroadcast starts for cache
     * files other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app472728.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // The autoplay intent is fired before any bookkeeping. A cancelled intent
                        // is ignored.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // OK, don't know what to do
                            }
                        }
                    }
                    // Only a pending key was counted in activeCount, so only a pending key gives
                    // back its count. A key that isn't pending is still reported to clients as
                    // downloaded.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("net.mivorio.dev260045.app472728.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancel or error affects only pending keys: it releases their pending entry and
                // count, and no client broadcast is sent.
                String key = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    // The download is pending.
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            } else if ("net.mivorio.dev260045.app472728.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    // The download is pending.
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. An event applies to the current map when it names the
     * current cache file, or when the current map already holds that URI, whichever file it names.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.AUDIO_CACHE_FILENAME");
            boolean onCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFile); // If it's for the current audio cache file.
            if ("net.mivorio.dev260045.app472728.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.FROM_URI");
                // A DOWNLOADING event marks the URI pending but does not increment activeCount.
                // Only startDownload does that.
                if (fromUri != null && fromUri.length() > 0 && (onCurrent || cache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheState.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("net.mivorio.dev260045.app472728.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (onCurrent || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // OK, don't know what to do
                                }
                            }
                        }
                        // This must be worked out before the removal below, because removing the
                        // URI would make isPending false and the count would never be released.
                        boolean adjustActiveCount = onCurrent || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (adjustActiveCount) {
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result for another cache file is also forwarded to the updater, even if
                    // the current map was updated above.
                    if (!onCurrent) {
                        String toPath = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.TO_PATH");
                        // This is for another cache file, so have the updater mark it downloaded there.
                        mergeAndDeleteBroadcast(AudioCacheService.this, audioCacheFilename, fromUri, toPath, intent);
                    }
                }
            } else if ("net.mivorio.dev260045.app472728.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (onCurrent || cache.contains(fromUri))) {
                    // A missing extra reads as 0, so the progress bar starts out empty.
                    long progressBytes = intent.getLongExtra("net.mivorio.dev260045.app472728.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("net.mivorio.dev260045.app472728.extra.TOTAL_BYTES", 0L);
                    String filename = "";
                    String toPath = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.TO_PATH");
                    if (toPath != null) {
                        filename = fileNameOf(toPath);
                    }
                    // send a notification
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)totalBytes, (int)progressBytes, false) // This might be bigger than (int)Integer.MAX_VALUE
                            .build();
                    // The same id as startForeground, so progress replaces the foreground
                    // notification rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("net.mivorio.dev260045.app472728.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (onCurrent || cache.contains(fromUri))) {
                    // The entry is marked cancelled first. The count is released only for the
                    // current file or a pending URI, as in the DOWNLOADED branch.
                    cache.setStatus(fromUri, CacheState.CANCELLED);
                    if (onCurrent || isPending(fromUri)) {
                        // The download is pending.
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app472728.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (onCurrent || cache.contains(fromUri))) {
                    cache.setStatus(fromUri, CacheState.ERROR);
                    // A downloader message goes out in the FILE extra. Without one, the generic
                    // error with an empty FILE is sent.
                    String msg = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("net.mivorio.dev260045.app472728.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("net.mivorio.dev260045.app472728.extra.FILE", msg);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (onCurrent || isPending(fromUri)) {
                        // The download is pending.
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Like setStatus and setDownloaded below, this only passes the call on to the current map and
     * does nothing when cache is null, as it is after onDestroy.
     */
    public final void setProgress(String key, int percent) {
        if (cache != null) {
            cache.setProgress(key, percent);
        }
    }

    public final void setStatus(String key, CacheState status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setDownloaded(String key, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    }

    /**
     * Each status change stamps lastActivity, which makes isModified true, then broadcasts
     * STATUS_CHANGE and finally calls the external listener.
     */
    private CacheSession.StatusListener statusListener = new CacheSession.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheState status) {
            lastActivity = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * The filename must be non-null. Cases: with no map, the file is simply selected. The same
     * file does nothing. With no current file, the existing map is kept and entries added before
     * any file was chosen carry over. Otherwise the old map is stored and saved, then the new file
     * is selected without merging. For example, going from "a" to "b" saves "a", then uses the
     * registered map for "b" or an empty one while "b" loads.
     */
    public final void changeFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (! filename.equals(currentFile)) {
                    if (currentFile != null && currentFile.length() > 0) {
                        putCache(currentFile, cache); // Store the cache for the old file.
                        saveToCache(currentFile);
                    } else {
                        selectFile(filename, true);
                        return;
                    }
                } else {
                    return; // Nothing to do. It's already the current file.
                }
            }
            selectFile(filename, false);
        }
    }

    /**
     * The filename must be non-null. The current file and files flagged not found are skipped.
     * loadingFile is not set, so repeated calls start repeated loads. The result arrives as a
     * LOADED broadcast with MERGE_AND_DELETE and is handled by mergeAndDelete.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_"+filename, false);
                }
            }
            if (! notFound) {
                if (! filename.equals(currentFile)) {
                    // Load the file
                    Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    loaderIntent.putExtra("net.mivorio.dev260045.app472728.extra.FILENAME", filename);
                    loaderIntent.putExtra("net.mivorio.dev260045.app472728.extra.MERGE_AND_DELETE", true); // Merge and then delete
                    startService(loaderIntent);
                }
            }
        }
    }

    /**
     * False for null, or when nothing is pending and the set is null.
     */
    final boolean isPending(String fromUri) {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    /**
     * Returns true when the URI is already pending, when a cached file exists, or when a download
     * was started. It returns false when there is no map, the URI is empty, or there is no
     * network, and in that last case the status is left unchanged. A cached entry whose file is
     * missing falls through and is downloaded again.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean rv;
        if (isPending(fromUri))  return true;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // The caller's overwrite flag only decides whether this cache check is skipped. The
            // downloader itself receives OVERWRITE false.
            if (! overwrite && cache.isCached(fromUri)) {
                String toPath = cache.getPath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheState.READY);
                    // Already downloaded - just inform the client
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            if (NetworkState.isConnected()) {
                cache.setStatus(fromUri, CacheState.QUEUED);
                // The directory is created before the path is built, so the downloader can write
                // straight to the path.
                File dir = new File(cache.getDirectory());
                dir.mkdirs();
                String destinationPath = cache.buildPath(fromUri);
                cache.setPath(fromUri, destinationPath);
                // Perform the download
                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.TO_PATH", cache.getPath(fromUri));
                downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", autoplay);
                // Tagging the download with currentFile lets FileDownloaderReceiver tell results
                // for this file from results for other files, through onCurrent.
                downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                boolean ow = false;
                downloadIntent.putExtra("net.mivorio.dev260045.app472728.extra.OVERWRITE", ow);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("net.mivorio.dev260045.app472728.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                // Start the async download. Only a started download counts in activeCount, since
                // nothing else releases the count.
                Notification notification = getNotificationBuilder().setContentText("").build();
                // The count is raised and the foreground notification is posted before the
                // downloader starts. The URI is marked pending last.
                activeCount++;
                startForeground(R.id.audio_download_notification, notification);
                startService(downloadIntent);
                addPending(fromUri);
                rv = true;
            } else {
                // Not connected - can't download now.
                rv = false;
            }
        } else {
            rv = false;
        }
        return rv;
    }

    /**
     * Passed to every map this service creates or adopts, so its file-delete results go out as
     * DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onFileDeleted(String fromUri, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Field initializers run in textual order, so this line must stay below deleteCallback, or the
     * map would receive null.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);

    /**
     * A plain download, with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadFile(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * A cancel is sent only while the entry is queued or downloading. Its outcome is handled by
     * the CANCELLED branch of FileDownloaderReceiver if the downloader broadcasts it.
     */
    public final void cancelDownload(String fromUrl) {
        if (cache != null && fromUrl != null && fromUrl.length() > 0) {
            CacheState status = cache.getStatus(fromUrl);
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                Context context = getApplicationContext();
                Intent cancelIntent = new Intent("net.mivorio.dev260045.app472728.FileDownloader.action.CANCEL", null, context, FileDownloader.class);
                cancelIntent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", fromUrl);
                cancelIntent.putExtra("net.mivorio.dev260045.app472728.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("net.mivorio.dev260045.app472728.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Needs network connectivity and a cached entry, otherwise it returns false. If the file
     * exists, it is deleted on a background task, and the entry is reset and reported in the
     * callback. A missing file resets the entry at once. Once the entry is cached it returns true,
     * even if the path is empty.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        boolean rv = false;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkState.isConnected()) {
                if (cache.isCached(fromUri)) {
                    final String path = cache.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteCallback() {
                                @Override
                                public void onDeleted(boolean filesDeleted) {
                                    if (filesDeleted) {
                                        cache.setDownloaded(fromUri, false);
                                        cache.setStatus(fromUri, CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                            rv = true;
                        } else {
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheState.READY);
                        }
                    }
                    rv = true;
                }
            }
        }
        return rv;
    }

    public final CacheItem getItem(String fromUri) {
        // With no map it returns an empty item rather than null, so callers need no null check.
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean containsItem(String fromUri) {
        return cache != null && cache.contains(fromUri);
    }

    public final boolean isCached(String fromUri) {
        return cache != null && cache.isCached(fromUri);
    }

    public final String getPath(String fromUri) {
        return cache != null ? cache.getPath(fromUri) : "";
    }

    /**
     * The status travels as the enum constant's name and the key in the FILE extra. Receivers must
     * map the name back with valueOf.
     */
    void broadcastStatusChange(String key, CacheState status) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app472728.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app472728.extra.STATUS", status.name());
        intent.putExtra("net.mivorio.dev260045.app472728.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app472728.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev260045.app472728.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app472728.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev260045.app472728.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app472728.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev260045.app472728.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the downloader error branch, which puts the message in FILE, this sends it in
     * ERROR_MESSAGE with the URI in FILE.
     */
    final void broadcastErrorFor(String file, String msg) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app472728.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app472728.extra.ERROR_MESSAGE", msg);
        intent.putExtra("net.mivorio.dev260045.app472728.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app472728.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app472728.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app472728.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app472728.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app472728.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app472728.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev260045.app472728.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate () {
        super.onCreate();
        NetworkState.setContext(this); // The cache map and NetworkState need an app context.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Ensure that a notification channel exists
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with no lights, vibration, badge or lock-screen display keeps the
            // ongoing download notification quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already made a map, so it is replaced only when it has become
        // the EMPTY sentinel. Either way it gets the status listener.
        if (cache == null || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(deleteCallback);
        }
        cache.statusListener = statusListener;
        // Each receiver is registered once. Registering the saver and loader receivers also resets
        // savingFile and loadingFile from null to empty.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472728.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("net.mivorio.dev260045.app472728.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("net.mivorio.dev260045.app472728.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("net.mivorio.dev260045.app472728.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev260045.app472728.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472728.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app472728.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev260045.app472728.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472728.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app472728.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("net.mivorio.dev260045.app472728.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev260045.app472728.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app472728.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app472728.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev260045.app472728.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before saving, so no result can change the state during
        // teardown.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This may start a saver for currentFile after the receivers are gone, so its SAVED result
        // is not handled by this instance.
        saveIfModified();
        // Detaching listeners stops a map that is still in the static table from calling back into
        // this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
		super.onDestroy();
	}

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
        // Both intent and action must be non-null, or this throws. START and SET_ITEM only keep
        // the service started.
        String action = intent.getAction();
        if (action.equals("net.mivorio.dev260045.app472728.AudioCache.action.START")) {
        } else if (action.equals("net.mivorio.dev260045.app472728.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.FILENAME");
            if ( filename == null || filename.length() == 0) {
                // Fall back to the current file
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only when isModified is true. Without it,
            // the save always runs, unless startSaver rejects it.
            boolean onlyIfModified = intent.getBooleanExtra("net.mivorio.dev260045.app472728.extra.ONLY_IF_CHANGED", false);
            if (! onlyIfModified || isModified()) {
                saveToCache(filename);
            }
        } else if (action.equals("net.mivorio.dev260045.app472728.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.FILENAME");
            if ( filename == null || filename.length() == 0) {
                // Fall back to the current file
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            startLoader(filename);
        } else if (action.equals("net.mivorio.dev260045.app472728.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("net.mivorio.dev260045.app472728.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.mivorio.dev260045.app472728.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev260045.app472728.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("net.mivorio.dev260045.app472728.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("net.mivorio.dev260045.app472728.extra.FROM_URI");
            // The result is dropped. Clients learn the outcome from the DELETED or ERROR
            // broadcasts.
            boolean rv = deleteCachedFile(fromUri);
        }
		return START_NOT_STICKY; // Don't restart automatically.
	}

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder around this instance.
		return new ServiceBinder<>(this);
	}

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // Always call onRebind
    }

}
