/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a field
 * and in private shared preferences, so the static helpers can query progress from any context
 * without a service instance. Load sets the static current playlist, expand replaces it with a
 * copy extended by tracks from resource string arrays, and save writes it to a file, so expand and
 * save depend on an earlier successful load. Cancel requests are handled in onStartCommand,
 * outside the worker queue, and mark the active loader or builder as cancelled.
 */
package net.mivorio.dev260045.app472728;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import net.mivorio.dev260045.app472728.Playlist.PlaylistBuilder;
import net.mivorio.dev260045.app472728.Playlist.PlaylistLoader;

public class Radio100399_PlaylistManager extends IntentService {

    static final String ACTION_PREFIX = "net.mivorio.dev260045.app472728.Radio100399.PlaylistManager.";

    public static final String EXTRA_PREFIX = "net.mivorio.dev260045.app472728.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Extra key used on outgoing broadcasts for the playlist id, while STATUS carries a
     * PlaylistStatus name.
     */
    public static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String STATUS = EXTRA_PREFIX + "STATUS";

    private static final String PREFERENCE_FILE = "net.mivorio.dev260045.app472728.Radio100399.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance; load and expand replace it, and expand and
     * save read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile PlaylistLoader loader;

    private volatile PlaylistBuilder expander;
    /**
     * Set on the main thread by a cancel request and checked by the load and expand branches once
     * their work returns.
     */
    private volatile boolean cancelled;

    public Radio100399_PlaylistManager() {
        super("Radio100399_PlaylistManager");
    }

    /**
     * Reads the persisted status, so it reflects the last value any service instance wrote, even
     * after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
     * gets the default of one day (86,400,000 ms).
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio100399_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader is the one writing the file, so it is left running; otherwise a
        // running or pending load is marked cancelled before the service goes away.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() ||
                loader.isPending())) {
            loader.state = PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename fails at once with ERROR_LOADING, and when it is null
                // the error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist sets the status itself and returns a playlist only after setting
                // FRESH; every other outcome returns null.
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // check if we were cancelled
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null &&
                        expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // notify listeners of whether we succeeded or not
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast is sent, so
                        // receivers that call getCurrentPlaylist see the new one.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left, such as STALE or NOT_FOUND,
                    // so receivers can tell why nothing loaded.
                    broadcast.putExtra(STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist base = getCurrentPlaylist();
                // Expanding needs a playlist that is already loaded; without one, the
                // ERROR_EXPANDING broadcast carries neither a filename nor an id.
                if (base == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String baseId = base.id;
                // Missing resource ids default to 0, which getStringArray cannot resolve, so all
                // four extras must be supplied.
                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // save needs the flag and a filename that is not empty; a null filename also
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                final Playlist playlist;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, base.id);
                    playlist = null;
                    return;
                } else if (base != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The builder is created with the base id and title and then takes the
                        // base's source type, flags and extra.
                        expander = new PlaylistBuilder(base.id, base.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesId);
                            final String[] titles = resources.getStringArray(titlesId);
                            final String[] descriptions = resources.getStringArray(
                                    descriptionsId);
                            final String[] trackTypes = resources.getStringArray(trackTypesId);
                            final PlaylistBuilder builder = expander;
                            builder.sourceType = base.sourceType;
                            builder.title = base.title;
                            builder.flags = base.flags;
                            builder.extra = base.extra;
                            // The four arrays go to addTracks in the order files, titles,
                            // descriptions, track types.
                            playlist = builder.addTracks(files, titles, descriptions, trackTypes).
                                    build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
                // A cancel that arrived during the build takes precedence over a built playlist,
                // which is then dropped with CANCELLED_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, baseId);
                    return;
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the base playlist, before the current playlist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(base);
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs in this same worker call after the expanded broadcast, so
                        // receivers see EXPANDED first and then SAVED or an error.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseId);
                    }
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; if there is none or no filename,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            }
        }
    }

    /**
     * Writes through a PlaylistLoader that wraps the playlist and is kept in the loader field,
     * where onDestroy sees the SAVING status and leaves it alone. Rejected input and an
     * IOException both end in ERROR_SAVING with an error broadcast; only success returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * STATUS carries the status field, so callers set the failing status first; the filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Kept in the field so that a cancel on the main thread can mark this loader while load
        // runs.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before loading, so the time taken by the load does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed loader yields no playlist, and the status records which
                // one it was.
                if (loader.isCancelled() || loader.hasFailed()) {
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING :
                            PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // check age; a timestamp in the future also counts as stale
                final long age = now - loader.timestamp;
                // Example: with maxAgeMillis 86,400,000 and timestamp 90,000,000 ms before now, age
                // is 90,000,000 and the playlist is STALE. A negative age is also STALE.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                final Playlist ret = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(ret);
                return ret;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * commit blocks until the value is written, so the stored status matches the field once this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored string that is not a PlaylistStatus name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
        if (sp != null && sp.contains(PREFERENCE_STATUS)) {
            ret = PlaylistStatus.valueOf(sp.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN
                    .name()));
        }
        return ret;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
