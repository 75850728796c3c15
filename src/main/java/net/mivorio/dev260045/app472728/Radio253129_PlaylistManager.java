/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, keeping a status
 * both in a volatile field and in private SharedPreferences and reporting results through local
 * broadcasts. onHandleIntent dispatches on the intent action: LOAD goes through loadPlaylist,
 * EXPAND builds a new playlist from four string-array resources over the static sharedPlaylist,
 * and SAVE writes sharedPlaylist to a file through savePlaylist. A CANCEL intent is acted on in
 * onStartCommand, which runs on the main thread, by flagging the loader or expander that the
 * worker thread is using. The static sharedPlaylist is read and replaced by these handlers and
 * exposed to other classes through its getter and setter.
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

public class Radio253129_PlaylistManager extends IntentService {

    /**
     * Prefix for action and broadcast names; extra keys use their own literal strings and are not
     * built from this value.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app472728.Radio253129.PlaylistManager.";

    /**
     * Static, so it outlives any one service instance; LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it as their input.
     */
    private static Playlist sharedPlaylist;

    /**
     * Mirrored into SharedPreferences by setStatus, so other components can read it through
     * getStatus without a reference to this instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent; nothing in this class clears it, so it stays true for the rest
     * of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Kept as fields so onStartCommand and onDestroy, on the main thread, can reach the loader or
     * builder the worker thread is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Radio253129_PlaylistManager() {
        super("Radio253129_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, which applies only when
     * max_age_ms is greater than 0.
     */
    static Intent createLoadIntent(Context parent, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, parent, Radio253129_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored name that matches no constant makes
     * Enum.valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper parent) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = parent.getSharedPreferences("net.mivorio.dev260045.app472728.Radio253129.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sends the current status so receivers can tell which failure occurred, so callers set the
     * status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These read the persisted status, so they report the last value committed, which may come
     * from an earlier instance of the service.
     */
    static boolean isExpanding(ContextWrapper parent) {
        return getStatus(parent) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper parent) {
        PlaylistStatus status = getStatus(parent);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper parent) {
        PlaylistStatus status = getStatus(parent);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns null on cancellation, failure, staleness or a missing file; every null path except
     * cancellation sets a matching status first.
     */
    private Playlist loadPlaylist(String filename, long max_age_ms) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load so the time spent loading does not count toward the age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled load returns without setting a status, and the caller then reports
                // CANCELLED_LOADING. A failed load sets ERROR_LOADING before returning.
                if (loader.isCancelled()) return null;
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // With max_age_ms 86400000 and a timestamp 90000000 ms before now, age exceeds the
                // limit and the result is STALE; a timestamp later than now gives a negative age,
                // which is also STALE.
                long age = now - loader.timestamp;
                if ((max_age_ms > 0) && (age < 0 || age > max_age_ms)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // FRESH is stored before AudioService is told, so a status read from that callback
                // already shows the load as done.
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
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
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; on success it sets
     * SAVED and sends PLAYLIST_SAVED carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field, so onDestroy now sees a saving loader, which it leaves alone
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent savedBroadcast = new Intent();
            savedBroadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
            savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            savedBroadcast.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(savedBroadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because every broadcast in onHandleIntent depends on it, and onCreate runs
        // before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled unless a save is in progress; a running or
        // pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();
        if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME");
            // The one-day default of 86400000 ms applies only when the extra is absent;
            // createLoadIntent always supplies 0.
            long max_age_ms = intent.getLongExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Blocks this worker thread until the file is read, so intents queued behind this one
            // wait.
            Playlist playlist = loadPlaylist(filename, max_age_ms);

            // Cancellation overrides whatever status loadPlaylist set; an expander left cancelled
            // by an earlier EXPAND in this instance also counts, since the field is not cleared.
            if (cancelled
                    || loader != null && loader.isCancelled()
                    || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                // Playlist was successfully loaded
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so a receiver calling getSharedPlaylist gets
                    // this playlist.
                    sharedPlaylist = playlist;
                    broadcast.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local, so a later setSharedPlaylist does not change the source
            // while it is being expanded.
            Playlist source = sharedPlaylist;
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = source.id;

            // Each id defaults to 0 when absent; all four are passed to Resources.getStringArray,
            // so each must name a string-array resource.
            int filesResId = intent.getIntExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME");
            // A null filename passes the empty check, so with the flag set the save still runs and
            // savePlaylist reports ERROR_SAVING.
            boolean save = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            String[] files;
            String[] titles;
            String[] descriptions;
            String[] trackTypes;

            Playlist playlist;
            Resources resources;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);

                playlist = null;
                return;
            } else if (source != null && (resources = getResources()) != null) {
                // The builder takes the source's id and title, then its base URL and format
                // strings, and the tracks come from the four resource arrays.
                expander = new Playlist.PlaylistBuilder(source.id, source.title);
                if (expander != null) {
                    files = resources.getStringArray(filesResId);
                    titles = resources.getStringArray(titlesResId);
                    descriptions = resources.getStringArray(descriptionsResId);
                    trackTypes = resources.getStringArray(trackTypesResId);

                    Playlist.PlaylistBuilder builder = expander;
                    builder.baseUrl = source.baseUrl;
                    builder.titleFormat = source.titleFormat;
                    builder.descriptionFormat = source.descriptionFormat;
                    builder.trackTypeFormat = source.trackTypeFormat;

                    // The four arrays are passed to addTracks together, as parallel lists of track
                    // data.
                    playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                } else {
                    playlist = null;
                }
            } else {
                playlist = null;
            }

            // Checked after the build, so a cancelled builder reports CANCELLED_EXPANDING even
            // when it returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the source playlist, not the newly built one.
                AudioService.onPlaylistExpanded(source);
                // Expanded playlist is available
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the optional save, so SAVE_AFTER_EXPANDING writes the
                    // expanded playlist.
                    sharedPlaylist = playlist;
                    broadcast.putExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                // Runs on the same worker thread, moving the status from EXPANDED to SAVING and
                // then to SAVED or ERROR_SAVING.
                if (save) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever is shared now; if nothing has been loaded or set, savePlaylist gets
            // null and reports ERROR_SAVING.
            Playlist playlist = sharedPlaylist;
            String filename = intent.getStringExtra("net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which is why CANCEL can reach a load or
     * build already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent is still passed to super and queued, where onHandleIntent does
                // nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field is updated first for this instance; commit writes the preference synchronously, so
     * getStatus from another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("net.mivorio.dev260045.app472728.Radio253129.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
}
