/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread. It records progress as a PlaylistStatus, both in a field and in a private
 * SharedPreferences file, and reports each outcome through local broadcasts. A load stores its
 * result in the static currentPlaylist. An expand reads that playlist, builds a longer one from
 * string-array resources and replaces it. A save writes currentPlaylist to a file. A cancel
 * request is handled on the main thread in onStartCommand by raising volatile flags, which the
 * worker checks after each step. Static helpers let other components read the saved status without
 * binding to the service.
 */
package net.mivorio.dev260045.app472728;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio100343_PlaylistManager extends IntentService {

    /**
     * onHandleIntent chooses its work by comparing the incoming action with these strings.
     */
    public static final String ACTION_LOAD = "net.mivorio.dev260045.app472728.Radio100343.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "net.mivorio.dev260045.app472728.Radio100343.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "net.mivorio.dev260045.app472728.Radio100343.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = "net.mivorio.dev260045.app472728.Radio100343.PlaylistManager.action.SAVE";

    /**
     * These are sent only through LocalBroadcastManager, so only receivers in this app's process
     * get them.
     */
    public static final String BROADCAST_ERROR = "net.mivorio.dev260045.app472728.Radio100343.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app472728.Radio100343.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app472728.Radio100343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app472728.Radio100343.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app472728.Radio100343.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_STATUS = "net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * This extra is private, so only createLoadIntent sets it, and it sets 0. If the extra is
     * absent, onHandleIntent uses one day (86400000 ms).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The key under which setStatus stores the status name and readStatus reads it back.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * This is static, so it outlives any one service instance and is shared with the static
     * accessors; it lasts as long as the process does.
     */
    private static Playlist currentPlaylist;

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Only onStartCommand sets this; nothing shown clears it, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * The name is passed to IntentService, which uses it for the worker thread.
     */
    public Radio100343_PlaylistManager() {
        super("Radio100343_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
     * is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio100343_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * This is the common prefix of every ACTION_ and BROADCAST_ constant; the EXTRA_ constants use
     * a different one.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app472728.Radio100343.PlaylistManager.";
    }

    /**
     * Returns null on cancellation, loader failure, a missing file, an IO error or a stale copy.
     * Each case except a plain cancellation also sets a status; on cancellation the caller sets
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        PlaylistStatus loadStatus = null;

        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // began.
                final long readyToLoadAt = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: readyToLoadAt 1,000,000 and timestamp 400,000 give an age of 600,000
                // ms, which is fresh under the one-day default. A negative age, from a timestamp
                // in the future, counts as stale whenever maxAgeMillis is above 0.
                final long age = readyToLoadAt - loader.timestamp;
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about fresh playlists.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                }
            } catch (FileNotFoundException e) {
                loadStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loadStatus = PlaylistStatus.ERROR_LOADING;
            }

            if (loadStatus != null) {
                setStatus(loadStatus);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted value, not the field, so it works from any context even when the service
     * isn't running. It returns UNKNOWN if nothing was ever stored. valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Find the last state saved by setStatus
        final SharedPreferences preferences = contextWrapper.getSharedPreferences("net.mivorio.dev260045.app472728.Radio100343.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFS_STATUS)) {
            final String statusName = preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * The current status name goes in EXTRA_STATUS so receivers can tell which failure happened.
     * The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename, or a null playlist, ends in ERROR_SAVING plus an error broadcast.
     * Otherwise the playlist is wrapped in a new loader, which replaces the loader field; while
     * status is SAVING, onDestroy leaves it running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously on the worker thread, so readStatus in other components sees the
     * new value once this returns. The stored value stays after the process ends, until the next
     * call here.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        final SharedPreferences.Editor editor;
        final SharedPreferences preferences = this.getSharedPreferences("net.mivorio.dev260045.app472728.Radio100343.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null) {
            editor = preferences.edit();
            if(editor!=null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the helpers below, this relies on the persisted status, so a LOADING or EXPANDING state
     * written before the process stopped still reads as active.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus newStatus = readStatus(contextWrapper);
        return newStatus == PlaylistStatus.LOADING || newStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before any intent is handled, since each branch of
        // onHandleIntent may send a broadcast.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so a save underway is not marked cancelled; the
        // builder is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            // Unless a save is in progress, stop any loading work that is still going
            if(loader!=null && (loader.isPending()||loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if(builder!=null && (builder.isPending()||builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) { return; }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the default is one day; createLoadIntent always passes 0.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if(filename==null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Cancellation can come from the flag set in onStartCommand, from the loader's own
            // state, or from a builder left by an earlier expand.
            if (cancelled || (loader!=null && loader.isCancelled()) || (builder!=null && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only when a load succeeds, so a failed load keeps
                    // the previous playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }

            // EXTRA_STATUS carries the reason set in loadPlaylist, such as NOT_FOUND, STALE or
            // ERROR_LOADING.
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            return;
        }

        // Adds tracks from resource arrays to the playlist kept from an earlier load or expand;
        // without one it fails at once with ERROR_EXPANDING.
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist loadedPlaylist = currentPlaylist;
            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // An id left out becomes 0, and getStringArray then throws
            // Resources.NotFoundException, so callers must supply all four ids.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;

            // A null filename also passes this test; if saving is then asked for, savePlaylist
            // rejects the null name with ERROR_SAVING.
            if(!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            Playlist playlist = null;
            Resources resources;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
                return;
            } else {
                if (loadedPlaylist != null) {
                    if ((resources = getResources()) != null) {
                        builder = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
                        if(builder != null) {
                            String[] files = resources.getStringArray(filesResId); // Array of files as strings
                            String[] titles = resources.getStringArray(titlesResId); // Array of titles
                            String[] descriptions = resources.getStringArray(descriptionsResId); // Array of descriptions
                            String[] types = resources.getStringArray(typesResId); // Array of track types as strings

                            // The builder starts with the loaded playlist's track lists, and
                            // addTracks then adds the resource entries before build produces the
                            // result.
                            builder.files = loadedPlaylist.files;
                            builder.titles = loadedPlaylist.titles;
                            builder.descriptions = loadedPlaylist.descriptions;
                            builder.trackTypes = loadedPlaylist.trackTypes;

                            playlist = builder.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }
            }

            // Checked after build because onStartCommand or onDestroy may cancel the builder from
            // the main thread while it is running.
            if(builder!=null && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the playlist as it was before expanding, since currentPlaylist
                // is replaced only below.
                AudioService.onPlaylistExpanded(loadedPlaylist);
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                // Saving reuses the filename from the expand intent, so one request can expand and
                // then save.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
            }
            return;
        }
        // SAVING is set here and again inside savePlaylist; the save writes whatever
        // currentPlaylist holds at that moment.
        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        }
        // onStartCommand has already acted on a cancel by the time it reaches the worker, so
        // nothing is left to do here.
        if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so it can reach work
            // already running on the worker thread. The loader's state is set directly, while the
            // builder uses cancel().
            if (ACTION_CANCEL.equals(action)) {
                // Flag this service to be cancelled by setting a variable
                // we can check.
                cancelled = true;
                if(loader!=null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if(builder!=null) {
                    builder.cancel();
                }
                // stopSelf ends the service, and onDestroy then cancels any loader or builder
                // still pending or running.
                stopSelf();
            }
        }
        // The superclass still queues the intent, so a cancel also reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
