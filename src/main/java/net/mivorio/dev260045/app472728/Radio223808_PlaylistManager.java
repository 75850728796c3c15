/*
 * An IntentService that loads, expands and saves the app's current playlist on its worker thread,
 * handling one action intent at a time and reporting each outcome through local broadcasts. Each
 * step writes a PlaylistStatus to a private SharedPreferences file, so other components can follow
 * progress through the static status checks without holding the service. The loaded or expanded
 * playlist is kept in a static field shared across instances. EXPAND and SAVE work on whatever
 * that field holds, so a LOAD or setCurrentPlaylist must come first. A CANCEL intent is caught in
 * onStartCommand on the main thread, which flags the running loader or builder before its queued
 * turn.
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

public class Radio223808_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives this service instance once its queue empties; it is written
     * on the worker thread only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by a CANCEL intent and never reset in this instance, so any later LOAD or EXPAND handled
     * by the same instance also reports cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value passed to setStatus; the ERROR and PLAYLIST_NOT_LOADED
     * broadcasts report this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio223808_PlaylistManager() {
        super("Radio223808_PlaylistManager");
    }

    /**
     * Every action, broadcast action and the preferences file name are built from this prefix, so
     * changing it changes all of them together.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app472728.Radio223808.PlaylistManager.";
    }

    /**
     * Sends a maximum age of 0, which turns off the staleness check in loadPlaylist; an intent
     * without that extra gets the one-day default of 86400000 ms instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio223808_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it reflects the last step of any instance, even
     * one already destroyed; returns UNKNOWN when nothing was stored yet, and Enum.valueOf throws
     * if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // the preferences file is named after the action prefix without its trailing dot
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        return sharedPreferences != null && sharedPreferences.contains("STATUS") ?
                PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) :
                playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a LOAD or EXPAND has started and not yet written a final status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reports whatever is in this.status, so callers must set the specific error status first; the
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String resolvedPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", filename);
        }
        if (resolvedPlaylistId != null) {
            intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.PLAYLIST_ID", resolvedPlaylistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null when the load is cancelled, failed, stale, missing or unreadable. Failed,
     * stale, missing and unreadable set their own status. Cancelled leaves the status the caller
     * set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        PlaylistStatus errorStatus;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // Read before load so the age below compares the loader's timestamp with the moment
            // the load began.
            long currentTimeMillis = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long age = currentTimeMillis - loader.timestamp;
            // A max age of 0 or less skips the check. Otherwise a timestamp in the future
            // (negative age) or one older than the limit is stale; e.g. with a limit of 86400000
            // and an age of 90000000 ms the result is STALE.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent stores the playlist in currentPlaylist
            // and sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
            setStatus(errorStatus);
            return null;
        } catch (IOException e2) {
            e2.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
            setStatus(errorStatus);
            return null;
        }
    }

    /**
     * Rejects a null playlist or an empty filename with ERROR_SAVING. Otherwise it wraps the
     * playlist in a new PlaylistLoader that replaces this.loader and writes it out, then sends
     * PLAYLIST_SAVED with the filename on success or an ERROR broadcast on IOException.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING also makes onDestroy leave the loader alone, so a save under way is not
        // cancelled.
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlistToSave);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Persists with commit(), which writes synchronously, so getStatus elsewhere sees the new
     * value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", newStatus.name());
                edit.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast below can rely on this
        // being set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled unless a save is in progress; the builder is
        // cancelled whenever it is pending or running.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null ||
                !(this.loader.isPending() || this.loader.isRunning()))) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (!(this.expander == null || !(this.expander.isPending() || this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long maxAgeMillis;
        String filename;
        Playlist loadedPlaylist;
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME");
                // The one-day default applies only to intents built without this extra.
                maxAgeMillis = intent.getLongExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load returns, so a cancel that arrived
                // mid-load is reported as CANCELLED_LOADING even if a playlist came back.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist == null) {
                    // The status extra carries whatever loadPlaylist left. For a failed loader
                    // that is ERROR_LOADING.
                    Intent intent2 = new Intent();
                    intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    intent2.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS", this.status.name());
                    intent2.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent2);
                } else if (loadedPlaylist != null) {
                    Intent intent3 = new Intent();
                    intent3.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    intent3.addCategory("android.intent.category.DEFAULT");
                    // Replaced only on success, so a failed, stale or missing load leaves the
                    // previous playlist in place.
                    currentPlaylist = loadedPlaylist;
                    intent3.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", filename);
                    intent3.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    broadcastManager.sendBroadcast(intent3);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // With no current playlist this skips to ERROR_EXPANDING below, reported with a
                // null playlist id.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    String playlistId2 = playlist.id;
                    playlistId = playlistId2;
                    // Each id names a string-array resource; the four arrays are passed in this
                    // order to addTracks.
                    int filesResId = intent.getIntExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check, so with the flag set savePlaylist
                    // still runs and rejects it with ERROR_SAVING after the EXPANDED broadcast.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Resources resources;
                    Playlist playlist2 = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlist.id);
                        return;
                    } else if (playlist != null && (resources = getResources()) != null) {
                        // The builder copies the id, title and metadata of the current playlist,
                        // so the expanded playlist keeps them and only gains the resource tracks.
                        this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (this.expander != null) {
                            this.expander.author = playlist.author;
                            this.expander.artwork = playlist.artwork;
                            this.expander.description = playlist.description;
                            this.expander.genre = playlist.genre;
                            playlist2 = this.expander.addTracks(resources.getStringArray(filesResId),
                                    resources.getStringArray(titlesResId),
                                    resources.getStringArray(descriptionsResId),
                                    resources.getStringArray(trackTypesResId)).build();
                        }
                    }
                    // A builder cancelled during build skips the result and is reported as
                    // CANCELLED_EXPANDING below.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (playlist2 != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist2 != null) {
                                Intent intent4 = new Intent();
                                intent4.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                intent4.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = playlist2;
                                intent4.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
                                broadcastManager.sendBroadcast(intent4);
                            }
                            // The save runs on the same worker thread before the next intent, and
                            // its SAVED or ERROR_SAVING status replaces EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist2, filename);
                                return;
                            }
                        }
                        if (playlist2 == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError((String) null, playlistId);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, playlistId);
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Writes whatever currentPlaylist holds; when it is null savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
