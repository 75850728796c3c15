/*
 * Runs playlist loading, track expansion and saving one request at a time on the IntentService
 * worker thread, choosing the work by the intent's action. Each step records its progress as a
 * PlaylistStatus. The status is held in a field and also committed to private SharedPreferences,
 * so the static helpers can read it without a service instance. Results go out as local broadcasts
 * carrying the filename, playlist id or status. A loaded or expanded playlist becomes the shared
 * static current playlist that EXPAND and SAVE then work on. A CANCEL intent is acted on in
 * onStartCommand, apart from the worker, by flagging the shared volatile loader, expander and
 * cancelled fields.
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

public class Radio100334_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance. It is set by a successful LOAD, by EXPAND
     * and by setCurrentPlaylist, and read by EXPAND, SAVE and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public static final String ACTION_LOAD = "net.mivorio.dev260045.app472728.Radio100334.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "net.mivorio.dev260045.app472728.Radio100334.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "net.mivorio.dev260045.app472728.Radio100334.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "net.mivorio.dev260045.app472728.Radio100334.PlaylistManager.action.CANCEL";
    /**
     * Preference key under which setStatus stores the status enum's name() and getStatus reads it
     * back.
     */
    private static final String KEY_STATUS = "STATUS";
    public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app472728.Radio100334.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app472728.Radio100334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app472728.Radio100334.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app472728.Radio100334.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "net.mivorio.dev260045.app472728.Radio100334.PlaylistManager.broadcast.ERROR";
    /**
     * The extra keys use a shorter prefix than the action and broadcast strings, so they do not
     * start with getActionPrefix().
     */
    public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID" ;
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID" ;
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID" ;
    public static final String EXTRA_STATUS = "net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The same text as getActionPrefix() without the trailing dot.
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app472728.Radio100334.PlaylistManager";
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
     * main thread, read them or mark them cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset in this instance. Afterwards every LOAD ends as
     * CANCELLED_LOADING and every EXPAND as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    public Radio100334_PlaylistManager() {
        super("Radio100334_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the saved copy however old it is, since only
     * positive ages are checked.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio100334_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every ACTION_ and BROADCAST_ constant begins with this string.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app472728.Radio100334.PlaylistManager.";
    }

    /**
     * Returns null when the copy is stale, missing, unreadable, cancelled or failed. A cancelled
     * load sets no status here, so it stays LOADING; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxStaleAge) {
        // A fresh loader per request, kept in the field so onStartCommand and onDestroy can mark
        // it cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The age is measured from when this request started, not from when reading
                // finished.
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with the default max age of 86,400,000 ms and a copy saved
                    // 90,000,000 ms before start, ts exceeds the limit and the status is STALE. A
                    // negative ts, meaning a timestamp after start, also counts as stale.
                    long ts = start - loader.timestamp;
                    // a non-positive max age means the saved playlist never expires
                    if (maxStaleAge > 0L && (ts < 0L || ts > maxStaleAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the last committed status, so it works from any context even after the service has
     * stopped. It gives UNKNOWN when no status was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences data = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (data != null && data.contains(KEY_STATUS)) {
            String name = data.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    /**
     * Receivers tell the failure kind apart by EXTRA_STATUS, which carries the status set just
     * before this call. Filename and id are added only when non-null.
     */
    private void broadcastError(String playlistFilename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) intent.putExtra(EXTRA_FILENAME, playlistFilename);
        if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        localBroadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Otherwise, and on an IOException, it
     * falls through to ERROR_SAVING plus an error broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader to write it. onDestroy leaves this loader alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and commits to preferences synchronously, so a static reader sees the new
     * status as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences data = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (data != null) {
            SharedPreferences.Editor edit = data.edit();
            if (edit != null) {
                edit.putString(KEY_STATUS, status.name());
                edit.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers judge from the persisted status. After a cancelled load they can still report
     * LOADING, because no later status is committed.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which the service lifecycle runs before any onHandleIntent, so
        // every broadcast has a manager.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish, while a running or pending load is marked
        // cancelled. Any running or pending expansion is cancelled regardless.
        if (this.status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a saved copy older than one day (1000*60*60*24 = 86,400,000
                // ms) is treated as stale.
                final long maxStaleAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L*60*60*24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxStaleAge);
                    // Cancellation wins even when a playlist came back. A cancelled expander left
                    // from an earlier EXPAND in this instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here may be STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                        // after a cancelled load.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of the shared current playlist; with none, it reports
                // ERROR_EXPANDING with no id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistID = playlist.id;
                    Playlist expanded = null;
                    // Missing resource ids default to 0 and are passed to getStringArray as they
                    // are.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, but savePlaylist then rejects
                    // it and broadcasts ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the current playlist's id, title, location,
                            // description and extras, then gets the tracks from the four resource
                            // arrays.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                expander.title = playlist.title;
                                expander.location = playlist.location;
                                expander.description = playlist.description;
                                expander.extras = playlist.extras;
                                expanded = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after building, so a cancel during the build discards the result
                    // even if one was produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist as it was before expansion, while the
                        // broadcast carries the expanded playlist's id.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            localBroadcastManager.sendBroadcast(i);
                        }
                        // Saving happens after the EXPANDED broadcast, so a failed save sends an
                        // error broadcast after a success broadcast has already gone out.
                        if (save)
                            savePlaylist(expanded, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the shared current playlist is; a null playlist or missing
                // filename ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches a load or expansion already in progress on
        // the worker.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }

}
