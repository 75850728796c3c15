/*
 * An IntentService that loads, expands and saves playlists on its worker thread, writing each
 * status change to shared preferences and reporting results through local broadcasts.
 * onStartCommand runs on the main thread and handles cancel requests by setting a flag and
 * signalling the current loader and expander. onHandleIntent handles load, expand and save actions
 * one at a time. A loaded or expanded playlist goes into a static field that callers reach through
 * getLoadedPlaylist. Expand and save read that field, so a load or setLoadedPlaylist must come
 * first. Static helpers read the stored status so other components can tell whether work is in
 * progress.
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

public class Radio100318_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast action string is built from this prefix, so receivers must match
     * the full prefixed names.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app472728.Radio100318.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Name of the private shared preferences file whose STATUS_KEY entry holds the name of the
     * last PlaylistStatus set.
     */
    private static final String STATE_KEY = "net.mivorio.dev260045.app472728.Radio100318.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app472728.PlaylistManager.extra.";
    /**
     * The literal equals EXTRA_PREFIX + "FILENAME", the key broadcastError and savePlaylist also
     * use, so success and error broadcasts carry the filename under one key.
     */
    private static final String FILENAME = "net.mivorio.dev260045.app472728.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_ID = "net.mivorio.dev260045.app472728.PlaylistManager.extra.PLAYLIST_ID";
    private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * 86,400,000 ms, which fits in an int before widening. It is used only when a load intent has
     * no MAX_AGE_MILLISECS extra.
     */
    private static final long PLAYLIST_TTL_MILLISECS = 24 * 60 * 60 * 1000;    // 1 day

    /**
     * Static, so it outlives each service instance and is shared with every caller in the process.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Set on the main thread by onStartCommand and read by the worker. Nothing resets it, so it
     * stays true for the rest of this instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile so the main thread sees the instance the worker last created when it signals
     * cancellation.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Radio100318_PlaylistManager() {
        super("Radio100318_PlaylistManager");
        // UNKNOWN is held only in memory. Shared preferences are unchanged until the first
        // setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Gets the Intent Action prefix.
     */

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the last saved playlist manager status from shared preferences.
     */

    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when no status has been stored; otherwise it parses the constant name
        // written by setStatus.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences state = context.getSharedPreferences(STATE_KEY, Context.MODE_PRIVATE);
        if (state != null && state.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(state.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Saves the current playlist manager status to shared preferences.
     */

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously on the worker thread, so a readStatus call made right after
        // sees the new value.
        SharedPreferences state = getSharedPreferences(STATE_KEY, Context.MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Sets the copy of the loaded playlist.
     */
    
    static void setLoadedPlaylist(Playlist playlist) {
        // Replaces the playlist that the next expand or save action will use.
        loadedPlaylist = playlist;
    }

    /**
     * Broadcasts the current status with an (optional) filename and playlist id value.
     */

    private void broadcastError(String filename, String playlistId) {
        // Carries the current status plus whichever of filename and playlist id are non-null, so
        // receivers must allow for either extra being absent.
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX+"broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX+"STATUS", status.name());
    	if (filename != null) {
            intent.putExtra(EXTRA_PREFIX+"FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX+"PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every broadcast in onHandleIntent depends
        // on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Signal the current loader, if any, to stop.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // Signal the current expander, if any, to stop.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }


        super.onDestroy();
    }

    /**
     * Loads, expands or saves a playlist in a worker thread.
     * Broadcasts on successful completion, failure, or cancellation.
     */

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before validation, so isLoadingOrExpanding returns true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                long ttlMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, PLAYLIST_TTL_MILLISECS);
                Playlist playlist = null;
                // A null or empty filename skips loading entirely and reports ERROR_LOADING
                // without a playlist id.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, ttlMillisecs);
                    // Checked after load returns. An expander left over from an earlier expand in
                    // this instance also counts if it was cancelled.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so receivers can fetch the playlist with
                            // getLoadedPlaylist when the broadcast arrives.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra(FILENAME, filename);
                            loadedIntent.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // don't use the "error" here, because we're not setting the status to failure,
                        // just broadcasting the current status, which means the playlist was not loaded.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                        notLoadedIntent.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the shared playlist. If none is loaded, the else branch reports
                // ERROR_EXPANDING with no id.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each of the four array ids must be supplied; 0 is not a valid resource id,
                    // and getStringArray throws Resources.NotFoundException for an unknown id.
                    int filesId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titleId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypeId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(FILENAME);
                    // Saving requires the flag and a filename that is not empty. A missing
                    // filename (null) still passes here, but savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point ends the action before any builder
                    // is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes the id and title. The other metadata is copied on
                            // the next lines so the expanded playlist keeps it.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titleId);
                                String[] descriptions = resources.getStringArray(descriptionId);
                                String[] trackTypes = resources.getStringArray(trackTypeId);
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation of the builder wins over any playlist it produced, so a
                    // cancelled result is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist as it was before expansion, not
                        // expandedPlaylist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful, uncancelled expansion replaces the shared
                            // playlist.
                            loadedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saving overwrites EXPANDED with SAVING and then SAVED or
                            // ERROR_SAVING, and sends its own broadcast.
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently shared. If it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a loader
        // or expander that is busy on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // Signal the loader to stop.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                // Signal the expander to stop.
                expander.cancel();
            }
            // stopSelf with no start id ends the service. IntentService's onDestroy quits its
            // looper, so intents still queued are dropped.
            stopSelf();
        }
        // The cancel intent is still queued, but onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a playlist from the given file.
     * Note that a non-null returned playlist does not imply that it has been fully expanded.
     */

    private Playlist loadPlaylist(String filename, long ttlMilliseconds) {
        Playlist playlist = null;
        // A new loader is created for each load and stored in the field so onStartCommand and
        // onDestroy can signal it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from when the request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled, no status is set, so it stays LOADING and null is
                // returned. A failed load sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long lastUpdate = loader.timestamp;
                    // Example: timestamp three hours ago gives age 10,800,000, which is within the
                    // default 86,400,000, so the playlist is FRESH. A timestamp in the future
                    // gives a negative age, which is STALE when the limit is positive.
                    long age = now - lastUpdate;
                    // use the loaded playlist only if there's no max age limit,
                    // or the max age limit has not been exceeded.
                    if (ttlMilliseconds <= 0 || (age >= 0 && age <= ttlMilliseconds)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass of it. A missing file sets
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a playlist to the given filename.
     * On successful save, broadcasts a PLAYLIST_SAVED intent that has the saved filename.
     * On failure, broadcasts an ERROR intent with the ERROR_SAVING status.
     */

    private void savePlaylist(Playlist playlist, String filename) {
        // Shadows the field of the same name and holds the same string, so the saved broadcast
        // uses the standard filename key.
        final String FILENAME = EXTRA_PREFIX + "FILENAME";

        // Missing playlist or filename reports ERROR_SAVING and leaves the file untouched.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Save the playlist
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, which is why onDestroy does not signal the loader while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Returns true if the playlist manager is in the process of fully expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        // Reads the stored status, so any component with a context can check it without a
        // reference to the service.
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * Returns true if the playlist manager is in the process of saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        // True only for SAVING or EXPANDING. LOADING and every final status give false.
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * Returns true if the playlist manager is in the process of loading or fully expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        // True only for LOADING or EXPANDING. The check is based on the stored status, like the
        // helpers above.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * Builds an Intent that can be used to start this service with an action to load a playlist.
     */
    
    static Intent buildLoadIntent(Context context, String playlistFilename) {
        // Explicit intent aimed at this service class. The max age of 0L turns off the staleness
        // check, so any saved playlist is accepted.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio100318_PlaylistManager.class);
        loadIntent.putExtra(FILENAME, playlistFilename);
        loadIntent.putExtra(MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
}
